package tv.danmaku.ijk.media.player;

import java.io.File;

/**
 * Stands for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer, the native player (the app's decoders
 * 2 = hardware through MediaCodec and 3 = software). Its native libraries are not part of the app: they are downloaded
 * into a folder, and loadLibrariesOnce loads them from there; mIsLibLoaded tells whether that worked. Without them the
 * app plays through AndroidMediaPlayer. This stand-in has no native code of its own: once the libraries are loaded it
 * plays through android.media.MediaPlayer, which has no use for the native player's options.
 */
public class IjkMediaPlayer extends AbstractMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;
    private static final String[] LIBRARIES = {"ijkffmpeg", "ijksdl", "ijkplayer"};

    public static volatile boolean mIsLibLoaded;

    /** Loads libijkffmpeg.so, libijksdl.so and libijkplayer.so from libDir; does nothing once they are loaded. */
    public static synchronized void loadLibrariesOnce(String libDir) {
        if (mIsLibLoaded) {
            return;
        }
        try {
            for (String name : LIBRARIES) {
                File lib = new File(libDir, "lib" + name + ".so");
                if (!lib.isFile()) {
                    return;
                }
                System.load(lib.getAbsolutePath());
            }
            mIsLibLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            // not a library for this machine: stays unloaded
        }
    }

    public void setOption(int category, String name, long value) {
        // no native player here to take it
    }
}
