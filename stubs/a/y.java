package a;

/** Stands for okhttp3.Request (OkHttp 3 under ProGuard-renamed names). */
public final class y {
    final okhttp3.Request real;

    y(okhttp3.Request real) {
        this.real = real;
    }

    /** newBuilder() */
    public a_2 a() {
        return new a_2(real.newBuilder());
    }

    /** Stands for okhttp3.Request.Builder. */
    public static final class a_2 {
        private final okhttp3.Request.Builder real;

        public a_2() {
            this(new okhttp3.Request.Builder());
        }

        a_2(okhttp3.Request.Builder real) {
            this.real = real;
        }

        /** url(String) */
        public a_2 a(String url) {
            real.url(url);
            return this;
        }

        /** header(name, value): replaces any value of that name */
        public a_2 a(String name, String value) {
            real.header(name, value);
            return this;
        }

        /** addHeader(name, value) */
        public a_2 b(String name, String value) {
            real.addHeader(name, value);
            return this;
        }

        /** method(method, body) */
        public a_2 a(String method, z body) {
            real.method(method, body == null ? null : body.real);
            return this;
        }

        /** cacheControl(cacheControl) */
        public a_2 a(d cacheControl) {
            real.cacheControl(cacheControl.real);
            return this;
        }

        /** build() */
        public y a() {
            return new y(real.build());
        }
    }
}
