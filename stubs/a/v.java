package a;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/** Stands for okhttp3.OkHttpClient (OkHttp 3 under ProGuard-renamed names). */
public final class v {
    public final okhttp3.OkHttpClient real;

    public v(okhttp3.OkHttpClient real) {
        this.real = real;
    }

    /** newCall(request) */
    public e a(y request) {
        return new e(real.newCall(request.real));
    }

    /** Stands for okhttp3.OkHttpClient.Builder. */
    public static final class a_2 {
        /** interceptors */
        public final List<t> e = new ArrayList<t>();
        /** cache */
        public c_2 i;
        /** internalCache: no public counterpart in OkHttp 3.14; only ever set to null */
        public Object j;
        /** sslSocketFactory */
        public SSLSocketFactory l;
        /** certificateChainCleaner, here the trust manager it is built from */
        public X509TrustManager m_2;
        private final okhttp3.OkHttpClient base;

        public a_2() {
            this.base = null;
        }

        /** A builder that starts from client's settings. */
        public a_2(v client) {
            this.base = client.real;
        }

        /** build() */
        public v a() {
            okhttp3.OkHttpClient.Builder builder = base == null ? new okhttp3.OkHttpClient.Builder() : base.newBuilder();
            for (final t interceptor : e) {
                builder.addInterceptor(new okhttp3.Interceptor() {
                    @Override
                    public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
                        return interceptor.a(new t.a_2(chain)).real;
                    }
                });
            }
            if (i != null) {
                builder.cache(i.real);
            }
            if (l != null && m_2 != null) {
                builder.sslSocketFactory(l, m_2);
            }
            return new v(builder.build());
        }
    }
}
