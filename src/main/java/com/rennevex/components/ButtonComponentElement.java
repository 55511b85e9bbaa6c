/*
 * Shows a button whose label, text size, style, colors and gravity come from the parsed component
 * attributes; clicks are wired only when a click action is set, and the button stays disabled
 * until the next component change broadcast.
 */
package com.rennevex.components;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

public class ButtonComponentElement extends ClickableComponentElement {

	private Button button;
	
	public ButtonComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
	}

	@Override
	public View getView(ViewGroup root) {
		View v = inflateDefaultLayout();
		button = ViewUtils.viewById(v, R.id.button);
		// Setting button text
		String value = getComponentAttribute("value");
		button.setText(value);
		// Setting text size
		Number textSize = getComponentAttribute("text_size");
		// Without a text_size attribute the size from the inflated layout is kept.
		if (textSize!=null) {
			button.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, textSize));
		}
		// Setting text style
		String textStyle = getComponentAttribute("text_style");
		ViewUtils.applyTextViewStyle(button, textStyle);
		// Setting colors
		ViewUtils.setViewColors(getParsedAttributes(), button);
		
		// The click action is parsed against the pipeline first, so one that resolves to an empty
		// string also leaves the button unclickable.
		if (TextUtils.isEmpty(parseAttributeValue(clickActionAttr))) {
			button.setClickable(false);
		} else {
			button.setOnClickListener(this);
		}
		
		button.setGravity(ViewUtils.fromComponentGravityToViewGravity(
				getStringComponentAttribute("gravity")));
		// disabled until the next component change
		button.setEnabled(false);
		return v;
	}
	
	@Override
	protected void onComponentChanged() {
		super.onComponentChanged();
		// The super call still recalculates attributes first when caching is off.
		button.setEnabled(true);
	}

}
