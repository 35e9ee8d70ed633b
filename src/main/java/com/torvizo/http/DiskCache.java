package com.torvizo.http;

import java.io.File;

/**
 * The disk cache WkHttpClient creates next to OkHttp's cache. OkHttp's own cache owns the
 * directory, so this one only remembers it and never writes there.
 */
public class DiskCache {
    private final File directory;

    public DiskCache(File directory) {
        this.directory = directory;
    }
}
