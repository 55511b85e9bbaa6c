/*
 * Builds a menu entry with up to two images, a main text, an optional sub text and two optional
 * side texts, each driven by component attributes. The constructor reads the image settings once.
 * getView inflates the default layout, hides whatever has no value, mirrors the image position for
 * right-to-left layouts and makes the whole entry clickable through this element. The image
 * position also serves as the layout variant, and getView can change it, so a variant read after
 * an RTL getView call is the mirrored one. Only the first image is offered for preloading.
 */
package com.rennevex.components;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.model.StringObjectMap;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

import java.util.Collections;
import java.util.List;

public class MenuOptionComponentElement extends ClickableComponentElement {

    private static final Logger log = Logger.getLogger(MenuOptionComponentElement.class);

    /**
     * The constructor overwrites this default with the image_position attribute.
     */
    private String imagePosition = "left";
    /**
     * Images wrap their content unless image_height or image_width is given, in which case the dp
     * value is converted to pixels in the constructor.
     */
    private int imageHeight = FrameLayout.LayoutParams.WRAP_CONTENT;
    private int imageWidth = FrameLayout.LayoutParams.WRAP_CONTENT;
    private String imageUrl1;
    private String imageUrl2;
    private boolean imagePrefetch;

    public MenuOptionComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);
        this.imagePosition = getStringComponentAttribute("image_position");
        this.imageUrl1 = (String)getComponentAttribute("image");
        this.imageUrl2 = (String)getComponentAttribute("image2");
        // Prefetch defaults to true, and getPreloadImages uses it to decide whether to offer the
        // first image.
        this.imagePrefetch = getParsedAttributes().getAndCast("prefetch", true);
        if (getParsedAttributes().containsKey("image_height")) {
            this.imageHeight = getViewUtils().dpToPx(getIntComponentAttribute("image_height"));
        }
        if (getParsedAttributes().containsKey("image_width")) {
            this.imageWidth = getViewUtils().dpToPx(getIntComponentAttribute("image_width"));
        }
    }

    @Override protected String[] getTranslateAttributes() {
        return new String[] { "image", "image2", "sub_text", "sub_text_size", "side_text", "side_text_size",
                "fixed_right_space", "side_text2_width"};
    }

    @Override
    public List<String> getPreloadImages() {
        // Only image is listed, never image2; with prefetch off the result is null rather than an
        // empty list.
        return imagePrefetch ? Collections.singletonList(imageUrl1) : null;
    }

    @Override
    public View getView(ViewGroup vg) {
        View root = inflateDefaultLayout();

        ImageView image1 = (ImageView) ViewUtils.viewById(root, R.id.image);
        ImageView image2 = (ImageView) ViewUtils.viewById(root, R.id.image2);

        final TextView sideTextView = (TextView) ViewUtils.viewById(root, R.id.side_text);

        // An image with an empty or missing URL is removed from layout with GONE instead of
        // leaving an empty frame.
        if (!TextUtils.isEmpty(imageUrl1)) {
            image1.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
            ImageFetcher.getAsyncImageView(context, imageUrl1, image1);
        } else {
            image1.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(imageUrl2)) {
            image2.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
            ImageFetcher.getAsyncImageView(context, imageUrl2, image2);
        } else {
            image2.setVisibility(View.GONE);
        }

        TextView text = (TextView)ViewUtils.viewById(root, R.id.text);

        // Right-to-left: align the text to the right and mirror the image position.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)text.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            text.setLayoutParams(params);
            // Any value other than "left", such as right, top or none, becomes "left"; the field
            // itself changes, so the margin choice below and getLayoutVariant see the mirrored
            // value.
            this.imagePosition = "left".equals(imagePosition) ? "right" : "left";
        }

        ViewUtils.handleTextView(text, this);

        TextView subText = (TextView) ViewUtils.viewById(root, R.id.subText);
        View lytContainer = ViewUtils.viewById(root, R.id.lytContainer);

        // The margin goes on the start side for a left image and the end side for a right one; for
        // example, image_text_margin 8 with the image on the right gives end padding of dpToPx(8)
        // and zero elsewhere, and any other position gets no padding.
        int imageMargin = getViewUtils().dpToPx(getIntComponentAttribute("image_text_margin"));

        if ("left".equals(imagePosition)) {
            lytContainer.setPaddingRelative(imageMargin, 0, 0, 0);
        } else if ("right".equals(imagePosition)) {
            lytContainer.setPaddingRelative(0, 0, imageMargin, 0);
        }

        String subTextText = getStringComponentAttribute("sub_text");
        // Text sizes default to 1.0 before conversion to sp.
        Number subTextSize = getComponentAttribute("sub_text_size", 1.0f);

        if (TextUtils.isEmpty(subTextText)) {
            subText.setVisibility(View.GONE);
        } else {
            ViewUtils.handleTextView(subText, this);
            subText.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, subTextSize));
            subText.setText(subTextText);
        }

        Object sideTextObject = getComponentAttribute("side_text");
        // side_text may be any value; toString shows a number 3 as "3", and a missing value
        // becomes empty so the view is hidden.
        String sideText = sideTextObject == null ? "" : sideTextObject.toString();
        Number sideTextSize = getComponentAttribute("side_text_size", 1.0f);

        if (TextUtils.isEmpty(sideText)) {
            sideTextView.setVisibility(View.GONE);
        } else {
            sideTextView.setVisibility(View.VISIBLE);

            Object sideTextColor = getComponentAttribute("side_text_color");
            Object sideTextBackground = getComponentAttribute("side_text_background");

            ViewUtils.setViewColors(sideTextColor, sideTextBackground, null, null, null, sideTextView);

            sideTextView.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, sideTextSize));
            sideTextView.setText(sideText);

            String sideTextGravityValue = (String)getComponentAttribute("side_text_gravity");
            int sideTextGravity = ViewUtils.parseGravity(sideTextGravityValue);

            sideTextView.setGravity(sideTextGravity);

            String sideTextStyle = (String)getComponentAttribute("side_text_style");
            ViewUtils.applyTextViewStyle(sideTextView, sideTextStyle);

            StringObjectMap attributes = getParsedAttributes();
            int paddingLeft   = attributes.getInt("side_text_padding_left", 0);
            int paddingRight  = attributes.getInt("side_text_padding_right", 0);
            int paddingTop    = attributes.getInt("side_text_padding_top", 0);
            int paddingBottom = attributes.getInt("side_text_padding_bottom", 0);

            ViewUtils viewUtils = getViewUtils();

            // setPaddingRelative takes start, top, end and bottom, so the _left value pads the
            // start and _right the end; in RTL the left padding lands on the visual right.
            sideTextView.setPaddingRelative(viewUtils.dpToPx(paddingLeft), viewUtils.dpToPx(paddingTop),
                    viewUtils.dpToPx(paddingRight), viewUtils.dpToPx(paddingBottom));
        }

        TextView sideText2View = (TextView)ViewUtils.viewById(root, R.id.side_text2);
        FrameLayout sideText2Frame = (FrameLayout)ViewUtils.viewById(root, R.id.side_text2_background);

        // Unlike side_text, side_text2 is read as a string and passed through parseAttributeValue.
        String sideText2 = parseAttributeValue(getStringComponentAttribute("side_text2"));
        Number sideText2size = getComponentAttribute("side_text2_size", 1.0f);

        StringObjectMap attributes = getParsedAttributes();

        // The Boolean is null when nothing is set, so only an explicit true sets the minimum
        // width.
        Boolean fixedRightSpace = getParsedAttributes().getBoolean("fixed_right_space");

        if (fixedRightSpace != null && fixedRightSpace) {
            int minWidth = getViewUtils().dpToPx(getIntComponentAttribute("side_text2_width", 0));
            // The minimum width goes on the frame rather than the text, so the space stays
            // reserved even when side_text2 is empty and its text view is GONE; for example,
            // side_text2_width 40 reserves dpToPx(40) pixels.
            sideText2Frame.setMinimumWidth(minWidth);
        }

        if (TextUtils.isEmpty(sideText2)) {
            sideText2View.setVisibility(View.GONE);
        } else {

            ViewUtils.handleTextView(sideText2View, this);

            sideText2View.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, sideText2size));
            sideText2View.setText(sideText2);

            Object sideText2Color = getComponentAttribute("side_text2_color");
            Object sideText2Background = getComponentAttribute("side_text2_background");

            ViewUtils.setViewColors(sideText2Color, sideText2Background, null, null, null, sideText2View);

            String sideText2GravityValue = (String)getComponentAttribute("side_text2_gravity");
            int sideText2Gravity = ViewUtils.parseGravity(sideText2GravityValue);

            sideText2View.setGravity(sideText2Gravity);

            String sideText2Style = (String)getComponentAttribute("side_text2_style");
            ViewUtils.applyTextViewStyle(sideText2View, sideText2Style);

            int paddingLeft   = attributes.getInt("side_text2_padding_left", 0);
            int paddingRight  = attributes.getInt("side_text2_padding_right", 0);
            int paddingTop    = attributes.getInt("side_text2_padding_top", 0);
            int paddingBottom = attributes.getInt("side_text2_padding_bottom", 0);

            ViewUtils viewUtils = getViewUtils();

            sideText2View.setPaddingRelative(viewUtils.dpToPx(paddingLeft), viewUtils.dpToPx(paddingTop),
                    viewUtils.dpToPx(paddingRight), viewUtils.dpToPx(paddingBottom));
        }

        // The whole entry forwards clicks to this element's own listener.
        root.setOnClickListener(this);

        return root;
    }

    /**
     * Returns the current field value, which is the mirrored position once an RTL getView call has
     * run.
     */
    @Override
    protected String getLayoutVariant() {
        return imagePosition;
    }
}
