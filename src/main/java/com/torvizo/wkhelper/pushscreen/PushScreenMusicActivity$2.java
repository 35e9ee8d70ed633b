package com.torvizo.wkhelper.pushscreen;

import android.content.Intent;

import com.torvizo.wkhelper.domain.Downloader;

import java.io.File;

final class PlayerLibDownloadListener implements Downloader.Listener {
    final PushScreenMusicActivity activity;
    final String dirPath;
    private final Intent intent;

    PlayerLibDownloadListener(PushScreenMusicActivity activity, String dirPath, Intent intent) {
        this.activity = activity;
        this.dirPath = dirPath;
        this.intent = intent;
    }

    @Override
    public final void onFailure() {
        handlePendingIntent();
    }

    @Override
    public final void onSuccess(File file) {
        if (file != null && file.exists()) {
            new PlayerLibUnzipTask(this, file).start(new Void[]{});
        }
    }

    @Override
    public final void onFileExists(File file) {
        // already unpacked if the directory holds at least three files
        File checkfile = new File(dirPath);
        if (checkfile.exists() && checkfile.listFiles().length >= 3) {
            handlePendingIntent();
        } else {
            onSuccess(file);
        }
    }

    final void handlePendingIntent() {
        activity.handleIntent(intent);
    }
}
