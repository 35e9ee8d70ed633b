package a;

import java.io.IOException;

/** Stands for okhttp3.Call (OkHttp 3 under ProGuard-renamed names). */
public final class e {
    private final okhttp3.Call real;

    e(okhttp3.Call real) {
        this.real = real;
    }

    /** enqueue(callback) */
    public void a(okhttp3.Callback callback) {
        real.enqueue(callback);
    }

    /** execute() */
    public aa a() throws IOException {
        return new aa(real.execute());
    }
}
