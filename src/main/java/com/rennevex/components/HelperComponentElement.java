/*
 * Builds a row holding the wrapped component's view and an image button, and on each tap of the
 * button builds and shows a help dialog styled from a JSON "helper" description. The constructor
 * parses that description and resolves the three image URLs. getView resolves the title, text,
 * sizes and colors once and captures them for the click handler.
 */
package com.rennevex.components;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.DeprecateUtils;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

import org.json.JSONObject;

/**
 * Wraps another component and adds an image button that opens a help dialog; lifecycle, events and
 * the view element are passed on to the wrapped component, and so is its validity.
 */
public class HelperComponentElement extends BaseComponentElement {

    /**
     * Its view is embedded in this element's layout, and it receives the overridden calls below.
     */
    private BaseComponentElement wrappedComponent;
    private JSONObject helper;
    private String imageUrl;
    private String closeImageUrl;
    private String bulbImageUrl;

    public HelperComponentElement(BaseComponentElement componentElement, BaseActivity context, ComponentModel component, Pipeline pipeline, Object helperString) {
        super(context, component, pipeline);
        wrappedComponent = componentElement;
        // Unparseable helper text yields an empty object, so every opt lookup below falls back to
        // its default.
        helper = JsonUtils.asJSONObject(helperString.toString());
        if (helper == null) {
            helper = new JSONObject();
        }
        // Image URLs are resolved once here, not per view or per tap.
        imageUrl = parseAttributeValue(helper.optString("open_image"));
        closeImageUrl = parseAttributeValue(helper.optString("close_image"));
        bulbImageUrl = parseAttributeValue(helper.optString("bulb_image"));
    }

    @Override
    public void setViewElement(ViewElement viewElement) {
        super.setViewElement(viewElement);
        wrappedComponent.setViewElement(viewElement);
    }

    @Override
    protected View getView(ViewGroup viewGroup) {
        LinearLayout helperView = inflateDefaultLayout();
        ImageButton helperImage = new ImageButton(context);

        final View childView = wrappedComponent.getView(viewGroup);
        // Horizontal padding of the child is removed so it sits flush against the image button;
        // vertical padding is kept.
        childView.setPadding(0, childView.getPaddingTop(), 0, childView.getPaddingBottom());

        // Any position other than "left" puts the button after the child.
        String position = helper.optString("position", "left");
        String helperTitle = helper.optString("title", "Helper");
        // Title and text are resolved through the pipeline when the view is built, and the
        // captured values are used by every dialog opened from this view.
        final String title = pipeline.getValue(context, helperTitle);
        // A missing size key gives optInt's 0, which is passed to the size conversion as is.
        final float titleTextSize = ViewUtils.fromComponentTextSizeToSP(context, helper.optInt("title_text_size"));
        final int titleTextColor = ViewUtils.parseColor(helper.optString("title_text_color"));
        final float textTextSize = ViewUtils.fromComponentTextSizeToSP(context, helper.optInt("text_text_size"));
        final int textTextColor = ViewUtils.parseColor(helper.optString("text_text_color"));
        String helperText = helper.optString("text", "Helper");
        final String text = pipeline.getValue(context, helperText);
        final int backgroundColor = ViewUtils.parseColor(helper.optString("background"));

        // The button has weight 0 and wraps its content, while the child has zero width and weight
        // 2, so the child takes all remaining width.
        LinearLayout.LayoutParams paramsImage = ViewUtils.getLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        LinearLayout.LayoutParams paramsChild = ViewUtils.getLinearLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2);

        ImageFetcher.getAsyncImageView(context, imageUrl, helperImage);

        DeprecateUtils.setBackground(helperImage, null);

        if ("left".equals(position)) {
            helperView.addView(helperImage);
            helperView.addView(childView);
        } else {
            helperView.addView(childView);
            helperView.addView(helperImage);
        }

        childView.setLayoutParams(paramsChild);
        helperImage.setLayoutParams(paramsImage);

        helperImage.setPadding(0, helperImage.getPaddingTop(), 0, helperImage.getPaddingBottom());

        helperImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new dialog and layout are inflated on every tap.
                AlertDialog.Builder popupBuilder = new AlertDialog.Builder(context);
                LinearLayout popupView = ViewUtils.inflate(getLayoutInflater(), R.layout.layout_helper_dialog);

                TextView messageView = ViewUtils.viewById(popupView, R.id.message);
                LinearLayout titleView = ViewUtils.viewById(popupView, R.id.title_view);
                TextView titleTextView = ViewUtils.viewById(popupView, R.id.title);
                ImageButton closeButton = ViewUtils.viewById(popupView, R.id.close_button);
                ImageView bulb = ViewUtils.viewById(popupView, R.id.bulb);

                ImageFetcher.getAsyncImageView(context, closeImageUrl, closeButton);
                ImageFetcher.getAsyncImageView(context, bulbImageUrl, bulb);

                titleTextView.setText(title);
                titleTextView.setTextSize(titleTextSize);
                titleTextView.setTextColor(titleTextColor);

                popupView.setBackgroundColor(backgroundColor);
                titleView.setBackgroundColor(backgroundColor);
                titleTextView.setBackgroundColor(backgroundColor);

                messageView.setText(text);
                messageView.setTextSize(textTextSize);
                messageView.setTextColor(textTextColor);

                messageView.setBackgroundColor(backgroundColor);

                // Analytics are reported on each tap, before the dialog is shown.
                reportAnalytics();

                popupBuilder.setView(popupView);
                final AlertDialog popup = popupBuilder.create();
                popup.show();


                // The close handler is attached after show and captures the created dialog so it
                // can dismiss it.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
            }
        });
        return helperView;
    }

    /**
     * Overridable hook that passes the click_helper event and analytics names to the base
     * reporting method.
     */
    protected void reportAnalytics() {
        reportComponentAnalytics("click_helper_event", "click_helper_analytics");
    }

    @Override
    protected void onComponentEvent(String componentName, String event, Bundle bundle) {
        wrappedComponent.onComponentEvent(componentName, event, bundle);
    }

    @Override
    public boolean isValid() {
        return wrappedComponent.isValid();
    }

    @Override
    public void onCreate() {
        wrappedComponent.onCreate();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        wrappedComponent.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle outState) {
        wrappedComponent.onRestoreInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        wrappedComponent.onDestroy();
    }
}
