/*
 * Stand-in for the app's ProGuard-renamed Universal Image Loader: com.d.a.b.c_2 is
 * com.nostra13.universalimageloader.core.DisplayImageOptions, c_2.a_2 its Builder
 * (universal-image-loader 1.9.5).
 */
package com.d.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public final class c_2 {
    final DisplayImageOptions options;

    private c_2(DisplayImageOptions options) {
        this.options = options;
    }

    static DisplayImageOptions real(c_2 options) {
        return options == null ? null : options.options;
    }

    /** The Builder, its settings as public fields. */
    public static class a_2 {
        /** image on loading, for an empty uri, on failure (resource ids; 0 = none) */
        public int a;
        public int b;
        public int c;
        /** reset view before loading, cache in memory, cache on disk */
        public boolean g;
        public boolean h;
        public boolean i;
        /** the image scale type; null keeps the library's default */
        public com.d.a.b.a.d j;
        private Bitmap.Config config = Bitmap.Config.ARGB_8888;

        /** bitmapConfig(config) */
        public a_2 a(Bitmap.Config config) {
            this.config = config;
            return this;
        }

        /** build() */
        public c_2 a() {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .showImageOnLoading(a).showImageForEmptyUri(b).showImageOnFail(c)
                    .resetViewBeforeLoading(g).cacheInMemory(h).cacheOnDisk(i)
                    .bitmapConfig(config);
            if (j != null) {
                builder.imageScaleType(j.type);
            }
            return new c_2(builder.build());
        }
    }
}
