package com.torvizo.http;

import java.io.File;

/**
 * The disk cache WkHttpClient creates next to OkHttp's cache. OkHttp's own cache owns the
 * directory, so this one keeps nothing and never writes there.
 */
public class DiskCache {

    public DiskCache(File directory) {
    }
}
