/*
 * Reads the size class and width from the context's current resources, so both follow
 * configuration changes.
 */
package com.aldetro.adam_rafat;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The display's size class and width.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** True on large and extra-large screens. */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits. The size constants rise in order, so >= LARGE covers
        // large and extra-large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
