/*
 * Creates a horizontal LinearLayout, attaches it to the given root, and applies weight, margins,
 * background colors and, from API 17, a layout direction. getRootView returns that same layout,
 * which stays null until getView has run.
 */
package com.rennevex.components;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

/**
 * Style component that lays out its content in a horizontal LinearLayout
 */
public class HorizontalStyleComponentElement extends StyleComponentElement {

	private static final Logger log = Logger.getLogger(HorizontalStyleComponentElement.class);
	
	private LinearLayout horizontal = null;
	public HorizontalStyleComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
	}

	@Override
	public View getRootView() {
		return horizontal;
	}

	@Override
	protected View getView(ViewGroup root) {
		horizontal = inflateDefaultLayout();
		root.addView(horizontal);
		Number weight = getComponentAttribute("weight");
		if (weight != null) {
			// With a weight, the width is 0 so the parent LinearLayout shares out the width by
			// weight. Without one, the inflated layout params stay.
			horizontal.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight.floatValue()));
		}
		ViewUtils viewUtils = new ViewUtils(context);
		viewUtils.setMarginFromAttributes(getParsedAttributes(), horizontal);
		ViewUtils.setViewBackgroundColors(getParsedAttributes(), horizontal);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			String strDirection = component.getAttribute("direction", "");
			// Values prefixed "in:" or "out:" are resolved through Utils.parseAttributeValue. An
			// empty result falls back to the view model's direction.
			if (strDirection.startsWith("in:") || strDirection.startsWith("out:")) {
				strDirection = Utils.parseAttributeValue(context.getApplicationContext(), strDirection, pipeline);
			}
			int direction;
			if (TextUtils.isEmpty(strDirection)) {
				direction = ViewUtils.getLayoutDirection(context.getApplicationContext(), pipeline, component.getViewModel());
			} else {
				direction = ViewUtils.getIntLayoutDirection(strDirection);
			}
			// A negative direction leaves the layout's own direction unchanged.
			if (direction >= 0) {
				horizontal.setLayoutDirection(direction);
			}
		}
		return horizontal;
	}

	
}
