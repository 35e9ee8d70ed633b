package com.torvizo.wkhelper;

import android.content.Context;

/**
 * A configuration that is restored from storage once and then fetched from the server.
 */
public abstract class BaseConfig {
    protected Context context;

    /** Keeps the application context, restores the stored values, then asks the server. */
    public final void init(Context context) {
        this.context = context.getApplicationContext();
        onPrepare();
        requestSettings();
    }

    protected abstract void onPrepare();

    protected abstract void requestSettings();
}
