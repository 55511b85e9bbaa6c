package com.rennevex.widgets;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller that ignores the duration a ViewPager asks for and always uses the fixed one.
 */
public class FixedSpeedScroller extends Scroller {

	/**
	 * Stays 0 until setFixedDuration is called.
	 */
	private int fixedDuration;

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	public void setFixedDuration(int millis) {
		this.fixedDuration = millis;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The duration the caller asks for is dropped; every scroll takes fixedDuration.
		super.startScroll(startX, startY, dx, dy, fixedDuration);
	}
}
