package com.rennevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * GridView that can scroll inside a ScrollView: as in WebViewImpl, the parent is kept from
 * intercepting touches during a gesture. fixTouch(false) makes it a plain GridView. As in
 * ListViewInScrollView, all its rows show when the ScrollView gives it no height limit.
 */
public class GridViewInScrollView extends GridView {

	public GridViewInScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The touch fix is on from construction; fixTouch(false) turns it off.
		fixTouch(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// A MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the
			// largest size it can carry. AT_MOST with that size lets the grid grow to all its
			// rows.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void fixTouch(boolean enabled) {
		if (!enabled) {
			// With no listener the parent ScrollView intercepts touches again as usual.
			setOnTouchListener(null);
			return;
		}

		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// From the first touch on, the ScrollView stops taking the gesture, so the
					// grid gets the moves.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					// Interception is allowed again only on ACTION_UP.
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				// not consumed: the grid handles the event itself
				return false;
			}
		});
	}
}
