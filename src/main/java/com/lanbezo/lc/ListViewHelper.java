package com.lanbezo.lc;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales a view's layout size, margins, padding and text size to the screen.
 */
public final class ListViewHelper {

    private ListViewHelper() {
    }

    public static void adaptView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params.width > 0) {
                params.width = ScreenScaler.scale(params.width);
            }
            if (params.height > 0) {
                params.height = ScreenScaler.scale(params.height);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(ScreenScaler.scale(margins.leftMargin), ScreenScaler.scale(margins.topMargin),
                        ScreenScaler.scale(margins.rightMargin), ScreenScaler.scale(margins.bottomMargin));
            }
        }
        view.setPadding(ScreenScaler.scale(view.getPaddingLeft()), ScreenScaler.scale(view.getPaddingTop()),
                ScreenScaler.scale(view.getPaddingRight()), ScreenScaler.scale(view.getPaddingBottom()));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenScaler.scale(Math.round(text.getTextSize())));
        }
    }
}
