/*
 * Static helpers that read the screen's size class and its pixel width from a Context's resources,
 * for code that picks a layout.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layout decisions.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether the screen layout size is large or extra large.
     */
    public static boolean isLargeScreen(final Context context) {
        // The mask keeps only the size bits of screenLayout, and the size constants rise from
        // small to extra large, so the >= test covers both large and extra large.
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen width in pixels in the current orientation.
     */
    public static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
