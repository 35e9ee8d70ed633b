package com.torvizo.wkhelper.widget;

import android.view.animation.Animation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.d.a.b.c_2;
import com.d.a.b.d_2;

/**
 * Pages through images in an ImageSwitcher: each new image is loaded into the hidden view and slid in.
 */
public class SlideSwitcher {
    public ImageSwitcher switcher;
    /** How the images are loaded: kept in memory and on disk, so the ring pages round without reloading. */
    public c_2 displayOptions;

    public SlideSwitcher(ImageSwitcher switcher) {
        this.switcher = switcher;
        c_2.a_2 builder = new c_2.a_2();
        builder.h = true;
        builder.i = true;
        displayOptions = builder.a();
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
        d_2.a().a(url, (ImageView) switcher.getNextView(), displayOptions);
        switcher.showNext();
    }
}
