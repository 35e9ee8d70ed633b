package com.torvizo.wkhelper.widget;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvizo.wkhelper.R;

/**
 * A row of page dots in a host layout: the selected page's dot is lit, the others are plain.
 */
public class PointIndicator {
    private final LinearLayout host;

    /** Replaces whatever the host holds with count dots, none of them lit. */
    public PointIndicator(Context context, LinearLayout host, int count) {
        this.host = host;
        host.removeAllViews();
        int margin = (int) (6 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(context);
            dot.setImageResource(R.drawable.tv_main_point_normal);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            host.addView(dot, lp);
        }
    }

    public void select(int index) {
        for (int i = 0; i < host.getChildCount(); i++) {
            ((ImageView) host.getChildAt(i)).setImageResource(
                    i == index ? R.drawable.tv_main_point_hight : R.drawable.tv_main_point_normal);
        }
    }
}
