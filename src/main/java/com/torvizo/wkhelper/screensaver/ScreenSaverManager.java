/*
 * Keeps a blacklist of screensaver package and activity names and a list of cover image URLs, both
 * filled from server data that ApiClient delivers to a nested handler's listener. The constructor
 * sets the image-loading options, seeds the blacklist, clears the image loader's disk cache once a
 * stored schedule date has passed, and posts the first message one minute later. On each message
 * the handler registers its listener with ApiClient and schedules the next message four hours
 * later. The listener parses live JSON, saving it to preferences first, or, on failure or error,
 * parses the last saved JSON the same way. Parsing grows the blacklist, rebuilds the cover list,
 * prefetches only new covers, sets the switcher preference, shows toasts and passes on the app
 * blacklist.
 */
package com.torvizo.wkhelper.screensaver;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.torvizo.toast.ToastManager;
import com.torvizo.wkhelper.WeakHandler;
import com.torvizo.wkhelper.blacklist.BlacklistManager;
import com.torvizo.wkhelper.domain.ApiClient;
import com.torvizo.wkhelper.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScreenSaverManager {
    /**
     * Starts with seven fixed names; server entries are only ever added and never removed, so the
     * set grows across refreshes while the HashSet drops duplicates.
     */
    final HashSet<String> pkgBlacklist = new HashSet<String>();
    /**
     * Rebuilt from scratch whenever a response carries a "cover" array; callers read it only
     * through the copy that getCoverUrls returns.
     */
    private final ArrayList<String> coverUrls = new ArrayList<String>();
    Context context;
    ScreenSaverHandler handler;
    /**
     * Counts successful image loads since the cover list was last rebuilt, because each rebuild
     * resets it to 0.
     */
    int coverIndex;
    private DisplayImageOptions displayOptions;
    /**
     * Only completion counts, so a URL whose load fails stays in coverUrls without raising
     * coverIndex.
     */
    private SimpleImageLoadingListener imageLoadListener = new SimpleImageLoadingListener() {
        @Override
        public final void onLoadingStarted(String s, View view) {
        }

        @Override
        public final void onLoadingComplete(final String imageUri, View view, Bitmap bitmap) {
            onCoverLoaded();
        }

        @Override
        public final void onLoadingFailed(String s, View view, FailReason failReason) {

        }
    };

    public ScreenSaverManager(Context context) {

        // The application context outlives any single Activity, and the handler reaches it later
        // through the manager.
        this.context = context.getApplicationContext();
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory
        // for the opaque cover images.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        displayOptions = builder.build();
        pkgBlacklist.add("com.duokan.screensaver");
        pkgBlacklist.add("com.baidu.dreams.screensaver");
        pkgBlacklist.add("com.zivoo.apps.photoalbum");
        pkgBlacklist.add("com.letv.screenflyter");
        pkgBlacklist.add("com.xiaomi.tv.gallery.MiGalleryActivity");
        pkgBlacklist.add("com.hitutu.albumsxk.ActivityMainBrowse");
        pkgBlacklist.add("com.vst.dev.common.screensaver.ScreenSaverActivity");
        // The stored value is the date of the next disk cache clear, not of the last one; a value
        // of zero or less only starts the schedule and clears nothing.
        long clearDate = PrefsHelper.getLong(this.context, "SCHEDULE_CLEAR_SCREEN_SAVER_DATE");
        boolean clear = false;
        Calendar now = Calendar.getInstance();
        if (clearDate <= 0) {
            clear = true;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(clearDate);
            // For example, a date stored on day 1 points at day 11, and a construction on day 12
            // clears the disk cache and stores day 22.
            if (now.after(calendar)) {
                ImageLoader.getInstance().getDiskCache().clear();
                clear = true;
            }
        }
        if (clear) {
            // next clearing is scheduled ten days from now
            now.add(Calendar.DAY_OF_YEAR, 10);
            long dt = now.getTimeInMillis();
            PrefsHelper.putLong(this.context, "SCHEDULE_CLEAR_SCREEN_SAVER_DATE", dt);
        }
        // The message code is 1, but handleMessage ignores msg.what, so any message starts a fetch
        // cycle.
        handler = new ScreenSaverHandler(this);
        handler.sendEmptyMessageDelayed(1, 60000);
    }

    /**
     * Runs from the image loader's completion callback; synchronized on the manager so that
     * concurrent completions each increment it.
     */
    final synchronized void onCoverLoaded() {
        coverIndex++;
    }

    /**
     * A copy is returned so that a later rebuild of coverUrls doesn't change a list a caller is
     * holding.
     */
    public final List<String> getCoverUrls() {
        List<String> list = new ArrayList<String>();
        list.addAll(this.coverUrls);
        return list;
    }

    static final class ScreenSaverHandler extends WeakHandler<ScreenSaverManager> {
        private ApiClient.DataListener dataListener = new ApiClient.DataListener() {
            // Reparses the JSON last saved by onData; with nothing saved it changes nothing.
            private void loadCachedData() {
                ScreenSaverManager manager = reference.get();
                if (manager == null) return;
                String json = PrefsHelper.getString(manager.context, "SCREEN_SAVER_DATA");
                if (TextUtils.isEmpty(json)) return;
                try {
                    JSONObject response = new JSONObject(json);
                    JSONObject data = response.optJSONObject("data");
                    if (data == null) return;
                    JSONArray pkgArray = data.optJSONArray("pkg");
                    if (pkgArray != null) {
                        for (int i = 0; i < pkgArray.length(); i++) {
                            String p = pkgArray.optString(i);
                            if (!TextUtils.isEmpty(p)) {
                                manager.pkgBlacklist.add(p);
                            }
                        }
                    }
                    JSONArray coverArray = data.optJSONArray("cover");
                    if (coverArray != null) {
                        // The old list is kept only so that URLs already loaded are not fetched
                        // again: old [a.jpg, b.png] and new [b.png, c.jpg] load only c.jpg.
                        List<String> tmpCovers = new ArrayList<String>();
                        tmpCovers.addAll(manager.coverUrls);
                        manager.coverUrls.clear();
                        manager.coverIndex = 0;
                        for (int i = 0; i < coverArray.length(); i++) {
                            JSONObject c = coverArray.optJSONObject(i);
                            if (c != null) {
                                String url = c.optString("url");
                                // The suffix test is case-sensitive, so "x.JPG" and "x.jpeg" are
                                // skipped.
                                boolean isValid = (!TextUtils.isEmpty(url) && (url.endsWith(".jpg") || url.endsWith(".png")));
                                if (isValid) {
                                    manager.coverUrls.add(url);
                                    if (!tmpCovers.contains(url)) {
                                        ImageLoader.getInstance().loadImage(url, manager.displayOptions, manager.imageLoadListener);
                                    }
                                }
                            }
                        }
                    }
                    // This uses the array length, not the number of accepted URLs, so an array of
                    // entries with no valid URL still sets the switcher to true.
                    if (coverArray == null || coverArray.length() == 0) {
                        PrefsHelper.putBoolean(manager.context, "SETTING_SHOW_SCREEN_SAVER_SWITCHER", false);
                    } else {
                        PrefsHelper.putBoolean(manager.context, "SETTING_SHOW_SCREEN_SAVER_SWITCHER", true);
                    }
                    JSONArray toastArray = data.optJSONArray("toast");
                    if (toastArray != null) {
                        ToastManager.getInstance().setData(toastArray).show();
                    }
                    JSONArray blockers = data.optJSONArray("app_blacklist");
                    if (blockers != null) {
                        BlacklistManager.updateBlacklist(blockers);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onFailure() {
                // Failure and error both fall back to the saved copy, so blacklist and covers can
                // be rebuilt without the network.
                loadCachedData();
            }

            @Override
            public final void onData(JSONObject response) {
                ScreenSaverManager manager = reference.get();
                if (manager == null) return;
                // Saved before anything is checked, so a response without "data" still replaces
                // the saved copy that the fallback reads.
                PrefsHelper.putString(manager.context, "SCREEN_SAVER_DATA", response.toString());
                JSONObject data = response.optJSONObject("data");
                if (data == null) return;
                JSONArray pkgArray = data.optJSONArray("pkg");
                if (pkgArray != null) {
                    for (int i = 0; i < pkgArray.length(); i++) {
                        String p = pkgArray.optString(i);
                        if (!TextUtils.isEmpty(p)) {
                            manager.pkgBlacklist.add(p);
                        }
                    }
                }
                JSONArray coverArray = data.optJSONArray("cover");
                if (coverArray != null) {
                    List<String> tmpCovers = new ArrayList<String>();
                    tmpCovers.addAll(manager.coverUrls);
                    manager.coverUrls.clear();
                    manager.coverIndex = 0;
                    for (int i = 0; i < coverArray.length(); i++) {
                        JSONObject c = coverArray.optJSONObject(i);
                        if (c != null) {
                            String url = c.optString("url");
                            boolean isValid = (!TextUtils.isEmpty(url) && (url.endsWith(".jpg") || url.endsWith(".png")));
                            if (isValid) {
                                manager.coverUrls.add(url);
                                if (!tmpCovers.contains(url)) {
                                    ImageLoader.getInstance().loadImage(url, manager.displayOptions, manager.imageLoadListener);
                                }
                            }
                        }
                    }
                }
                if (coverArray == null || coverArray.length() == 0) {
                    PrefsHelper.putBoolean(manager.context, "SETTING_SHOW_SCREEN_SAVER_SWITCHER", false);
                } else {
                    PrefsHelper.putBoolean(manager.context, "SETTING_SHOW_SCREEN_SAVER_SWITCHER", true);
                }
                JSONArray toastArray = data.optJSONArray("toast");
                if (toastArray != null) {
                    ToastManager.getInstance().setData(toastArray).show();
                }
                JSONArray blockers = data.optJSONArray("app_blacklist");
                if (blockers != null) {
                    BlacklistManager.updateBlacklist(blockers);
                }
            }

            @Override
            public final void onError() {
                loadCachedData();
            }
        };

        public ScreenSaverHandler(ScreenSaverManager manager) {
            super(manager);
        }

        @Override
        public final void handleMessage(Message msg) {
            ScreenSaverManager manager = reference.get();
            if (manager == null) return;
            // Each message reinitialises ApiClient and adds the listener, then queues the next
            // message 14,400,000 ms (four hours) later.
            ApiClient.init(manager.context);
            ApiClient.addDataListener(dataListener);
            sendEmptyMessageDelayed(1, 14400000);
        }
    }


}
