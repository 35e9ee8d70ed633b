/*
 * ListView that, while being constructed, passes itself to ListViewHelper.adaptView and then sets
 * its divider height to ScreenScaler.scale of the current height.
 */
package com.lanbezo.lc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AutoListView extends ListView {

	public AutoListView(Context context) {
		// Both shorter constructors chain to the three-argument one, so every path scales once.
		this(context, null);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ListViewHelper.adaptView(this);
		setDividerHeight(ScreenScaler.scale(getDividerHeight()));
	}

}
