package com.solvira;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.solvira.Utilities.AlwaysOnManager;
import com.solvira.Utilities.KurtainAnalytics;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's preferences, fresh shared state and waiting for work off the main thread. */
public final class TestSupport {

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return context().getSharedPreferences("preference_name", Context.MODE_PRIVATE);
    }

    /**
     * Static fields keep their values from one test to the next, so every test starts unpaid with
     * no referral credits.
     */
    public static void resetState() {
        KurtainAnalytics.subscriptionSku = "NONE";
        KurtainAnalytics.isPremium = false;
        KurtainAnalytics.isAutoRenew = false;
        KurtainAnalytics.referralCredits = 0;
        AlwaysOnManager.stop(context());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        // The ten-second deadline is checked before each wait, so a condition that already holds
        // returns without sleeping or idling.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // This runs what background work posted to the main thread; without it a result set
            // there would never be seen.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next intent the app started for this activity or service class, skipping others, or null. */
    public static Intent nextStarted(Class<?> target) {
        ShadowApplication app = shadowOf(context());
        // Service subclasses are looked up among started services, everything else among started
        // activities.
        Supplier<Intent> next = Service.class.isAssignableFrom(target) ? app::getNextStartedService : app::getNextStartedActivity;
        // Each get removes the intent from Robolectric's queue, so intents skipped here are gone
        // for later calls.
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            // Intents without a component, such as implicit ones, never match.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Makes the activity manager report these services as running. */
    public static void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(context(), service);
            infos.add(info);
        }
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }
}
