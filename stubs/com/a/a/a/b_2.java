package com.a.a.a;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

/**
 * Stands for the toast library's custom-view toast (ProGuard-renamed com.a.a.a.b): shows a view for a while.
 * This stand-in shows it as an android.widget.Toast.
 */
public class b_2 {
    private final Context context;
    private final View view;
    private final int durationMs;
    private long shownAt = -1;

    private b_2(Context context, View view, int durationMs) {
        this.context = context;
        this.view = view;
        this.durationMs = durationMs;
    }

    /** Makes a toast of view for durationMs; tag names it. */
    public static b_2 a(Context context, View view, int durationMs, String tag) {
        return new b_2(context.getApplicationContext(), view, durationMs);
    }

    /** Shows it. */
    public void a() {
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
        shownAt = SystemClock.uptimeMillis();
    }

    /** Whether it is showing. */
    public boolean c() {
        return shownAt >= 0 && SystemClock.uptimeMillis() - shownAt < durationMs;
    }
}
