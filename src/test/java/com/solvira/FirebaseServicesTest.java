/*
 * Starts the app's messaging, token-refresh and LastIntentSender services through Robolectric and
 * checks what each produces. It looks at notifications in the shadow NotificationManager, the
 * saved gcm_id, forms posted to SYNC on BackendServer, and rebroadcast intents. The picture test
 * serves a PNG from a JDK HttpServer on a loopback port, so the notification's downloaded picture
 * can be compared by pixel.
 */
package com.solvira;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solvira.services.FirebaseInstanceIdServiceInternal;
import com.solvira.services.FirebaseMessagingServiceInternal;
import com.solvira.services.LastIntentSender;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.BackendServer;

import static com.solvira.TestSupport.await;
import static com.solvira.TestSupport.context;
import static com.solvira.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {
    /**
     * Backend path that the token refresh posts its form to.
     */
    private static final String SYNC = "/app/create/userV2";
    private static final String MESSAGE = "com.google.firebase.MESSAGING_EVENT";

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void push(Intent message) {
        // Sets the action on the given intent itself, so callers supply only extras.
        Robolectric.buildService(FirebaseMessagingServiceInternal.class, message.setAction(MESSAGE)).create().startCommand(0, 1);
    }

    @Test
    public void textMessageIsNotified() {
        push(new Intent().putExtra("from", "sender").putExtra("title", "Hello").putExtra("message", "New themes"));
        Notification notification = notifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New themes", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void messagesWithFileUrlShowTheirDownloadedPictures() throws Exception {
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back for the URL; finally stops
        // the server even if await times out.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/promo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        images.start();
        String url = "http://localhost:" + images.getAddress().getPort() + "/promo.png";
        try {
            // Two messages reach the running service before its main thread takes up the first.
            FirebaseMessagingServiceInternal service = Robolectric.buildService(FirebaseMessagingServiceInternal.class).create().get();
            // Both messages go to the same created instance, with start ids 1 and 2. The set check
            // below accepts them in either order, each with the blue 4 x 4 picture.
            service.onStartCommand(new Intent(MESSAGE).putExtra("title", "Look").putExtra("message", "A picture").putExtra("file_url", url), 0, 1);
            service.onStartCommand(new Intent(MESSAGE).putExtra("title", "Again").putExtra("message", "Another").putExtra("file_url", url), 0, 2);
            await(() -> notifications().size() == 2);
        } finally {
            images.stop(0);
        }
        Set<String> titles = new HashSet<>();
        for (Notification notification : notifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
            Bitmap shown = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
            assertEquals(Color.BLUE, shown.getPixel(1, 1));
        }
        assertEquals(new HashSet<>(Arrays.asList("Look", "Again")), titles);
    }

    private static void refreshToken() {
        Robolectric.buildService(FirebaseInstanceIdServiceInternal.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    @Test
    public void tokenRefreshSavesAndPostsTheTokenWithAnEmail() throws Exception {
        BackendServer backend = BackendServer.start();
        // posted is the form count before the refresh, so the later checks look only at new posts.
        int posted = backend.forms(SYNC).size();
        String token = FirebaseInstanceId.getInstance().getToken();
        refreshToken();
        assertEquals(token, prefs().getString("gcm_id", ""));
        // Without a saved email, the token is stored but nothing is posted. The fixed 300 ms wait
        // gives a stray post time to arrive before the count is checked as unchanged.
        Thread.sleep(300);
        assertEquals(posted, backend.forms(SYNC).size());

        prefs().edit().putString("email", "token@example.com").apply();
        // Once an email is saved, a refresh must post a new form carrying both the token and that
        // email. The form is read at index posted, the first new entry.
        refreshToken();
        await(() -> backend.forms(SYNC).size() > posted);
        Map<String, String> form = backend.forms(SYNC).get(posted);
        assertEquals(token, form.get("gcm_id"));
        assertEquals("token@example.com", form.get("email"));
    }

    @Test
    public void lastIntentSenderRebroadcastsItsAction() {
        // The "dropped" extra must not be carried over: the rebroadcast keeps only the action, so
        // its extras are null.
        Robolectric.buildService(LastIntentSender.class, new Intent("com.solvira.LAST").putExtra("dropped", 1)).create().startCommand(0, 1);
        await(() -> !shadowOf(context()).getBroadcastIntents().isEmpty());
        Intent broadcast = shadowOf(context()).getBroadcastIntents().get(0);
        assertEquals("com.solvira.LAST", broadcast.getAction());
        assertTrue(broadcast.getExtras() == null);
    }
}
