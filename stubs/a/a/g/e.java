package a.a.g;

import java.security.KeyStore;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stands for okhttp3.internal.platform.Platform (OkHttp 3 under ProGuard-renamed names). Own code: OkHttp 3.14's
 * Platform cannot read the trust manager out of a socket factory on JDK 9+, so this one answers with the platform's
 * default trust manager, the one the socket factories of this app are built from.
 */
public final class e {
    private static final e PLATFORM = new e();

    /** get() */
    public static e b() {
        return PLATFORM;
    }

    /** trustManager(sslSocketFactory): the default X509 trust manager, null when there is none. */
    public X509TrustManager a(SSLSocketFactory sslSocketFactory) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception ex) {
            // no default trust manager
        }
        return null;
    }

    /** buildCertificateChainCleaner(trustManager): OkHttp builds the cleaner itself from the trust manager. */
    public X509TrustManager a(X509TrustManager trustManager) {
        return trustManager;
    }

    @Override
    public String toString() {
        return "Platform";
    }
}
