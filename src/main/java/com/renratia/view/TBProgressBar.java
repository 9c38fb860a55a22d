package com.renratia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar from 0 to 100, for layouts.
 */
public class TBProgressBar extends ProgressBar {

	public TBProgressBar(Context context, AttributeSet attrs) {
		// The horizontal style gives a determinate bar. setMax runs after super, so it overrides
		// any android:max from the layout.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
	}
}
