package com.solvira.Utilities;

import com.solvira.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The picture of each curtain theme, by the theme's position, and the ids of notifications.
 */
public class CurtainDrawables {
    /**
     * Indexed by theme position 0 to 9; any position outside that range throws.
     */
    public static final int[] curtainDrawables = {
            R.drawable.curtain_theme_0, R.drawable.curtain_theme_1, R.drawable.curtain_theme_2,
            R.drawable.curtain_theme_3, R.drawable.curtain_theme_4, R.drawable.curtain_theme_5,
            R.drawable.curtain_theme_6, R.drawable.curtain_theme_7, R.drawable.curtain_theme_8,
            R.drawable.curtain_theme_9};

    public static class IdGenerator {
        private static final AtomicInteger lastId = new AtomicInteger();

        /** A new id for each notification, so none replaces another. */
        public static int nextId() {
            // Counting starts again at 1 in each process. The atomic increment keeps ids distinct
            // across threads.
            return lastId.incrementAndGet();
        }
    }
}
