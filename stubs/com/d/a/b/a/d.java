/*
 * Stand-in for the app's ProGuard-renamed Universal Image Loader: com.d.a.b.a.d is
 * com.nostra13.universalimageloader.core.assist.ImageScaleType (universal-image-loader 1.9.5).
 */
package com.d.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public final class d {
    /** EXACTLY */
    public static final d e = new d(ImageScaleType.EXACTLY);

    public final ImageScaleType type;

    private d(ImageScaleType type) {
        this.type = type;
    }
}
