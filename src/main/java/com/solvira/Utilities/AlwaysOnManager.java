package com.solvira.Utilities;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a partial wake lock while the curtain runs, so that its running-time counter keeps
 * ticking with the screen off.
 */
public class AlwaysOnManager {
    private static PowerManager.WakeLock wakeLock;

    /**
     * A second start while the lock is held does nothing, so one stop always releases it. The
     * application context is used, not the caller's.
     */
    public static synchronized void start(Context context, String tag) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            wakeLock.acquire();
        }
    }

    public static synchronized void stop(Context context) {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
