package com.rennevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * This is a WebView that handle single touch event correctly. When scrolling
 * enabled, WebView will turn off touch event from its parent so that its parent
 * (e.g. ScrollView) can not handle touch events. This implementation enables
 * WebView to be scrollable while its parents can still get single touch event
 * from it.
 * 
 * 
 */
public class WebViewImpl extends WebView {

	private boolean scrollEnabled = true;

	public WebViewImpl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		fixTouch();
	}

	public WebViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
		fixTouch();
	}

	public WebViewImpl(Context context) {
		super(context);
		fixTouch();
	}

	/**
	 * set scroll enabled.
	 * 
	 * @param val
	 */
	public void setScrollEnabled(boolean val) {
		this.scrollEnabled = val;
	}

	/**
	 * get scroll enabled.
	 * 
	 * @return
	 */
	public boolean getScrollEnabled() {
		return (this.scrollEnabled);
	}

	/**
	 * fix touch event
	 */
	private void fixTouch() {
		this.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// With scrolling off, the view handles the event itself and parents may still
				// intercept it.
				if (!WebViewImpl.this.scrollEnabled) {
					return v.onTouchEvent(event);
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Holds parent interception off for the whole gesture, so an enclosing
					// ScrollView cannot steal the WebView's scroll.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					// Hands interception back on release. ACTION_CANCEL does not restore it.
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}

				v.onTouchEvent(event);
				// The event is always reported as consumed, after being forwarded to the view's
				// own onTouchEvent.
				return true;
			}
		});

	}

}
