/*
 * Exercises CurtainServiceBeta as a running foreground service. setUp resets shared state, clears
 * the static timerStarted flag, saves theme 2 and delivers the start action, which leaves three
 * overlay windows. The helpers read those windows by index: 0 is the curtain, whose bitmap
 * background and alpha are checked; 1 holds the bottom-line controls; 2 holds the brightness
 * seekbar. The tests therefore depend on the order in which the service adds them.
 */
package com.solvira;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.solvira.Utilities.ServiceActions;
import com.solvira.activity.SettingsActivity;
import com.solvira.services.BubbleService;
import com.solvira.services.CurtainServiceBeta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static com.solvira.TestSupport.await;
import static com.solvira.TestSupport.context;
import static com.solvira.TestSupport.nextStarted;
import static com.solvira.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CurtainServiceBetaTest {
    /**
     * Colour expected in the upper part of the curtain bitmap when theme 2 is saved.
     */
    private static final int THEME_2 = Color.rgb(229, 57, 53);
    private ServiceController<CurtainServiceBeta> controller;
    private CurtainServiceBeta curtain;

    @Before
    public void setUp() {
        TestSupport.resetState();
        // timerStarted is static, so it would carry over from the previous test's service unless
        // cleared.
        CurtainServiceBeta.timerStarted = false;
        prefs().edit().putInt("theme", 2).apply();
        controller = Robolectric.buildService(CurtainServiceBeta.class, new Intent(ServiceActions.startForegroundAction)).create().startCommand(0, 1);
        curtain = controller.get();
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(curtain.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private View privacyWindow() {
        return windows().get(0);
    }

    /**
     * Samples the curtain's bitmap at x = 10; a fully transparent pixel reads as 0, which is how
     * the tests tell the filled top from the area below it.
     */
    private int curtainPixel(int y) {
        Bitmap overlay = ((BitmapDrawable) privacyWindow().getBackground()).getBitmap();
        return overlay.getPixel(10, y);
    }

    /**
     * Feeds the next CurtainServiceBeta intent recorded by the shadow context back into the same
     * instance as start id 2, so commands the service sends itself are actually handled.
     */
    private void deliverStartedCommand() {
        controller.withIntent(nextStarted(CurtainServiceBeta.class)).startCommand(0, 2);
    }

    @Test
    public void startDrawsTheThemedCurtainWithItsNotification() {
        // On start, the curtain bitmap is filled only near the top: theme colour at y = 10,
        // transparent at y = 100, with window alpha 0.5.
        assertEquals(3, windows().size());
        assertEquals(THEME_2, curtainPixel(10));
        assertEquals(0, curtainPixel(100));
        assertEquals("solvira_type", prefs().getString("mask_type", ""));
        assertEquals(0.5f, ((WindowManager.LayoutParams) privacyWindow().getLayoutParams()).alpha, 0.001);

        Notification notification = shadowOf(curtain).getLastForegroundNotification();
        assertEquals("SolviRa Beta is VISIBLE", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ServiceActions.stopForegroundAction, tap.getAction());
        assertEquals(CurtainServiceBeta.class.getName(), tap.getComponent().getClassName());

        // Four seconds of main-looper time must drop one window, leaving 2. The running-time count
        // in the service's separate preferences file must also become positive; await keeps
        // polling until it does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, windows().size());
        await(() -> curtain.getSharedPreferences("com.codeyeti.kurtain.beta.sharedpref", 0).getInt("com.codeyeti.kurtain.beta.runningtimecount", 0) > 0);
    }

    @Test
    public void draggingTheBottomLineResizesTheCurtain() {
        View zoomLine = windows().get(1).findViewById(R.id.bottomLine_zoomLineView);
        long now = SystemClock.uptimeMillis();
        // Dragging the zoom line from y = 35 to y = 235 must move the control window to y = 235
        // and extend the coloured curtain so that y = 100 is now filled.
        zoomLine.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 35, 0));
        zoomLine.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 235, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(235, ((WindowManager.LayoutParams) windows().get(1).getLayoutParams()).y);
        assertEquals(THEME_2, curtainPixel(100));
    }

    @Test
    public void brightnessToggleAndSeekbarSetTheOpacity() {
        SeekBar seekBar = windows().get(2).findViewById(R.id.brightness_seekbar);
        assertEquals(50, seekBar.getProgress());
        // Progress acts as a percentage: 30 becomes alpha 0.3 on the curtain window and 0.3 stored
        // as "opacity" in the "preferences" file.
        seekBar.setProgress(30);
        assertEquals(0.3f, ((WindowManager.LayoutParams) privacyWindow().getLayoutParams()).alpha, 0.001);
        assertEquals(0.3f, curtain.getSharedPreferences("preferences", 0).getFloat("opacity", 0), 0.001);

        // After 5 s the seekbar panel has hidden itself. The brightness line shows it again (3
        // windows, progress kept at 30) and hides it on a second click (2 windows).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View brightness = windows().get(1).findViewById(R.id.bottomLine_brightnessLineView);
        brightness.performClick();
        assertEquals(3, windows().size());
        assertEquals(30, ((SeekBar) windows().get(2).findViewById(R.id.brightness_seekbar)).getProgress());
        brightness.performClick();
        assertEquals(2, windows().size());
    }

    @Test
    public void settingsOpensTheThemeScreen() {
        windows().get(1).findViewById(R.id.bottomLine_openSettingsLineView).performClick();
        Intent settings = nextStarted(SettingsActivity.class);
        // The settings intent comes from a service, so it must carry exactly
        // FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());
    }

    @Test
    public void startEndsARunningBubble() {
        TestSupport.running(BubbleService.class);
        controller.withIntent(new Intent(ServiceActions.startForegroundAction)).startCommand(0, 2);
        assertEquals(BubbleService.class.getName(), shadowOf(context()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void closeAndStopSwitchToTheBubble() {
        // Close hands over to the bubble: BubbleService gets the start action, the curtain stops
        // itself and clears timerStarted. A stop action also starts the bubble, and destroy
        // removes every overlay and kills the process.
        windows().get(1).findViewById(R.id.bottomLine_closeLineView).performClick();
        assertEquals("com.codeyeti.kurtain.action.startforeground", nextStarted(BubbleService.class).getAction());
        assertTrue(shadowOf(curtain).isStoppedBySelf());
        assertFalse(CurtainServiceBeta.timerStarted);

        controller.withIntent(new Intent(ServiceActions.stopForegroundAction)).startCommand(0, 2);
        assertEquals("com.codeyeti.kurtain.action.startforeground", nextStarted(BubbleService.class).getAction());
        controller.destroy();
        assertEquals(0, windows().size());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void callsDimAndScreenEventsRestoreTheCurtain() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) privacyWindow().getLayoutParams();
        // An answered call dims the curtain to alpha 0.1, and a screen-on broadcast restores 0.5
        // without changing its width. Each broadcast takes effect by starting the service again,
        // so deliverStartedCommand must run before alpha is read.
        context().sendBroadcast(new Intent(Intent.ACTION_ANSWER));
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedCommand();
        assertEquals(0.1f, ((WindowManager.LayoutParams) privacyWindow().getLayoutParams()).alpha, 0.001);

        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedCommand();
        assertEquals(0.5f, ((WindowManager.LayoutParams) privacyWindow().getLayoutParams()).alpha, 0.001);
        assertEquals(params.width, privacyWindow().getLayoutParams().width);
    }

    @Test
    public void changeCurtainRedrawsWithThePreviewedTheme() throws Exception {
        // Theme 5 recolours the curtain. Theme 99 instead draws the picture saved at
        // curtain_bg_path, so the 9 x 16 green bitmap must appear at y = 10 while y = 100 stays
        // transparent.
        context().sendBroadcast(new Intent("change_curtain").putExtra("theme", 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.rgb(135, 206, 235), curtainPixel(10));

        File picture = new File(curtain.getFilesDir(), "custom.png");
        Bitmap custom = Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888);
        custom.eraseColor(Color.rgb(10, 200, 30));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            custom.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs().edit().putString("curtain_bg_path", picture.getPath()).apply();
        context().sendBroadcast(new Intent("change_curtain").putExtra("theme", 99));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.rgb(10, 200, 30), curtainPixel(10));
        assertEquals(0, curtainPixel(100));
    }
}
