/*
 * Unzips the downloaded library archive into the listener's directory in the background, then
 * resumes playback through the listener.
 */
package com.torvizo.wkhelper.pushscreen;

import com.torvizo.wkhelper.util.BackgroundTask;
import com.torvizo.wkhelper.util.FileUtils;

import java.io.File;
import java.io.IOException;

final class VideoPlayerLibUnzipTask extends BackgroundTask {
    final File downloadedFile;
    final VideoPlayerLibDownloadListener listener;

    VideoPlayerLibUnzipTask(VideoPlayerLibDownloadListener listener, File file) {
        this.listener = listener;
        this.downloadedFile = file;
    }

    /**
     * Yields false when extraction throws IOException, after printing the stack trace.
     */
    private Boolean unzip() {
        try {
            return FileUtils.unzip(this.downloadedFile, this.listener.dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return unzip();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The unzip result is ignored, so playback resumes even after a failed extraction.
        this.listener.startPlayback();
    }
}
