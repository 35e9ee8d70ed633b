/*
 * Stand-in for the app's ProGuard-renamed Universal Image Loader: com.d.a.b.f.a_2 is
 * com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
 * (universal-image-loader 1.9.5).
 */
package com.d.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

import com.d.a.b.a.b_2;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class a_2 {

    /** onLoadingStarted */
    public void a(String uri, View view) {
    }

    /** onLoadingComplete */
    public void a(String uri, View view, Bitmap bitmap) {
    }

    /** onLoadingFailed */
    public void a(String uri, View view, b_2 reason) {
    }

    public static ImageLoadingListener real(final a_2 listener) {
        if (listener == null) {
            return null;
        }
        return new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view) {
                listener.a(uri, view);
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                listener.a(uri, view, bitmap);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason reason) {
                listener.a(uri, view, new b_2());
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {
            }
        };
    }
}
