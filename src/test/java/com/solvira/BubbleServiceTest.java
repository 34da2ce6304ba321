/*
 * Drives BubbleService through Robolectric's service controller and checks it from the outside. It
 * looks at the overlay views in the shadow window manager, the saved mask type and the foreground
 * notification. It also checks what a tap on the bubble must start, hold and stop. The first test
 * resets shared test state before building the service; the second only sends the stop action.
 */
package com.solvira;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.solvira.Utilities.ServiceActions;
import com.solvira.services.BubbleService;
import com.solvira.services.CurtainServiceBeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static com.solvira.TestSupport.nextStarted;
import static com.solvira.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BubbleServiceTest {

    @Test
    public void bubbleFloatsAndItsTapOpensTheCurtain() {
        TestSupport.resetState();
        ServiceController<BubbleService> controller = Robolectric.buildService(BubbleService.class,
                new Intent("com.codeyeti.kurtain.action.startforeground")).create().startCommand(0, 1);
        BubbleService bubble = controller.get();
        ShadowWindowManagerImpl windowManager = Shadow.extract(bubble.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = windowManager.getViews();
        assertEquals(1, windows.size());
        assertEquals("mask_type_bubble", prefs().getString("mask_type", ""));
        assertNotNull(shadowOf(bubble).getLastForegroundNotification());

        // A click on the single overlay must start CurtainServiceBeta with the start action, leave
        // a held wake lock and make the bubble stop itself; destroying the controller afterwards
        // must remove the overlay.
        windows.get(0).performClick();
        assertEquals(ServiceActions.startForegroundAction, nextStarted(CurtainServiceBeta.class).getAction());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(bubble).isStoppedBySelf());
        controller.destroy();
        assertEquals(0, windowManager.getViews().size());
    }

    @Test
    public void stopActionEndsTheBubble() {
        // Unlike the first test this one skips resetState; the stop intent alone must make the
        // service stop itself from its first command.
        ServiceController<BubbleService> controller = Robolectric.buildService(BubbleService.class,
                new Intent("com.codeyeti.kurtain.action.stopforeground")).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
