package com.lanbezo.lc;

import android.content.res.Resources;

/**
 * Scales a design size in pixels to this screen.
 */
public final class ScreenScaler {

    private ScreenScaler() {
    }

    /** Before LcManager.init (a push screen opened first) the system display gives the factor. */
    public static int scale(int px) {
        float factor = LcManager.factor;
        if (factor <= 0) {
            factor = LcManager.factorOf(Resources.getSystem().getDisplayMetrics());
        }
        return Math.round(px * factor);
    }
}
