/*
 * Clickable component base whose subclasses must expose their root view through getRootView; its
 * constructor only passes its arguments on.
 */
package com.rennevex.components;

import android.view.View;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.util.Pipeline;

public abstract class StyleComponentElement extends ClickableComponentElement {

	public StyleComponentElement(BaseActivity context,
			ComponentModel component, Pipeline pipeline ) {
		super(context, component, pipeline);
	}

	public abstract View getRootView();

}
