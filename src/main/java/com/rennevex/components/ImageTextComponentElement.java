/*
 * Builds an image-and-text block from component attributes. When the raw "text" attribute is a
 * JSON array, each entry becomes its own styled TextView; otherwise a single TextView is prepared
 * by ViewUtils.handleTextView. The image and the text container are then placed relative to each
 * other according to image_position, and each line's padding goes on the side facing the image. A
 * click listener is attached only when click_action is set, and the image is loaded
 * asynchronously.
 */
package com.rennevex.components;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageTextComponentElement extends ClickableComponentElement {

	private static final Logger log = Logger.getLogger(ImageTextComponentElement.class);

	public ImageTextComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
	}

	@Override
	public View getView(ViewGroup root) {

		LinearLayout v = inflateDefaultLayout();

		RelativeLayout relativeLayout = ViewUtils.viewById(v, R.id.relativeLayout);
		LinearLayout textContainer = ViewUtils.viewById(relativeLayout, R.id.texts);
		clickActionAttr = getComponentAttribute("click_action");

		String gravityValue = getComponentAttribute("gravity");

		if (!TextUtils.isEmpty(gravityValue)) {
			int gravity = ViewUtils.fromComponentGravityToViewGravity(gravityValue);
			v.setGravity(gravity);
		}

		// Reads the raw attributes JSON rather than using getComponentAttribute, so that an array
		// value can be detected as an array.
		JSONArray linesArray = component.getJson().optJSONObject("attributes").optJSONArray("text");

		String imagePosition = getComponentAttribute("image_position", "left");

		if (linesArray == null) {
			TextView textView = new TextView(context);
			ViewUtils.handleTextView(textView, this);
			textContainer.addView(textView);
		} else {
			final int numberOfLines = linesArray.length();
			for (int i = 0; i < numberOfLines; i++) {
				TextView text = new TextView(context);
				textContainer.addView(text);
				JSONObject line = linesArray.optJSONObject(i);

				double textSize = line.optDouble("text_size");

				// padding_left wins; internal_padding is used only when padding_left converts to 0
				// px, as it does when the key is absent and optInt returns 0.
				int padding = getViewUtils().dpToPx(line.optInt("padding_left"));

				if (padding == 0) {
					padding = getViewUtils().dpToPx(line.optInt("internal_padding"));
				}

				String textColor = parseAttributeValue(line.optString("text_color"));
				String value = parseAttributeValue(line.optString("value"));

				// Guards against parseAttributeValue returning null, so the TextView gets an empty
				// string instead.
				if (value == null) {
					value = "";
				}

				String backgroundStr = parseAttributeValue(line.optString("background"));
				int background = ViewUtils.parseColor(backgroundStr);

				text.setTextSize(ViewUtils.fromComponentTextSizeToSP(text.getContext(), textSize));
				text.setTextColor(ViewUtils.parseColor(textColor));

				boolean html = line.optBoolean("from_html", false);

				if (html) {
					text.setText(Html.fromHtml(value));
				} else {
					text.setText(value);
				}

				text.setBackgroundColor(background);

				// Padding goes on the side facing the image: a "left" image gives start padding, a
				// "bottom" image gives bottom padding, and so on. Other values add no padding.
				switch (imagePosition) {
					case "bottom":
						text.setPaddingRelative(0, 0, 0, padding);
						break;
					case "top":
						text.setPaddingRelative(0, padding, 0, 0);
						break;
					case "left":
						text.setPaddingRelative(padding, 0, 0, 0);
						break;
					case "right":
						text.setPaddingRelative(0, 0, padding, 0);
						break;
				}

			}
		}

		String imageValue = getComponentAttribute("image");
		String imageUrl = parseAttributeValue(imageValue);

		ImageView image = ViewUtils.viewById(relativeLayout, R.id.image);

		RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The default is WRAP_CONTENT (-2), which fails the positive check below, so only an
		// explicit positive pixel width is applied, and only for "right".
		int textWidth = ((Number) getComponentAttribute("text_width", ViewGroup.LayoutParams.WRAP_CONTENT)).intValue();

		// For "left" and "top" the text container is anchored to the image; for "right" and
		// "bottom" the image is anchored to the container. An unknown position leaves both without
		// rules.
		switch (imagePosition) {
			case "right":
				imageLp.addRule(RelativeLayout.RIGHT_OF, textContainer.getId());
				imageLp.addRule(RelativeLayout.CENTER_VERTICAL);
				textLp.addRule(RelativeLayout.CENTER_VERTICAL);
				if (textWidth > 0) {
					textLp.width = textWidth;
				}
				break;
			case "left":
				textLp.addRule(RelativeLayout.RIGHT_OF, image.getId());
				imageLp.addRule(RelativeLayout.CENTER_VERTICAL);
				textLp.addRule(RelativeLayout.CENTER_VERTICAL);
				break;
			case "top":
				textLp.addRule(RelativeLayout.BELOW, image.getId());
				imageLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			case "bottom":
				imageLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				imageLp.addRule(RelativeLayout.BELOW, textContainer.getId());
				break;
		}

		image.setLayoutParams(imageLp);
		textContainer.setLayoutParams(textLp);

		if (clickActionAttr != null) {
			relativeLayout.setOnClickListener(this);
		}

		ImageFetcher.getAsyncImageView(context, imageUrl, image);

		return v;
	}
}
