package a;

import java.io.File;

/** Stands for okhttp3.Cache (OkHttp 3 under ProGuard-renamed names), 10 MiB at most. */
public final class c_2 {
    final okhttp3.Cache real;

    public c_2(File directory) {
        this.real = new okhttp3.Cache(directory, 10L * 1024 * 1024);
    }
}
