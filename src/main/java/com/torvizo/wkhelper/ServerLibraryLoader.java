package com.torvizo.wkhelper;

import android.app.Application;
import android.content.Context;

import com.torvizo.wkhelper.common.BaseServerLibrary;
import com.torvizo.wkhelper.domain.Downloader;
import com.torvizo.wkhelper.util.DeviceUtil;
import com.torvizo.wkhelper.util.FileUtils;
import com.torvizo.wkhelper.util.PrefsHelper;

import dalvik.system.DexClassLoader;

import java.io.File;

public final class ServerLibraryLoader {

    private final static String UPDATE_SERVER_LIBRARY_DOWNLOAD_SOURCE_LAST_HTTP_REQUEST_TIME = "update_server_library_download_source_last_http_request_time";

    private static ServerLibraryLoader instance = null;

    public static synchronized ServerLibraryLoader getInstance(Application application) {
        if (instance == null) {
            instance = new ServerLibraryLoader();
        }
        instance.application = application;
        if (instance.application != null) {
            Context appContext = instance.application.getApplicationContext();
            if (DeviceUtil.isExpired(appContext, UPDATE_SERVER_LIBRARY_DOWNLOAD_SOURCE_LAST_HTTP_REQUEST_TIME)) {
                Downloader downloader = new Downloader(instance.application.getApplicationContext());
                downloader.download("serverlibrary", instance.getLibraryFile());
                downloader.listener = instance.new DownloadListener();
                long currentTime = System.currentTimeMillis();
                PrefsHelper.putLong(appContext, UPDATE_SERVER_LIBRARY_DOWNLOAD_SOURCE_LAST_HTTP_REQUEST_TIME, currentTime);
            } else {
                instance.loadServerLibrary();
            }
        }
        return instance;
    }

    private Application application = null;

    private BaseServerLibrary serverLibrary = null;

    private class DownloadListener implements Downloader.Listener {

        @Override
        public void onSuccess(File newFile) {
            loadServerLibrary();
        }

        @Override
        public void onFailure() {
        }

        @Override
        public void onFileExists(File file) {
            loadServerLibrary();
        }
    }

    void loadServerLibrary() {
        File source = getLibraryFile();
        if (source.exists()) {
            try {
                File dir = new File(application.getApplicationContext().getFilesDir(), "wk_dex");
                if (!FileUtils.isWritableDir(dir)) {
                    dir = application.getApplicationContext().getFilesDir();
                }
                DexClassLoader dexClassLoader = new DexClassLoader(source.getAbsolutePath(), dir.getAbsolutePath(), "",  application.getApplicationContext().getClassLoader());

                Class<?> clz = dexClassLoader.loadClass("com.torvizo.wkhelper.library.ServerLibrary");
                Object obj = clz.newInstance();
                if (obj != null && obj instanceof BaseServerLibrary) {
                    serverLibrary = (BaseServerLibrary)obj;
                    serverLibrary.init(application);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private File getLibraryFile() {
        return new File(application.getFilesDir(), "serverlibrary.jar");
    }

}
