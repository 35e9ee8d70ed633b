package a;

/** Stands for okhttp3.CacheControl (OkHttp 3 under ProGuard-renamed names). */
public final class d {
    /** FORCE_NETWORK */
    public static final d a_5 = new d(okhttp3.CacheControl.FORCE_NETWORK);

    final okhttp3.CacheControl real;

    private d(okhttp3.CacheControl real) {
        this.real = real;
    }
}
