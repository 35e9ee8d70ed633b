// Stand-in for outside code: the analytics SDK's configuration class (ProGuard-renamed com.f.a.a).
// The real library tags the usage data it sends to its vendor with this channel; the stand-in sends nothing.
package com.f.a;

public class a {
    /** Sets the channel the app was packaged for. */
    public static void a(String channel) {
    }
}
