/*
 * Stand-in for the app's ProGuard-renamed Universal Image Loader: com.d.a.b.d_2 is
 * com.nostra13.universalimageloader.core.ImageLoader; it hands on to universal-image-loader 1.9.5.
 */
package com.d.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {
    private static final d_2 instance = new d_2();

    /** The configuration's disk cache, as the renamed code reaches it: b.o.a() clears it. */
    public final Configuration b = new Configuration();

    public static final class Configuration {
        public final DiskCache o = new DiskCache();
    }

    public static final class DiskCache {
        /** DiskCache.clear() */
        public void a() {
            ImageLoader.getInstance().getDiskCache().clear();
        }
    }

    /** getInstance() */
    public static d_2 a() {
        return instance;
    }

    /** init(ImageLoaderConfiguration) */
    public void a(e_2 configuration) {
        ImageLoader.getInstance().init(configuration.configuration);
    }

    /** checkConfiguration(): throws IllegalStateException before init. */
    public void b() {
        if (!ImageLoader.getInstance().isInited()) {
            throw new IllegalStateException("ImageLoader must be init with configuration before using");
        }
    }

    /** displayImage(uri, ImageView, options) */
    public void a(String uri, ImageView view, c_2 options) {
        ImageLoader.getInstance().displayImage(uri, view, c_2.real(options));
    }

    /** loadImage(uri, options, listener) */
    public void a(String uri, c_2 options, com.d.a.b.f.a_2 listener) {
        ImageLoader.getInstance().loadImage(uri, c_2.real(options), com.d.a.b.f.a_2.real(listener));
    }

    /** displayImage(uri, ImageAware, options, listener) */
    public void a(String uri, com.d.a.b.e.b view, c_2 options, com.d.a.b.f.a_2 listener) {
        ImageLoader.getInstance().displayImage(uri, view, c_2.real(options), com.d.a.b.f.a_2.real(listener));
    }
}
