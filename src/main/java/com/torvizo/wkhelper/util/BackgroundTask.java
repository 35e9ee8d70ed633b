package com.torvizo.wkhelper.util;

import android.os.AsyncTask;

/**
 * Work off the main thread with the result handed to onPostExecute on the main thread.
 */
@SuppressWarnings("deprecation")
public abstract class BackgroundTask extends AsyncTask<Object, Void, Object> {

    @Override
    protected abstract Object doInBackground(Object[] params);

    @Override
    protected void onPostExecute(Object result) {
    }

    /**
     * Runs the task; the caller's array reaches doInBackground unchanged (a String[] stays one).
     */
    public final void start(Object... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
