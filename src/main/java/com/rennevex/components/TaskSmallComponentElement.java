/*
 * Builds a clickable task card from component attributes. The card has a type image, a title, a
 * description and a count, each with its own text-size scale, plus an optional preview image. The
 * layout variant follows "image_position", default "left", and a tap on the card goes to this
 * element, which the code registers as the click listener.
 */
package com.rennevex.components;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

import org.json.JSONObject;

public class TaskSmallComponentElement extends ClickableComponentElement {

	public TaskSmallComponentElement(BaseActivity context,
			ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
	}

	public View getView(ViewGroup root) {
		ViewGroup view = (ViewGroup) inflateDefaultLayout();
		ImageView image = (ImageView) ViewUtils.viewById( view, R.id.imageTaskType);
		TextView title = (TextView) ViewUtils.viewById( view, R.id.textTitle);
		TextView description = (TextView) ViewUtils.viewById( view, R.id.textDescription);
		TextView socios = (TextView) ViewUtils.viewById( view, R.id.textSocios);
		ImageView previewImage = (ImageView) ViewUtils.viewById( view, R.id.previewImage);

		// "image" must be a JSON object; only its "regular" URL is used, resolved through
		// parseAttributeValue and loaded as the background.
		JSONObject obj = (JSONObject) getComponentAttribute("image");
		String regularUrl = parseAttributeValue( obj.optString( "regular"));
		ImageFetcher.getAsyncBackground(context, regularUrl, image );
		// Sizes are dp values converted to pixels before use.
		int imageHeight = getViewUtils().dpToPx(getIntComponentAttribute("image_height"));
        int imageWidth = getViewUtils().dpToPx(getIntComponentAttribute("image_width"));
        LinearLayout.LayoutParams lp = ViewUtils.getLinearLayoutParams(imageWidth, imageHeight, -1);
		image.setLayoutParams( lp );

		title.setText( getStringComponentAttribute("text"));
		// Text sizes are scale factors converted to sp: 1.0 by default for the title and
		// description, 0.8 for the count.
		Number headerTextSize = getComponentAttribute("header_text_size", 1.0f);
		title.setTextSize( ViewUtils.fromComponentTextSizeToSP( context, headerTextSize ));

		description.setText( getStringComponentAttribute("description"));
		Number descriptionTextSize = getComponentAttribute("text_size", 1.0f);
		description.setTextSize( ViewUtils.fromComponentTextSizeToSP( context, descriptionTextSize )); 

		Integer sociosValue = getIntComponentAttribute("socios");
		// Concatenation turns the Integer into text, so a null value would show as the word null.
		socios.setText( sociosValue + "" );
		Number sociosTextSize = getComponentAttribute( "socios_text_size", 0.8f );
		socios.setTextSize( ViewUtils.fromComponentTextSizeToSP( context, sociosTextSize ));

		String previewImageUrl = (String) getComponentAttribute( "preview_image" );
		// A null or empty URL hides the preview with GONE, so it takes no space.
		if ( TextUtils.isEmpty(previewImageUrl)) {
			previewImage.setVisibility( View.GONE );
		} else {
			previewImage.setVisibility( View.VISIBLE );
			// The preview's existing params are edited in place, which only works if it sits in a
			// LinearLayout; setLayoutParams below applies the edits.
			LinearLayout.LayoutParams previewLayoutParams = (LinearLayout.LayoutParams) previewImage.getLayoutParams();
			// Height, width and gravity are changed only when their attribute is present,
			// otherwise the layout's values stay.
			if ( getParsedAttributes().containsKey( "preview_image_height" )) {
                previewLayoutParams.height = getViewUtils().dpToPx(getIntComponentAttribute( "preview_image_height" ));
			}
			if ( getParsedAttributes().containsKey( "preview_image_width" )) {
                previewLayoutParams.width = getViewUtils().dpToPx(getIntComponentAttribute( "preview_image_width" ));
			}
			if ( getParsedAttributes().containsKey( "preview_image_gravity" )) {
				String previewImageGravityValue = (String) getComponentAttribute( "preview_image_gravity" );
				previewLayoutParams.gravity = ViewUtils.fromComponentGravityToViewGravity( previewImageGravityValue );
			}
			ViewUtils viewUtils = getViewUtils();
            // All four margins are always set, in the order left, top, right, bottom.
            int imageMarginLeft = viewUtils.dpToPx(getIntComponentAttribute("preview_image_margin_left"));
            int imageMarginRight = viewUtils.dpToPx(getIntComponentAttribute("preview_image_margin_right"));
            int imageMarginTop = viewUtils.dpToPx(getIntComponentAttribute("preview_image_margin_top"));
            int imageMarginBottom = viewUtils.dpToPx(getIntComponentAttribute("preview_image_margin_bottom"));
			previewLayoutParams.setMargins(imageMarginLeft, imageMarginTop, imageMarginRight, imageMarginBottom);

			previewImage.setLayoutParams( previewLayoutParams );
			String previewImageScaleType = (String) getComponentAttribute( "preview_image_scale_type" );
			ViewUtils.setImageScaleType(previewImageScaleType, previewImage);
			ImageFetcher.getAsyncImageView(context, previewImageUrl, previewImage);
		}

		view.setClickable(true);
		// Passing this requires the class to be a View.OnClickListener, so taps on the whole card
		// reach it.
		view.setOnClickListener( this );

		return view;
	}

	@Override
	protected String getLayoutVariant() {
		// Picks the layout variant, "left" when "image_position" is not set.
		return getComponentAttribute( "image_position", "left" );
	}

}
