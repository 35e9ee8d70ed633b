package a;

/** Stands for okhttp3.Response (OkHttp 3 under ProGuard-renamed names). */
public final class aa {
    final okhttp3.Response real;
    /** code() */
    public final int c;
    /** body() */
    public final ab g;

    aa(okhttp3.Response real) {
        this.real = real;
        this.c = real.code();
        this.g = new ab(real.body());
    }

    /** Stands for okhttp3.Response.Builder. */
    public static final class a_2 {
        /** request */
        public y a;
        /** protocol */
        public w b;
        /** code */
        public int c = -1;
        /** message */
        public String d;

        /**
         * build(). The response always gets a body, empty when none was set: OkHttp 3.14 rejects an
         * interceptor's response that has no body.
         */
        public aa a() {
            return new aa(new okhttp3.Response.Builder()
                    .request(a == null ? null : a.real)
                    .protocol(b == null ? null : b.real)
                    .code(c)
                    .message(d)
                    .body(okhttp3.ResponseBody.create(null, new byte[0]))
                    .build());
        }
    }
}
