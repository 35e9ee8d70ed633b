package com.torvizo.sdk.video;

/**
 * What a pushed player is playing, as reported to the phone (see VideoInfoEncoder).
 */
public class VideoInfo {

    public enum PlayStatus {UNKNOWN, BUFFERING, PLAYING, PAUSED, STOPPED}

    public enum SupportState {SUPPORTED, NOT_SUPPORTED}

    public String title;
    public final String source;
    public final int episodeCount;
    public final int definition;
    public final SupportState support;
    public final int playerType;
    public final String url;
    public PlayStatus status;
    public int progressSeconds;
    public int durationSeconds;
    public int volume;
    public int volumeMax;
    public int currentEpisode;
    public String sdkrouter;
    /** 3 video, 4 music */
    public final int mediaType;
    /** 0 comments on, 1 off */
    public int openDanMu;

    public VideoInfo(String title, String source, int episodeCount, int definition, SupportState support,
                     int playerType, String url, PlayStatus status, int progressSeconds, int durationSeconds,
                     int volume, int currentEpisode, String sdkrouter, int mediaType) {
        this.title = title;
        this.source = source;
        this.episodeCount = episodeCount;
        this.definition = definition;
        this.support = support;
        this.playerType = playerType;
        this.url = url;
        this.status = status;
        this.progressSeconds = progressSeconds;
        this.durationSeconds = durationSeconds;
        this.volume = volume;
        this.currentEpisode = currentEpisode;
        this.sdkrouter = sdkrouter;
        this.mediaType = mediaType;
    }
}
