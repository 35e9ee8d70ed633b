/*
 * Stand-in for the app's ProGuard-renamed Universal Image Loader: com.d.a.b.e_2 is
 * com.nostra13.universalimageloader.core.ImageLoaderConfiguration (universal-image-loader 1.9.5).
 */
package com.d.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public final class e_2 {
    final ImageLoaderConfiguration configuration;

    private e_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    /** createDefault(context) */
    public static e_2 a(Context context) {
        return new e_2(ImageLoaderConfiguration.createDefault(context));
    }
}
