/*
 * Inflates the default layout and shows the component's type name in it. It adds no data, bindings
 * or listeners, so it marks where a component is placed.
 */
package com.rennevex.components;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

public class StubComponentElement extends BaseComponentElement {

	public StubComponentElement(BaseActivity context,
			ComponentModel component, Pipeline pipeline ) {
		super(context, component, pipeline);
	}

	public View getView(ViewGroup root) {
		View v = inflateDefaultLayout();
		TextView tv = (TextView) ViewUtils.viewById(v, R.id.componentName);
		String name = component.getComponent();
		// TextUtils.isEmpty covers both null and "", and either one leaves the layout's own text
		// in place.
		if  (!TextUtils.isEmpty( name )) {
			tv.setText(name);
		}
		return v;
	}

	@Override
	protected boolean overrideDefaults() {
		return true;
	}

}
