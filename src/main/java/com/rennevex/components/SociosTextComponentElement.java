/*
 * Shows a line of text, a count with an image drawn to its right, and a separate image of
 * configurable size. The constructor reads "value", the "socios" sub-object's value and image, the
 * "image" URL and its dimensions. getView places them in the inflated layout and loads both images
 * asynchronously. The "image" attribute is translated before use.
 */
package com.rennevex.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.model.StringObjectMap;
import com.rennevex.sdk.R;
import com.rennevex.util.DrawablePosition;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

public class SociosTextComponentElement extends BaseComponentElement {

	private String image;
	private String text;
	private Number imageHeight;
	private Number imageWidth;
	private String imageBucket;
	private String numSocios;

	public SociosTextComponentElement(BaseActivity context,
			final ComponentModel component, Pipeline pipeline ) {
		super( context, component, pipeline);
		StringObjectMap parsedAttributes = getParsedAttributes();
		// Missing "value" shows as empty text.
		this.text = parsedAttributes.getString( "value", "" );
		StringObjectMap sociosObject = parsedAttributes.getSubObject("socios");
		String sociosValue = sociosObject.getString("value");
		String sociosImage = sociosObject.getString("image");
		// Both socios fields pass through parseAttributeValue before display, so they may hold
		// expressions resolved at construction.
		numSocios = parseAttributeValue( sociosValue );
		image = parseAttributeValue( sociosImage );
		imageBucket = (String) getComponentAttribute( "image" );
		imageHeight = getIntComponentAttribute( "image_height" );
		imageWidth = getIntComponentAttribute( "image_width" );
	}

	@Override
	protected String[] getTranslateAttributes() {
		return new String[] { "image" };
	}

	public View getView(ViewGroup viewGroup) {
		View root = inflateDefaultLayout();
		
		TextView textView = (TextView) ViewUtils.viewById( root, R.id.text );
		ViewUtils.handleTextView( textView, this );
		TextView sociosView = (TextView) ViewUtils.viewById( root, R.id.socios );
		ViewUtils.handleTextView( sociosView, this );
		
		textView.setText(text);
		// Fetched asynchronously and attached as the right-hand compound drawable of the count's
		// text view.
		ImageFetcher.getAsyncTextViewDrawable(context, image, sociosView, DrawablePosition.RIGHT);
		sociosView.setText(numSocios);

		ImageView imgBucket = (ImageView) ViewUtils.viewById( root, R.id.image );
        // Height and width are dp values converted to pixels; the -1 is passed through as the
        // third layout parameter.
        int height = getViewUtils().dpToPx(imageHeight);
		LinearLayout.LayoutParams lp = ViewUtils.getLinearLayoutParams(getViewUtils().dpToPx(imageWidth), height, -1);
		imgBucket.setLayoutParams( lp );
		ImageFetcher.getAsyncImageView(context, imageBucket, imgBucket);
		
		return root;
	}
}
