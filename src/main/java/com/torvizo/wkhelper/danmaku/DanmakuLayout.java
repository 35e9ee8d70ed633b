package com.torvizo.wkhelper.danmaku;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torvizo.wkhelper.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The floating window of the comment layer, laid over every screen. Its comments come from the comment list's JSON:
 * {"data":[{"time": seconds, "color": "#RRGGBB", "danmu": text}, ...]}.
 */
public class DanmakuLayout extends FrameLayout {

    public final WindowManager.LayoutParams layoutParams;
    public final View contentView;

    @SuppressWarnings("deprecation")
    public DanmakuLayout(Context context, InputStream comments) {
        super(context);
        inflate(context, R.layout.wm_danmaku, this);
        contentView = findViewById(R.id.sv_danmaku);
        getDanmakuView().setComments(read(comments));
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
    }

    public DanmakuView getDanmakuView() {
        return (DanmakuView) contentView;
    }

    private static List<DanmakuView.Comment> read(InputStream in) {
        List<DanmakuView.Comment> comments = new ArrayList<DanmakuView.Comment>();
        if (in == null) {
            return comments;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            JSONArray items = new JSONObject(out.toString("UTF-8")).optJSONArray("data");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    comments.add(new DanmakuView.Comment((long) (item.optDouble("time", 0) * 1000),
                            item.optString("color"), item.optString("danmu")));
                }
            }
        } catch (Exception e) {
            // unreadable list: no timed comments
        }
        Collections.sort(comments, new Comparator<DanmakuView.Comment>() {
            @Override
            public int compare(DanmakuView.Comment a, DanmakuView.Comment b) {
                return a.timeMs < b.timeMs ? -1 : a.timeMs == b.timeMs ? 0 : 1;
            }
        });
        return comments;
    }
}
