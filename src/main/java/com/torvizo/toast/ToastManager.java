package com.torvizo.toast;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torvizo.control.RemoteManager;
import com.torvizo.wkhelper.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the server's notices (the "toast" array of the screensaver data) as toasts with layout wk_toast.
 * A notice is an object {"title": .., "message": ..} or a plain string (the message).
 */
public final class ToastManager {

    private static ToastManager instance;

    private JSONArray data;

    public static synchronized ToastManager getInstance() {
        if (instance == null) {
            instance = new ToastManager();
        }
        return instance;
    }

    public ToastManager setData(JSONArray data) {
        this.data = data;
        return this;
    }

    public void show() {
        Context context = RemoteManager.application;
        for (int i = 0; i < data.length(); i++) {
            JSONObject notice = data.optJSONObject(i);
            String title = notice == null ? "" : notice.optString("title");
            String message = notice == null ? data.optString(i) : notice.optString("message");
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
                continue;
            }
            View view = LayoutInflater.from(context).inflate(R.layout.wk_toast, null);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(R.id.message)).setText(message);
            Toast toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
