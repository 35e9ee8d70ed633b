// Stand-in for outside code: the analytics SDK's session agent (ProGuard-renamed com.f.a.b).
// The real library counts screen time per activity and reports it; this stand-in sends nothing.
package com.f.a;

import android.content.Context;

public class b {
    /** A screen goes to the background. */
    public static void a(Context context) {
    }

    /** A screen comes to the front. */
    public static void b(Context context) {
    }
}
