/*
 * Stand-in for the app's ProGuard-renamed Universal Image Loader: com.d.a.b.a.b_2 is
 * com.nostra13.universalimageloader.core.assist.FailReason (universal-image-loader 1.9.5); the app reads
 * none of its members.
 */
package com.d.a.b.a;

public final class b_2 {
}
