package com.torvizo.cache;

import java.io.File;

/**
 * The app's cache folder. On Android java.io.tmpdir is the app's own cache directory.
 */
public final class CacheManager {
    private static CacheManager instance;
    private final File dir = new File(System.getProperty("java.io.tmpdir"), "wkcache");

    private CacheManager() {
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /** Creates the cache folder when it is missing. */
    public static void load() {
        getInstance().dir.mkdirs();
    }
}
