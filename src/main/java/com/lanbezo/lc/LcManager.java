package com.lanbezo.lc;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen scaling: layouts are designed for a screen DESIGN_WIDTH pixels wide, and sizes are
 * multiplied by the real width over that.
 */
public final class LcManager {
    static final float DESIGN_WIDTH = 1280f;
    static float factor;

    private LcManager() {
    }

    /** Stores the factor of this screen. */
    public static void init(Context context) {
        factor = factorOf(context.getResources().getDisplayMetrics());
    }

    static float factorOf(DisplayMetrics metrics) {
        return Math.max(metrics.widthPixels, metrics.heightPixels) / DESIGN_WIDTH;
    }
}
