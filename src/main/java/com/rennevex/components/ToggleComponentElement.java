/*
 * Builds a toggle row for one component: a ToggleButton beside either a text label or an image.
 * Its boolean state is stored in the pipeline under bindingOut and shows or hides two sets of
 * other components. The constructor reads the attributes once, and getView inflates the layout,
 * restores the state and attaches the listeners. Each checked change then flows through
 * ToggleCheckedChangeListener into updateCheckedState. In single mode, checking a toggle fires a
 * "toggle_change" event with its family list, and family members that receive it uncheck
 * themselves, which makes a radio group; getView must run first because both paths use tb.
 */
package com.rennevex.components;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class ToggleComponentElement extends BaseComponentElement {
	private static final Logger log = Logger.getLogger(ToggleComponentElement.class);
	private static final String IMAGE_PREFIX = "image:";

	/**
	 * These are component names passed to changeVisibility with the current state; componentsFalse
	 * receives the negated state.
	 */
	private Set<String> componentsTrue;
	private Set<String> componentsFalse;

	private boolean defState = false;
	private boolean single = true;
	private ToggleButton tb;
	/**
	 * Names of the other toggles in the same group, sent with "toggle_change" so that receivers
	 * can check whether they belong to it.
	 */
	private ArrayList<String> toggleFamily = new ArrayList<String>();
	private ToggleCheckedChangeListener toggleCheckedChangeListener;

	private final String toggleSide;
	private String bindingOut;
	private String imageOn;
	private String imageOff;

	private final int imageWidth;
	private final int imageHeight;

	public ToggleComponentElement(final BaseActivity context, final ComponentModel component, final Pipeline pipeline) {
		super(context, component, pipeline);
		final JSONArray rawToggleComponentTrue = (JSONArray) getComponentAttribute("toggle_components_true");
		final JSONArray rawToggleComponentFalse = (JSONArray) getComponentAttribute("toggle_components_false");
		componentsTrue = JsonUtils.arrayToStringSet(rawToggleComponentTrue);
		componentsFalse = JsonUtils.arrayToStringSet(rawToggleComponentFalse);
		final JSONArray rawToggleFamily = (JSONArray) getComponentAttribute("toggle_family");
		toggleFamily = JsonUtils.arrayToStringList(rawToggleFamily);
		// The own name is dropped so that the event this toggle sends never matches itself in
		// onComponentEvent and unchecks the sender.
		toggleFamily.remove(component.getName());
		defState = getComponentAttribute("default", false);

		// A missing or unrecognised type counts as single; only the exact string "multiple" turns
		// single mode off.
		single = !"multiple".equals(getStringComponentAttribute("type"));
		toggleSide = getComponentAttribute("toggle_side", "left");
		if (single) {
			imageOn = (String) getComponentAttribute("image_on_single");
			imageOff = (String) getComponentAttribute("image_off_single");
		} else {
			imageOn = (String) getComponentAttribute("image_on");
			imageOff = (String) getComponentAttribute("image_off");
		}
		// The default of 0 yields sizes that getView ignores, because it applies the size only
		// when both values are above zero.
		final int imageWidthValue = getIntComponentAttribute("image_width", 0);
		final int imageHeightValue = getIntComponentAttribute("image_height", 0);
		imageWidth = ViewUtils.getImageToDPMultiplier(context, imageWidthValue);
		imageHeight = ViewUtils.getImageToDPMultiplier(context, imageHeightValue);
		bindingOut = getBindingOut();
		// Without an explicit binding, the state is published under the component name.
		if (TextUtils.isEmpty(bindingOut)) {
			bindingOut = component.getName();
		}
		toggleCheckedChangeListener = new ToggleCheckedChangeListener();
	}

	@Override
	public List<String> getPreloadImages() {
		return Arrays.asList(imageOn, imageOff);
	}

	@Override
	protected View getView(final ViewGroup viewGroup) {
		final int direction = ViewUtils.getLayoutDirection(context, pipeline, component.getViewModel());
		View root = ViewUtils.inflate(getLayoutInflater(), R.layout.layout_component_toggle_right);
		// A left-to-right direction picks the left layout; any other value keeps the right one.
		if (direction == View.LAYOUT_DIRECTION_LTR) {
			root = ViewUtils.inflate(getLayoutInflater(), R.layout.layout_component_toggle_left);
		}

		final TextView tv = (TextView) ViewUtils.viewById(root, R.id.text);
		final ImageView image = (ImageView) ViewUtils.viewById(root, R.id.image);
		tb = (ToggleButton) ViewUtils.viewById(root, R.id.toggle);

		getViewUtils().setPaddingFromAttributes(getParsedAttributes(), root);
		ViewUtils.setViewBackgroundColors(getParsedAttributes(), root);

		// A value already in the pipeline overrides the "default" attribute, so a rebuilt view
		// keeps its last state. Writing it back ensures that the out exists before any click.
		final Boolean value = (Boolean) pipeline.getOut(bindingOut);
		if (value != null) {
			defState = value;
		}
		pipeline.addOut(bindingOut, defState);

		// Set text
		String displayText = getStringComponentAttribute("value");
		if (displayText == null) {
			displayText = "";
		}
		// For example, "image:logo" strips the prefix to "logo" before parseAttributeValue
		// resolves it; an empty result hides the image.
		if (displayText.startsWith(IMAGE_PREFIX)) {
			final String imageString = displayText.substring(IMAGE_PREFIX.length());
			final String imageUrl = parseAttributeValue(imageString);
			if (TextUtils.isEmpty(imageUrl)) {
				image.setVisibility(View.GONE);
			} else {
				if (imageWidth > 0 && imageHeight > 0) {
					final ViewGroup.LayoutParams imageLayoutParams = image.getLayoutParams();
					imageLayoutParams.width = imageWidth;
					imageLayoutParams.height = imageHeight;
					image.setLayoutParams(imageLayoutParams);
				}
				final String scaleType = (String) getComponentAttribute("scale_type");
				ViewUtils.setImageScaleType(scaleType, image);
				image.setVisibility(View.VISIBLE);
				ImageFetcher.getAsyncImageView(context, imageUrl, image);
			}
			tv.setVisibility(View.GONE);
		} else {
			// Show text and hide image.
			image.setVisibility(View.GONE);
			ViewUtils.handleTextView(tv, this);

			final boolean fromHtml = getBooleanComponentAttribute("from_html", false);
			ViewUtils.setTextViewText(tv, fromHtml, displayText);
		}

		final String gravity = getStringComponentAttribute("gravity");
		if (!TextUtils.isEmpty(gravity)) {
			final LinearLayout linearLayout = (LinearLayout) ViewUtils.viewById(root, R.id.linear_layout);
			final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
			layoutParams.gravity = ViewUtils.fromComponentGravityToViewGravity(gravity);
			linearLayout.setLayoutParams(layoutParams);
		}

		final int internalPadding = getViewUtils().dpToPx(getIntComponentAttribute("internal_padding", 0));
		// Under RTL the gap goes at the end of the text, and otherwise at the start.
		if (direction == View.LAYOUT_DIRECTION_RTL) {
			tv.setPaddingRelative(0, 0, internalPadding, 0);
		} else {
			tv.setPaddingRelative(internalPadding, 0, 0, 0);
		}

		// The state is set before the listener is attached, so restoring it does not fire
		// updateCheckedState or an event.
		tb.setChecked(defState);
		tb.setOnCheckedChangeListener(toggleCheckedChangeListener);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A tap anywhere on the row flips the button, which then passes through the same
				// listener as a direct tap.
				tb.setChecked(!tb.isChecked());
			}
		});
		ImageFetcher.getAsyncButton(context, imageOff, imageOn, tb);
		final ViewElement viewElement = getViewElement();
		// Deferred calls are used here because the other components may not exist yet while the
		// view is being built.
		viewElement.changeVisibilityDeferred(defState, componentsTrue);
		viewElement.changeVisibilityDeferred(!defState, componentsFalse);
		return root;
	}

	private void updateCheckedState(final boolean isChecked) {
		// Each change publishes the state, updates both visibility sets and then notifies
		// listeners through fireComponentChanged.
		pipeline.addOut(bindingOut, isChecked);
		final ViewElement viewElement = getViewElement();
		viewElement.changeVisibility(isChecked, componentsTrue);
		viewElement.changeVisibility(!isChecked, componentsFalse);
		fireComponentChanged();
	}

	@Override
	protected String[] getTranslateAttributes() {
		return new String[] { "image_on", "image_off", "image_on_single", "image_off_single", "value" };
	}

	@Override
	protected void onComponentEvent(final String componentName, final String event, final Bundle data) {
		if ("toggle_change".equals(event)) {
			final ArrayList<String> family = data.getStringArrayList("toggle_family");
			if (family != null && family.contains(getComponent().getName())) {
				// The listener is detached because its single-mode guard would otherwise force the
				// button back to checked. The state is then updated directly and the listener is
				// reattached.
				tb.setOnCheckedChangeListener(null);
				tb.setChecked(false);
				updateCheckedState(false);
				tb.setOnCheckedChangeListener(toggleCheckedChangeListener);
			}
		}
	}

	private class ToggleCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			// Single mode forbids unchecking. setChecked(true) re-enters this method with
			// isChecked true, which takes the else branch, republishes the state and fires
			// "toggle_change" again, so tapping a checked single toggle still resets its family.
			if (single && !tb.isChecked()) {
				tb.setChecked(true);
			} else {
				updateCheckedState(isChecked);
				if (single && isChecked) {
					final Bundle b = new Bundle();
					b.putStringArrayList("toggle_family", toggleFamily);
					fireComponentEvent(component, "toggle_change", b);
				}
			}
		}
	}
}
