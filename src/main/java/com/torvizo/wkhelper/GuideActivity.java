/*
 * Shows a rotating slideshow of guide images supplied by MainGuideUtils, next to a QR code and
 * caption. The D-pad pages left and right, and up closes the screen. onCreate wires the views, the
 * switcher and a GuideHandler, then starts the image fetch. guideListener builds a ring of
 * GuidePage links, shows the first image and starts the timer. GuideHandler moves currentIndex
 * along those links and reschedules after each message; onPause and onResume stop and restart the
 * timer.
 */
package com.torvizo.wkhelper;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvizo.tools.ChannelHelper;
import com.torvizo.wkhelper.util.MainGuideUtils;
import com.torvizo.wkhelper.util.PrefsHelper;
import com.torvizo.wkhelper.widget.PointIndicator;
import com.torvizo.wkhelper.widget.SlideSwitcher;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {
    /**
     * Index into pages of the image on screen. It is reset to 0 by guideListener and moved only by
     * GuideHandler.
     */
    private int currentIndex;
    private PointIndicator pointIndicator;

    private GuideHandler handler;
    private LinearLayout pointLayout;
    private ImageSwitcher imageSwitcher;
    private ImageView qrCodeView;
    private TextView descriptionView;
    private List<GuidePage> pages;
    private SlideSwitcher slideSwitcher;

    /**
     * Milliseconds between automatic page turns. It stays 5000 until data arrives and is never set
     * below 5000.
     */
    private int delayMillis = 5000;

    private MainGuideUtils.RollImageData guideData;

    /**
     * Drops any pending 100, 101 or 103 before posting, so at most one page move is queued.
     * Pressing right mid-countdown cancels the timer message, and the handler's reschedule then
     * restarts the full delay.
     */
    private void sendPageMessage(int what, int delayMillis) {
        handler.removeMessages(100);
        handler.removeMessages(101);
        handler.removeMessages(103);
        handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    /**
     * The result code is ignored. A null or invalid result closes the activity instead of showing
     * an empty slideshow.
     */
    private MainGuideUtils.GuideCallback guideListener = new MainGuideUtils.GuideCallback() {
        @Override
        public void onGuideResult(int code, MainGuideUtils.RollImageData rollImageData) {
            if (rollImageData != null && rollImageData.isValid()) {
                guideData = rollImageData;
                GuidePage page;
                pages = new ArrayList<>();
                for (int i = 0; i < rollImageData.images.size(); i++) {
                    int pageCount = rollImageData.images.size();
                    page = new GuidePage();
                    page.imageUrl = rollImageData.images.get(i);
                    // The links wrap around at both ends. With three pages, page 0 has prev 2 and
                    // next 1, and page 2 has prev 1 and next 0. A single page gets prev 0 and next
                    // 0, so every move shows the same image.
                    page.prevIndex = i - 1;
                    page.nextIndex = i + 1;
                    if (i == 0) {
                        page.prevIndex = pageCount - 1;
                    }
                    if (i == pageCount - 1) {
                        page.nextIndex = 0;
                    }
                    pages.add(page);
                }

                // The interval is read as seconds. An interval of 3 gives 3000, which is raised to
                // 5000; an interval of 8 stays at 8000.
                delayMillis = rollImageData.interval * 1000;
                if (delayMillis < 5000) {
                    delayMillis = 5000;
                }

                currentIndex = 0;
                SlideSwitcher switcher = slideSwitcher;
                String imageUrl = guideData.images.get(currentIndex);
                if (switcher.switcher != null) {
                    switcher.prepare();
                    ImageView currentView = (ImageView) switcher.switcher.getCurrentView();
                    ImageLoader.getInstance().displayImage(imageUrl, currentView, switcher.displayOptions);
                }

                // The indicator is built after pages is filled, so its dot count equals the page
                // count.
                pointIndicator = new PointIndicator(GuideActivity.this, pointLayout, pages.size());
                pointIndicator.select(currentIndex);
                scheduleNext();
            } else {
                GuideActivity.this.finish();
            }
        }
    };

    @Override
    protected final void loadQrCode() {
        if (qrCodeView != null && descriptionView != null) {
            String description = PrefsHelper.getString(this, "qrcodedescription");
            if (!TextUtils.isEmpty(description)) {
                descriptionView.setText(description);
            }
            String code = PrefsHelper.getString(this, "qrcodeurl");
            if (!TextUtils.isEmpty(code)) {
                MainGuideUtils.showQrCode(this, qrCodeView, code, R.drawable.main_tv_logo);
            } else {
                String url = String.format("https://static.appdownload.example/downloadpage/index.html?p=%s", ChannelHelper.getChannel(this));
                MainGuideUtils.showQrCode(this, qrCodeView, url, R.drawable.main_tv_logo);
                descriptionView.setText(R.string.tv_home_shaoma_download_phone);
            }
        }
    }

    public final void scheduleNext() {
        sendPageMessage(103, delayMillis);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_act);
        qrCodeView = (ImageView) findViewById(R.id.guide_qr_code);
        descriptionView = (TextView) findViewById(R.id.guide_qr_description);

        imageSwitcher = (ImageSwitcher) findViewById(R.id.guide_switcher_image);
        pointLayout = (LinearLayout) findViewById(R.id.guide_point);

        loadQrCode();
        slideSwitcher = new SlideSwitcher(imageSwitcher);
        slideSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public final View makeView() {
                // attachToRoot is false because the switcher adds each view the factory makes.
                return LayoutInflater.from(GuideActivity.this).inflate(R.layout.home_image, slideSwitcher.switcher, false);
            }
        });
        // The handler must exist before the fetch starts, since the callback calls scheduleNext,
        // which posts to it.
        handler = new GuideHandler(this);
        new MainGuideUtils().fetchGuideImages(this, guideListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The base class result is returned unchanged, and the key actions run on top of it.
        // Before the data loads, left and right messages reach the handler but change nothing.
        boolean result = super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                finish();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                sendPageMessage(100, 0);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                sendPageMessage(101, 0);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        // Removing the page messages stops the slideshow from turning in the background. onResume
        // starts it again.
        super.onPause();
        if (handler != null) {
            handler.removeMessages(100);
            handler.removeMessages(101);
            handler.removeMessages(103);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the data has loaded there is nothing to rotate, and guideListener starts the
        // timer itself once it arrives.
        if (handler != null && guideData != null && guideData.isValid()) {
            scheduleNext();
        }
    }

    /**
     * Reaches the activity through reference, so a message handled after the activity is gone
     * returns without effect.
     */
    private static final class GuideHandler extends WeakHandler<GuideActivity> {
        public GuideHandler(GuideActivity owner) {
            super(owner);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            GuideActivity activity = reference.get();
            // Returns early when the activity is gone or no pages exist yet, which covers key
            // presses that come before the fetch result.
            if (activity == null || activity.pages == null || activity.pages.size() < activity.currentIndex) {
                return;
            }
            GuidePage newPage;
            GuidePage currentPage = activity.pages.get(activity.currentIndex);
            switch (msg.what) {
                // previous page
                case 100: {
                    // Moves follow the stored prevIndex and nextIndex links rather than index
                    // arithmetic, so wrapping past either end comes from how guideListener linked
                    // the pages.
                    newPage = activity.pages.get(currentPage.prevIndex);
                    activity.currentIndex = currentPage.prevIndex;
                    activity.slideSwitcher.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_left));
                    activity.slideSwitcher.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_out_from_right));
                    activity.slideSwitcher.showImage(newPage.imageUrl);
                    break;
                }
                // next page, by key or by timer
                case 101:
                case 103: {
                    newPage = activity.pages.get(currentPage.nextIndex);
                    activity.currentIndex = currentPage.nextIndex;
                    activity.slideSwitcher.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_right));
                    activity.slideSwitcher.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_out_from_left));
                    activity.slideSwitcher.showImage(newPage.imageUrl);
                    break;
                }
                // Any other message still falls through to the indicator update and reschedule
                // below.
                default:
                    break;
            }
            // Every handled message updates the dot and restarts the countdown, so a key press
            // delays the next automatic turn by a full interval.
            activity.pointIndicator.select(activity.currentIndex);
            activity.scheduleNext();
        }
    }

    /**
     * One slide with the indices in pages of its neighbours, which guideListener sets so the pages
     * form a ring.
     */
    public final class GuidePage {
        public int nextIndex;
        public int prevIndex;
        public String imageUrl;
    }
}
