/*
 * Resumes playback once the video player library is available: an already unpacked directory or a
 * finished unzip leads to startPlayback, which clears the activity's hint and progress and hands
 * it the saved intent. A failed download resumes playback too.
 */
package com.torvizo.wkhelper.pushscreen;

import android.content.Intent;

import com.torvizo.wkhelper.domain.Downloader;

import java.io.File;

final class VideoPlayerLibDownloadListener implements Downloader.Listener {
    final PushScreenVideoNewActivity activity;
    final String dir;
    final Intent intent;

    VideoPlayerLibDownloadListener(PushScreenVideoNewActivity activity, String dir, Intent intent) {
        this.activity = activity;
        this.dir = dir;
        this.intent = intent;
    }

    @Override
    public final void onFailure() {
        startPlayback();
    }

    @Override
    public final void onSuccess(File downloadedFile) {
        if (downloadedFile != null && downloadedFile.exists()) {
            new VideoPlayerLibUnzipTask(this, downloadedFile).start(new Void[0]);
        }
    }

    final void startPlayback() {
        activity.hideHint();
        activity.hideProgress();
        activity.handleIntent(intent);
    }

    @Override
    public final void onFileExists(File file) {
        File dirFile = new File(this.dir);
        // At least three entries in the directory are taken to mean the library was already
        // unpacked, so the zip is not extracted again.
        if (dirFile.exists() && dirFile.listFiles().length >= 3) {
            startPlayback();
        } else {
            onSuccess(file);
        }
    }
}
