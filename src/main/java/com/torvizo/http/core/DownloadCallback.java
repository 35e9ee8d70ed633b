package com.torvizo.http.core;

import com.torvizo.http.WkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Writes a 2xx body to the target file (through target.tmp, renamed when complete) on OkHttp's
 * thread, then calls onSuccess on the main thread; anything else calls onFailure there.
 */
public abstract class DownloadCallback implements okhttp3.Callback {
    private final File target;

    protected DownloadCallback(File target) {
        this.target = target;
    }

    public abstract void onSuccess(File file);

    public abstract void onFailure(int statusCode, byte[] body, Throwable error);

    @Override
    public final void onResponse(Call call, Response response) {
        int code = response.code();
        try {
            if (!response.isSuccessful()) {
                post(code, new IOException("HTTP " + code + " " + response.message()));
                return;
            }
            File tmp = new File(target.getPath() + ".tmp");
            try {
                File parent = tmp.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                InputStream in = response.body().byteStream();
                OutputStream out = null;
                try {
                    out = new FileOutputStream(tmp);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    WkHttpClient.closeInputStream(in);
                    if (out != null) {
                        WkHttpClient.closeOutputStream(out);
                    }
                }
                if (!tmp.renameTo(target)) {
                    throw new IOException("Cannot rename " + tmp + " to " + target);
                }
            } catch (IOException e) {
                tmp.delete();
                post(code, e);
                return;
            }
            WkHttpClient.callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    onSuccess(target);
                }
            });
        } finally {
            response.close();
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        post(404, e);
    }

    private void post(final int code, final Throwable error) {
        WkHttpClient.callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onFailure(code, null, error);
            }
        });
    }
}
