/*
 * Turns incoming push data messages into system notifications that open SplashActivity when
 * tapped. onMessageReceived reads the data map: a non-empty "file_url" sends the url, message and
 * title through a main-thread Handler into an ImageDownloadTask, which fetches the picture in the
 * background and then calls showNotificationWithImage. Any other map goes straight to
 * showNotification as a text notification. Both builders take their notification id from
 * CurtainDrawables.IdGenerator and post it through NotificationManager.
 */
package com.solvira.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solvira.R;
import com.solvira.Utilities.CurtainDrawables;
import com.solvira.activity.SplashActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FirebaseMessagingServiceInternal extends FirebaseMessagingService {

    private static String TAG = "FIREBASE FCM SERVICE";

    /**
     * BigTextStyle lets the expanded view show the whole message, while the collapsed view shows
     * only the content text.
     */
    private void showNotification(String message,  String title) {
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        Intent notifyIntent = new Intent(this, SplashActivity.class);


        // Both builders use request code 0 and the same extra-less intent, so tapping either kind
        // of notification launches SplashActivity the same way.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.white_logo);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setColor(this.getResources().getColor(R.color.colorPrimary));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        mBuilder.setStyle(style);
        mBuilder.setContentText(message);
        mBuilder.setContentIntent(pendingIntent);

        int notificationId = CurtainDrawables.IdGenerator.nextId();
        mgr.notify(notificationId, mBuilder.build());
    }

    // Downloads the notification image, then shows it as a big-picture notification.
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to the main-thread callback.
         */
        private String message;
        private String title;

        /**
         * Decodes the response body into a Bitmap and disconnects in finally. An IOException is
         * printed and yields null, and that null is still passed on to showNotificationWithImage.
         */
        private Bitmap downloadBitmap(String url) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setDoInput(true);
                conn.connect();
                try (InputStream input = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

        }

        @Override
        protected Bitmap doInBackground(String... params) {
            message = params[1];
            title = params[2];
            return downloadBitmap(params[0]);

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.i("Async-Example", "onPostExecute Called");
            showNotificationWithImage(message,title,result);
        }
    }
    /**
     * Works like showNotification but with BigPictureStyle, where the expanded view shows icon
     * with message as its summary; no priority or color is set here.
     */
    private void showNotificationWithImage(String message, String title , Bitmap icon) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.white_logo);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.bigPicture(icon);
        style.setSummaryText(message);
        mBuilder.setStyle(style);
        Intent notifyIntent = new Intent(this, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = CurtainDrawables.IdGenerator.nextId();
        mgr.notify(notificationId, mBuilder.build());
    }

    private Map<String, String> lastData = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData().toString());
        // Kept in a field, so each later message overwrites it.
        lastData = remoteMessage.getData();

        if(lastData != null) {
            // For example, {"file_url":"", "message":"Hi", "title":"T"} fails the isEmpty check
            // and yields a text notification titled "T". Absent keys reach the builders as null.
            if (lastData.get("file_url") != null && !lastData.get("file_url").isEmpty()) {

                // AsyncTask.execute must be called on the main thread, and this callback runs off
                // it, so starting the task is posted to the main looper.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // This message's own data, so a newer message arriving first can't replace it.
                final Map<String, String> data = lastData;

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        new ImageDownloadTask().execute(data.get("file_url"), data.get("message"), data.get("title")); // url link to image
                    }
                };
                mainHandler.post(myRunnable);

            } else {
                showNotification(lastData.get("message"), lastData.get("title"));
            }
        }
    }
}
