package com.torvizo.wkhelper;

import com.torvizo.http.WkHttpClient;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * The Application of every Robolectric test (Robolectric takes "Test" + the manifest's class name): WkApplication
 * with its HTTP client kept to the loopback address, so that the requests of the app's own start (host and
 * settings lookups) never reach an outside host. TestServer's 127.0.0.1 is reached as before.
 */
public class TestWkApplication extends WkApplication {

    @Override
    public void onCreate() {
        WkHttpClient http = WkHttpClient.getInstance();
        http.init(new File(getCacheDir(), "http"));
        http.client = http.client.newBuilder().dns(new Dns() {
            @Override
            public List<InetAddress> lookup(String host) throws UnknownHostException {
                if (!"127.0.0.1".equals(host)) {
                    throw new UnknownHostException("no outside host in tests: " + host);
                }
                return Dns.SYSTEM.lookup(host);
            }
        }).build();
        super.onCreate();
    }
}
