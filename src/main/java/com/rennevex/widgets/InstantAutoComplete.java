package com.rennevex.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that shows its suggestions as soon as it gets focus, when its text already
 * reaches the threshold.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Suggestions appear only when the text already reaches the threshold, as they would while
		// typing.
		if (focused && enoughToFilter()) {
			// 0 is the key code argument: no key press started this filtering.
			performFiltering(getText(), 0);
		}
	}
}
