/*
 * Runs as a foreground service that floats a 56 dp launcher icon at the top-left over other apps.
 * onStartCommand dispatches on this class's own action strings: the start action records the
 * bubble as the mask type, posts the ongoing notification and adds the bubble, but only while none
 * is shown; the stop action ends the service. A tap on the bubble starts CurtainServiceBeta with
 * its start action, takes the wake lock and stops this service, and onDestroy removes the bubble
 * window.
 */
package com.solvira.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.solvira.R;
import com.solvira.Utilities.AlwaysOnManager;
import com.solvira.Utilities.ServiceActions;

/**
 * The default mask: a small bubble floating over other apps. Tapping it draws the curtain and
 * ends the bubble.
 */
public class BubbleService extends Service {
    private static final String START_ACTION = "com.codeyeti.kurtain.action.startforeground";
    private static final String STOP_ACTION = "com.codeyeti.kurtain.action.stopforeground";
    /**
     * The notification channel used on Android 8 and later, created with low importance so that it
     * makes no sound.
     */
    private static final String CHANNEL_ID = "solvira_notif_bubble";

    private WindowManager windowManager;
    private ImageView bubble;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which matches neither action, so after a
        // restart no bubble shows until a start action arrives.
        String action = intent == null ? null : intent.getAction();
        if (STOP_ACTION.equals(action)) {
            stopSelf();
        } else if (START_ACTION.equals(action) && bubble == null) {
            getSharedPreferences("preference_name", MODE_PRIVATE).edit().putString("mask_type", "mask_type_bubble").apply();
            startForegroundNotification();
            showBubble();
        }
        return START_STICKY;
    }

    private void startForegroundNotification() {
        // Channels exist only from Android 8; creating one that already exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The id 9998 is fixed, so repeated starts update the same notification.
        startForeground(9998, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.white_logo)
                .setContentTitle(getString(R.string.app_name) + " mask is on")
                .setContentText("Tap the bubble to draw the curtain")
                .build());
    }

    private void showBubble() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        bubble = new ImageView(this);
        bubble.setImageResource(R.mipmap.ic_launcher);
        int size = CurtainServiceBeta.dpToPx(56);
        // TYPE_APPLICATION_OVERLAY is required from Android 8, and older versions use TYPE_PHONE;
        // both need the overlay permission, or addView throws. FLAG_NOT_FOCUSABLE leaves key input
        // and focus with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startService(new Intent(BubbleService.this, CurtainServiceBeta.class).setAction(ServiceActions.startForegroundAction));
                AlwaysOnManager.start(BubbleService.this, "Main");
                // stopSelf leads to onDestroy, which removes the bubble.
                stopSelf();
            }
        });
        windowManager.addView(bubble, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Needed when the service stops before any bubble was shown, such as after a stop action
        // alone.
        if (bubble != null) {
            windowManager.removeView(bubble);
            bubble = null;
        }
    }
}
