/*
 * A LinearLayout subclass that only forwards the three standard view constructors and adds no
 * behavior of its own.
 */
package com.rennevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LTRLinearLayout extends LinearLayout {

	public LTRLinearLayout(Context context) {
		super(context);
	}

	public LTRLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LTRLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


}
