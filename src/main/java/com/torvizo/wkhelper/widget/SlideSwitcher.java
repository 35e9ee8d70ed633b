package com.torvizo.wkhelper.widget;

import android.view.animation.Animation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pages through images in an ImageSwitcher: each new image is loaded into the hidden view and slid in.
 */
public class SlideSwitcher {
    public ImageSwitcher switcher;
    /** How the images are loaded: kept in memory and on disk, so the ring pages round without reloading. */
    public DisplayImageOptions displayOptions;

    public SlideSwitcher(ImageSwitcher switcher) {
        this.switcher = switcher;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        displayOptions = builder.build();
    }

    public void setFactory(ViewSwitcher.ViewFactory factory) {
        switcher.setFactory(factory);
    }

    /** Back to the first view, shown with no animation, for the first image. */
    public void prepare() {
        switcher.setInAnimation(null);
        switcher.setOutAnimation(null);
        switcher.setDisplayedChild(0);
    }

    public void setInAnimation(Animation animation) {
        switcher.setInAnimation(animation);
    }

    public void setOutAnimation(Animation animation) {
        switcher.setOutAnimation(animation);
    }

    public void showImage(String url) {
        ImageLoader.getInstance().displayImage(url, (ImageView) switcher.getNextView(), displayOptions);
        switcher.showNext();
    }
}
