package com.torvizo.wkhelper.pushscreen;

import com.torvizo.wkhelper.util.BackgroundTask;
import com.torvizo.wkhelper.util.FileUtils;

import java.io.File;
import java.io.IOException;

// unzips the downloaded player libraries into the listener's directory
final class PlayerLibUnzipTask extends BackgroundTask {
    final PlayerLibDownloadListener listener;
    final File downloadFile;

    PlayerLibUnzipTask(PlayerLibDownloadListener listener, File downloadFile) {
        this.listener = listener;
        this.downloadFile = downloadFile;
    }

    private Boolean copyFile() {
        try {
            return FileUtils.unzip(downloadFile, listener.dirPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected final Object doInBackground(Object[] bgParams) {
        return copyFile();
    }

    @Override
    protected final void onPostExecute(Object result) {
        listener.handlePendingIntent();
    }
}
