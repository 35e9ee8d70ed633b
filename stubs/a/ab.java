package a;

import java.io.InputStream;

/** Stands for okhttp3.ResponseBody (OkHttp 3 under ProGuard-renamed names). */
public final class ab {
    private final okhttp3.ResponseBody real;

    ab(okhttp3.ResponseBody real) {
        this.real = real;
    }

    /** byteStream() */
    public InputStream c() {
        return real.byteStream();
    }
}
