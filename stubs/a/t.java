package a;

import java.io.IOException;

/** Stands for okhttp3.Interceptor (OkHttp 3 under ProGuard-renamed names). */
public interface t {
    aa a(a_2 chain) throws IOException;

    /** Stands for okhttp3.Interceptor.Chain. */
    final class a_2 {
        private final okhttp3.Interceptor.Chain real;

        a_2(okhttp3.Interceptor.Chain real) {
            this.real = real;
        }

        /** request() */
        public y a() {
            return new y(real.request());
        }

        /** proceed(request) */
        public aa a(y request) throws IOException {
            return new aa(real.proceed(request.real));
        }
    }
}
