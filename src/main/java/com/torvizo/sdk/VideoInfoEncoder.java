package com.torvizo.sdk;

import com.torvizo.sdk.video.VideoInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a VideoInfo into the JSON status the phone reads.
 */
public final class VideoInfoEncoder {

    private VideoInfoEncoder() {
    }

    public static String encode(VideoInfo info) {
        JSONObject json = new JSONObject();
        try {
            json.put("title", info.title);
            json.put("source", info.source);
            json.put("episodeCount", info.episodeCount);
            json.put("definition", info.definition);
            json.put("support", info.support.name());
            json.put("playerType", info.playerType);
            json.put("url", info.url);
            json.put("status", info.status.name());
            json.put("progress", info.progressSeconds);
            json.put("duration", info.durationSeconds);
            json.put("volume", info.volume);
            json.put("volumeMax", info.volumeMax);
            json.put("currentEpisode", info.currentEpisode);
            json.put("sdkrouter", info.sdkrouter);
            json.put("mediaType", info.mediaType);
            json.put("openDanMu", info.openDanMu);
        } catch (JSONException e) {
            // put() only throws for non-finite numbers
        }
        return json.toString();
    }
}
