package a;

/** Stands for okhttp3.RequestBody (OkHttp 3 under ProGuard-renamed names). */
public final class z {
    final okhttp3.RequestBody real;

    public z(okhttp3.RequestBody real) {
        this.real = real;
    }
}
