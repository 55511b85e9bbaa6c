/*
 * Shows one image from the "value" attribute, with an optional pressed-state image, rounded
 * corners, a grayscale filter and click handling. When caching is allowed, image attributes are
 * parsed once in the constructor; otherwise they are parsed on each getView. getPreloadImages
 * returns a url only when constructor parsing ran and prefetch is true (the default when parsed).
 * Otherwise imagePrefetch is still false and the result is null.
 */
package com.rennevex.components;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Transformation;
import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.Pipeline;
import com.rennevex.util.RoundedTransformation;
import com.rennevex.util.ViewUtils;

import java.util.Collections;
import java.util.List;

public class ImageComponentElement extends ClickableComponentElement {

	private String imageUrl;

	private boolean imagePrefetch;
	/**
	 * These defaults stay in use when image_height or image_width is absent.
	 */
	private int imageHeight = FrameLayout.LayoutParams.MATCH_PARENT;
	private int imageWidth = FrameLayout.LayoutParams.WRAP_CONTENT;

	public ImageComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
		if (getCacheAllowed()) {
			parseImageAttributes();
		}
	}

	@Override
	public List<String> getPreloadImages() {
		return imagePrefetch ? Collections.singletonList(imageUrl) : null;
	}

	@Override
	public View getView(ViewGroup root) {
		View v = inflateDefaultLayout();
		ImageView image = ViewUtils.viewById(v, R.id.image);
		
		if (!getCacheAllowed()) {
			parseImageAttributes();
		}
		
		boolean adjustViewBounds = getBooleanComponentAttribute("adjust_view_bounds", true);
		image.setAdjustViewBounds(adjustViewBounds);

		String scaleType = getComponentAttribute("scale_type");
		if (!TextUtils.isEmpty(scaleType) && scaleType.equals("center_crop")) {
			// center_crop forces full width over any image_width. Because it changes the field,
			// later getView calls keep that width.
			imageWidth = FrameLayout.LayoutParams.MATCH_PARENT;
		}
		ViewUtils.setImageScaleType(scaleType, image);
		
		int gravity = ViewUtils.fromComponentGravityToViewGravity((String) getComponentAttribute("gravity"));
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imageWidth, imageHeight, gravity);

		image.setLayoutParams(layoutParams);
		
		int cornerRadius = getIntComponentAttribute("border_radius", 0);
		Transformation transformation = null;
		// A border_radius of 0 applies no transformation.
		if (cornerRadius != 0) {
			transformation = new RoundedTransformation(cornerRadius, 0);
		}

		String pressed = getComponentAttribute("pressed");
		// Without a pressed image, one url is loaded with the rounded transformation. With one, a
		// two-state list is loaded without it, and the image itself takes clicks.
		if (TextUtils.isEmpty(pressed)) {
			
			ImageFetcher.getAsyncImageView(context, imageUrl, image, transformation);
		} else {
			
			image.setClickable(true);
			int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, StateSet.WILD_CARD };
			String[] images = new String[] { pressed, imageUrl };
			
			ImageFetcher.getAsyncImageView(context, states, images, image);
			image.setOnClickListener(this);
		}

		//check if we need to draw in gray scale
		boolean grayScale = getBooleanComponentAttribute("gray_scale", false);

		if (grayScale) {
			ColorMatrix matrix = new ColorMatrix();
			// Saturation 0 turns the image to grayscale.
			matrix.setSaturation(0);

			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			image.setColorFilter(filter);
		}

		String action = getComponentAttribute("click_action");
		// click_action makes the outer view clickable, separately from the pressed-image click on
		// the inner image.
		if (action != null) {
			v.setOnClickListener(this);
		}

		return v;
	}

	private void parseImageAttributes() {
		String value = getComponentAttribute("value");
		imageUrl = parseAttributeValue(value);

		if (getParsedAttributes().containsKey("image_height")) {
			imageHeight = getViewUtils().dpToPx(getIntComponentAttribute("image_height"));
		}

		if (getParsedAttributes().containsKey("image_width")) {
			imageWidth = getViewUtils().dpToPx(getIntComponentAttribute("image_width"));
		}

		// prefetch defaults to true when the attribute is absent.
		imagePrefetch = getParsedAttributes().getAndCast("prefetch", true);
	}

	@Override
	protected String[] getTranslateAttributes() {
		return new String[] { "pressed" };
	}

}
