/*
 * Builds a daily task card from component attributes. It has a type image, three day images,
 * header, title, description and socios texts, an optional preview image and two text buttons.
 * Images load asynchronously through ImageFetcher. The card body and both buttons share this
 * element as click listener. onClick picks which attribute supplies the action, then hands off to
 * the inherited click flow. image_position chooses the layout variant.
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
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

import org.json.JSONObject;

public class DailyTaskComponentElement extends ClickableComponentElement {

    private static final Logger log = Logger.getLogger(DailyTaskComponentElement.class);

    public DailyTaskComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);
    }

    @Override
    public View getView(ViewGroup root) {
        ViewGroup view = inflateDefaultLayout();
        ImageView image = ViewUtils.viewById(view, R.id.imageDailyTaskType);
        ImageView imageOne = ViewUtils.viewById(view, R.id.imageTaskDayOne);
        ImageView imageTwo = ViewUtils.viewById(view, R.id.imageTaskDayTwo);
        ImageView imageThree = ViewUtils.viewById(view, R.id.imageTaskDayThree);

        TextView header = ViewUtils.viewById(view, R.id.header_text);
        TextView title = ViewUtils.viewById(view, R.id.textDailyTitle);
        TextView description = ViewUtils.viewById(view, R.id.textDailyDescription);
        TextView socios = ViewUtils.viewById(view, R.id.textDailySocios);
        ImageView previewImage = ViewUtils.viewById(view, R.id.previewDailyImage);

        TextView rightButtonText = ViewUtils.viewById(view, R.id.right_button_text);
        TextView leftButtonText = ViewUtils.viewById(view, R.id.left_button_text);
        // image is a JSON object whose regular entry holds the URL. The URL is resolved through
        // parseAttributeValue and loaded as the view's background.
        JSONObject obj = getComponentAttribute("image");
        String regularUrl = obj.optString("regular");
        regularUrl = parseAttributeValue(regularUrl);
        ImageFetcher.getAsyncBackground(context, regularUrl, image);


        // Width and height are dp values converted to pixels before they become the image's
        // LinearLayout params.
        int imageHeight = getViewUtils().dpToPx(getIntComponentAttribute("image_height"));
        int imageWidth = getViewUtils().dpToPx(getIntComponentAttribute("image_width"));

        LinearLayout.LayoutParams lp = ViewUtils.getLinearLayoutParams(imageWidth, imageHeight, -1);
        image.setLayoutParams(lp);

        String imageOneUrl = getComponentAttribute("image_one");
        imageOneUrl = parseAttributeValue(imageOneUrl);
        ImageFetcher.getAsyncImageView(context, imageOneUrl, imageOne);

        // Read under the key image_tow as written; resolved the same way as the other two day
        // images.
        String imageTwoUrl = getComponentAttribute("image_tow");
        imageTwoUrl = parseAttributeValue(imageTwoUrl);
        ImageFetcher.getAsyncImageView(context, imageTwoUrl, imageTwo);


        String imageThreeUrl = getComponentAttribute("image_three");
        imageThreeUrl = parseAttributeValue(imageThreeUrl);
        ImageFetcher.getAsyncImageView(context, imageThreeUrl, imageThree);

        header.setText(getStringComponentAttribute("header_text"));

        // Text sizes are component units converted to sp, 1 by default; socios defaults to 0.8, so
        // it draws smaller unless set.
        Number headerTextSize = getComponentAttribute("header_text_size", 1f);
        header.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, headerTextSize));

        int headerTextColor = ViewUtils.parseColor(getStringComponentAttribute("header_text_color"));
        header.setTextColor(headerTextColor);


        title.setText(getStringComponentAttribute("title_text"));
        Number titleTextSize = getComponentAttribute("title_text_size", 1f);
        title.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, titleTextSize));


        description.setText(getStringComponentAttribute("description"));
        Number descriptionTextSize = getComponentAttribute("text_size", 1f);
        description.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, descriptionTextSize));
        // -1 is passed to setMaxLines when max_lines is not set.
        Integer maxLines = getIntComponentAttribute("max_lines", -1);
        description.setMaxLines(maxLines);

        leftButtonText.setText(getStringComponentAttribute("left_button_text"));
        Number leftButtonTextSize = getComponentAttribute("left_button_text_size", 1f);
        leftButtonText.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, leftButtonTextSize));

        int leftButtonTextColor = ViewUtils.parseColor(getStringComponentAttribute("left_button_text_color"));
        leftButtonText.setTextColor(leftButtonTextColor);

        int leftButtonBackground = ViewUtils.parseColor(getStringComponentAttribute("left_button_background"));
        leftButtonText.setBackgroundColor(leftButtonBackground);
        // Both buttons share this listener; onClick tells them apart by view id.
        leftButtonText.setOnClickListener(this);

        rightButtonText.setText(getStringComponentAttribute("right_button_text"));
        Number rightButtonTextSize = getComponentAttribute("right_button_text_size", 1f);
        rightButtonText.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, rightButtonTextSize));

        int rightButtonTextColor = ViewUtils.parseColor(getStringComponentAttribute("right_button_text_color"));
        rightButtonText.setTextColor(rightButtonTextColor);

        int rightButtonBackground = ViewUtils.parseColor(getStringComponentAttribute("right_button_background"));
        rightButtonText.setBackgroundColor(rightButtonBackground);
        rightButtonText.setOnClickListener(this);

        Integer sociosValue = getIntComponentAttribute("socios");
        // Appending an empty string turns the number into text, so 12 shows as 12.
        socios.setText(sociosValue + "");
        Number sociosTextSize = getComponentAttribute("socios_text_size", 0.8f);
        socios.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, sociosTextSize));

        String previewImageUrl = getComponentAttribute("preview_image");
        // With no preview URL the image is GONE, taking no space, and its attributes are not read.
        if (TextUtils.isEmpty(previewImageUrl)) {
            previewImage.setVisibility(View.GONE);
        } else {
            previewImage.setVisibility(View.VISIBLE);
            // The cast needs the preview image's parent in the inflated layout to be a
            // LinearLayout. Height and width are replaced only when their keys exist, so otherwise
            // the layout file's sizes stay; preview_image_height 100 becomes dpToPx(100) pixels.
            LinearLayout.LayoutParams previewLayoutParams = (LinearLayout.LayoutParams) previewImage.getLayoutParams();
            if (getParsedAttributes().containsKey("preview_image_height")) {
                previewLayoutParams.height = getViewUtils().dpToPx(getIntComponentAttribute("preview_image_height"));
            }
            if (getParsedAttributes().containsKey("preview_image_width")) {
                previewLayoutParams.width = getViewUtils().dpToPx(getIntComponentAttribute("preview_image_width"));
            }

            if (getParsedAttributes().containsKey("preview_image_gravity")) {
                String previewImageGravityValue = getComponentAttribute("preview_image_gravity");
                previewLayoutParams.gravity = ViewUtils.fromComponentGravityToViewGravity(previewImageGravityValue);
            }

            ViewUtils viewUtils = getViewUtils();
            // Each preview image margin is converted from dp to pixels before it is applied; a
            // margin that is not set is 0.
            int imageMarginLeft = viewUtils.dpToPx(getIntComponentAttribute("preview_image_margin_left", 0));
            int imageMarginRight = viewUtils.dpToPx(getIntComponentAttribute("preview_image_margin_right", 0));
            int imageMarginTop = viewUtils.dpToPx(getIntComponentAttribute("preview_image_margin_top", 0));
            int imageMarginBottom = viewUtils.dpToPx(getIntComponentAttribute("preview_image_margin_bottom", 0));
            previewLayoutParams.setMargins(imageMarginLeft, imageMarginTop, imageMarginRight, imageMarginBottom);

            previewImage.setLayoutParams(previewLayoutParams);

            String previewImageScaleType = getComponentAttribute("preview_image_scale_type");
            ViewUtils.setImageScaleType(previewImageScaleType, previewImage);

            // Loading starts only after size, margins and scale type are set.
            ImageFetcher.getAsyncImageView(context, previewImageUrl, previewImage);
        }


        // Taps outside the two buttons reach this element through the card view itself.
        view.setClickable(true);
        // Clicks on the card body go through onClick without matching either button, so they run
        // the card's own click action.
        view.setOnClickListener(this);


        return view;
    }

    @Override
    public void onClick(View v) {
        // Each button click sets clickActionAttr to that button's action and a body click back to
        // the card's own. Missing actions become empty, and the parent then does nothing.
        if(v!=null){
            int id = v.getId();
            if (id == R.id.right_button_text) {
                // Clearing the prefix makes a button click report under click_action_event and
                // click_action_analytics. A body click keeps whatever prefix was set before.
                setSpecificAttrPrefix(null);
                clickActionAttr = getComponentAttribute("right_click_action", "");
            } else if (id == R.id.left_button_text) {
                setSpecificAttrPrefix(null);
                clickActionAttr = getComponentAttribute("left_click_action", "");
            } else {
                clickActionAttr = getComponentAttribute("click_action");
            }
            // Read again on every click, so a value set through setActionData is replaced each
            // time.
            actionData = getComponentAttribute("action_data");
            super.onClick(v);
        }
    }

    @Override
    protected String getLayoutVariant() {
        // image_position picks the layout variant and is left when unset.
        return (String) getComponentAttribute("image_position", "left");
    }
}
