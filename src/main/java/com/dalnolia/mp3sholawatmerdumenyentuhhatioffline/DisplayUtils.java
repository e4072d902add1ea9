package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.content.Context;

/**
 * The screen's size, from the display metrics of the context's resources.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean hasScreenWidth(Context context) {
        return getScreenWidth(context) > 0;
    }

    /** In pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
