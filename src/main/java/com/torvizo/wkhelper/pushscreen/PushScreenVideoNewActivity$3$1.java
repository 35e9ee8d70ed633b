package com.torvizo.wkhelper.pushscreen;

import com.torvizo.wkhelper.util.FileUtils;

import java.io.File;
import java.io.IOException;

final class PushScreenVideoNewActivity$3$1
        extends com.torvizo.wkhelper.util.BackgroundTask {
    final File downloadedFile;
    final PushScreenVideoNewActivity$3 listener;

    PushScreenVideoNewActivity$3$1(PushScreenVideoNewActivity$3 listener, File file) {
        this.listener = listener;
        this.downloadedFile = file;
    }

    private Boolean copyFile() {
        try {
            Boolean result = FileUtils.unzip(this.downloadedFile, this.listener.dir);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Boolean.valueOf(false);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return copyFile();
    }

    @Override
    protected final void onPostExecute(Object result) {
        this.listener.startPlayback();
    }
}
