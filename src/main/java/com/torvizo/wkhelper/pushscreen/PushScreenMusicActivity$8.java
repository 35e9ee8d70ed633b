package com.torvizo.wkhelper.pushscreen;

import com.torvizo.http.core.SimpleJsonListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class MusicListListener extends SimpleJsonListener {
    final PushScreenMusicActivity activity;

    MusicListListener(PushScreenMusicActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onSuccess(JSONArray data) {
        if (data != null) {
            activity.musicList.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                activity.musicList.add(activity.new MusicItem(item));
            }
        }
    }

    @Override
    public final void onSuccess(JSONObject obj) {
    }

    @Override
    public final void onFailure() {
    }
}
