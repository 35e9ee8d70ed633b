/*
 * Stand-in for the app's ProGuard-renamed Universal Image Loader: com.d.a.b.e.b is
 * com.nostra13.universalimageloader.core.imageaware.ImageViewAware (universal-image-loader 1.9.5).
 */
package com.d.a.b.e;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class b extends ImageViewAware {
    public b(ImageView view) {
        super(view);
    }
}
