/*
 * Blocking HTTP helpers: read a GET status code, GET a body as text, and POST a body and read the
 * reply. The public methods open connections only through openGetConnection or openPostConnection.
 * These set timeouts and a fixed User-Agent, add caller headers, connect, and return null on any
 * setup error. Callers turn every failure into 404 or an empty string. Response bodies go through
 * readStream, which closes the stream it reads.
 */
package com.torvizo.devicedetect;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpUtil {
    /**
     * Returns the status of a GET request. It gives 404 both when the connection cannot be opened
     * and when the status cannot be read, so a real 404 looks the same as a network failure.
     * Each entry of headers is sent as a raw request header, so each key must be a full header name.
     */
    public static int fetchStatusCode(String url, Map<String, String> headers) {
        HttpURLConnection connection = openGetConnection(url, headers);
        if (connection != null) {
            try {
                return connection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                connection.disconnect();
            }
        }
        return 404;
    }

    /**
     * Reads line by line with the platform default charset and appends "\n" after each line. So
     * "a\r\nb" becomes "a\nb\n", and any non-empty result ends in a newline. An IOException part
     * way through returns what was read so far. The stream is closed in every case.
     */
    public static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns "" on a failed connection, a non-200 status, or any exception. An empty 200 body
     * also yields "", so callers cannot tell these cases apart.
     */
    public static String fetchText(String url) {
        try {
            InputStream is = openStream(url);
            if (is != null) {
                return readStream(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The data is written with writeBytes, which sends only the low eight bits of each char. A
     * null data throws inside the try and yields "". Only a 200 reply returns its body; every
     * other outcome returns "".
     */
    public static String postText(String url, Map<String, String> headers, String data) {
        HttpURLConnection connection = openPostConnection(url, headers, data);
        if (connection != null) {
            try {
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(data);
                wr.flush();
                wr.close();
                // Asking for the status after the body is written and closed is what waits for the
                // server's reply.
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    InputStream is = connection.getInputStream();
                    return readStream(is);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns the response stream only for status 200 and null otherwise. The caller must read and
     * close it, as fetchText does through readStream.
     */
    private static InputStream openStream(String url) {
        InputStream inputStream = null;

        HttpURLConnection connection = openGetConnection(url, null);

        if (connection != null) {
            try {
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    inputStream = connection.getInputStream();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return inputStream;
    }

    /**
     * Caller headers are added after the User-Agent with addRequestProperty, so a repeated name
     * adds a value instead of replacing it. Calling connect here makes connection errors show up
     * as a null return rather than on the later status read.
     */
    private static HttpURLConnection openGetConnection(String url, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting, and each read of the response, time out after 5 s.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.2; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");
            if (headers != null && headers.size() > 0) {
                for (String key : headers.keySet()) {
                    conn.addRequestProperty(key, headers.get(key));
                }
            }
            conn.connect();
        } catch (Exception e) {
            e.printStackTrace();
            // Nulling the connection on any exception lets every caller test a single null for all
            // setup failures.
            conn = null;
        }
        return conn;
    }

    private static HttpURLConnection openPostConnection(String url, Map<String, String> headers, String data) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            // Replies to a POST may read for up to 20 s, four times longer than the GET read
            // timeout.
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.2; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            if(!TextUtils.isEmpty(data)) {
                // Content-Length is set from the char count, and only when there is data to send.
                conn.setRequestProperty("Content-Length", String.valueOf(data.length()));
            }
            if (headers != null && headers.size() > 0) {
                for (String key : headers.keySet()) {
                    conn.addRequestProperty(key, headers.get(key));
                }
            }

            conn.connect();

        } catch (Exception e) {
            e.printStackTrace();
            conn = null;
        }
        return conn;
    }
}
