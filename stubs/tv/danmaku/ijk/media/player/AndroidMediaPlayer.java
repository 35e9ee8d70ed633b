package tv.danmaku.ijk.media.player;

/**
 * Stands for ijkplayer's tv.danmaku.ijk.media.player.AndroidMediaPlayer: the system player (android.media.MediaPlayer)
 * behind the IMediaPlayer interface; the app's decoder 1.
 */
public class AndroidMediaPlayer extends AbstractMediaPlayer {
}
