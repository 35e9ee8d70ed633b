package a;

/** Stands for okhttp3.Protocol (OkHttp 3 under ProGuard-renamed names). */
public enum w {
    HTTP_1_1(okhttp3.Protocol.HTTP_1_1);

    final okhttp3.Protocol real;

    w(okhttp3.Protocol real) {
        this.real = real;
    }
}
