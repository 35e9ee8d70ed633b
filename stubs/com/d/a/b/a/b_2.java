/*
 * Stand-in for the app's ProGuard-renamed Universal Image Loader: com.d.a.b.a.b_2 is
 * com.nostra13.universalimageloader.core.assist.FailReason (universal-image-loader 1.9.5).
 */
package com.d.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public final class b_2 {
    public final FailReason reason;

    public b_2(FailReason reason) {
        this.reason = reason;
    }
}
