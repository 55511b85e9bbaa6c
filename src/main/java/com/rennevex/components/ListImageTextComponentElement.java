/*
 * Builds a row of image-and-text cells from the component's "image_texts" JSON array, inside a
 * layout whose background and vertical gravity come from the component's attributes. getView walks
 * the array and skips entries that lack "attributes" or whose dependency is missing. For each
 * remaining entry it builds a text block and an image, then newImageTextView arranges them by
 * "image_position" into one cell. A cell with its own "click_action" briefly swaps the element's
 * shared click action and action data while its click runs, then restores the row's values, so the
 * row's own listener keeps its behaviour.
 */
package com.rennevex.components;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListImageTextComponentElement extends ClickableComponentElement {

    private static final Logger log = Logger.getLogger(ListImageTextComponentElement.class);

    public ListImageTextComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);
    }

    @Override
    public View getView(ViewGroup root) {
        LinearLayout globalView = inflateDefaultLayout();
        String backgroundStr = getParsedAttributes().getString("background");
        int background = ViewUtils.parseColor(backgroundStr);
        globalView.setBackgroundColor(background);

        // Vertical gravity is applied only when the attribute is set; otherwise the inflated
        // layout keeps its own.
        String verticalString = getStringComponentAttribute("vertical_gravity");
        if (verticalString != null) {
          int verticalGravity = ViewUtils.fromComponentGravityToViewGravity(verticalString);
          globalView.setVerticalGravity(verticalGravity);
        }
        // Cells come from the raw component JSON rather than the parsed attributes, so each value
        // a cell uses is run through parseAttributeValue where it is read.
        JSONArray imageTexts = component.getJson().optJSONArray("image_texts");

        if (imageTexts != null) {
            for (int i=0; i < imageTexts.length(); i++) {
                JSONObject attr = imageTexts.optJSONObject(i).optJSONObject("attributes");
                if (attr == null) {
                    continue;
                }
                // An entry is dropped when missingDependency reports its "dependency" value as
                // missing, so cells keep array order minus the skipped ones.
                if (missingDependency(attr.opt("dependency"))) {
                    continue;
                }

                // Both parts are built before the cell so newImageTextView can choose their order;
                // the image is created and its fetch started even when the chosen position leaves
                // it out.
                LinearLayout textView = newTextView(attr);
                ImageView imageView = newImageView(attr);
                LinearLayout imageTextView = newImageTextView(attr, textView, imageView);

                globalView.addView(imageTextView);
            }
        }

        // The listener goes on the whole row; cells without a click_action set no listener of
        // their own, leaving their taps to the row.
        setViewClickListener(globalView);
        return globalView;
    }

    private LinearLayout newImageTextView(final JSONObject attr, LinearLayout textView, ImageView imageView) {
        LinearLayout imageTextView = new LinearLayout(context);

        // optString yields an empty string when "gravity" is absent, and that value is passed to
        // the converter as is.
        int gravity = ViewUtils.fromComponentGravityToViewGravity(attr.optString("gravity"));
        imageTextView.setGravity(gravity);

        String imagePosition = attr.optString("image_position");

        // A missing "image_position" gives an empty string and hits the default branch, so the
        // cell shows only text and the image view is never attached; top and bottom switch to
        // vertical stacking, while left and right keep horizontal order.
        switch (imagePosition) {
            case "right":imageTextView.addView(textView);imageTextView.addView(imageView);break;
            case "left":imageTextView.addView(imageView);imageTextView.addView(textView);break;
            case "top":imageTextView.setOrientation(LinearLayout.VERTICAL);imageTextView.addView(imageView);imageTextView.addView(textView);break;
            case "bottom":imageTextView.setOrientation(LinearLayout.VERTICAL);imageTextView.addView(textView);imageTextView.addView(imageView);break;
            default:imageTextView.addView(textView);
        }

        final String textImageClickAction = attr.optString("click_action");

        // Only cells with a non-empty click_action become clickable on their own.
        if (!TextUtils.isEmpty(textImageClickAction)) {
            imageTextView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The shared click action and action data are set to the cell's for this
                    // click, then back to the row's own.
                    clickActionAttr = textImageClickAction;
                    JSONObject actionData = attr.optJSONObject("action_data");
                    setActionData(actionData);
                    doSpecifiedActions(v);
                    // Restoring is needed because clickActionAttr and the action data are shared
                    // with the row's listener; without it a later row click would run this cell's
                    // action.
                    clickActionAttr = getComponentAttribute("click_action");
                    setActionData((JSONObject) getComponentAttribute("action_data"));
                }
            });
        }

        // Weight defaults to 1 and goes with a zero width, so in a horizontal parent the weights
        // set each cell's share: weights 1 and 1 split the row evenly, 1 and 3 give a quarter and
        // three quarters.
        float weight = (float)attr.optDouble("weight", 1);

        ViewGroup.LayoutParams lp = ViewUtils.getLinearLayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT, weight);

        imageTextView.setLayoutParams(lp);

        return imageTextView;
    }

    private LinearLayout newTextView(JSONObject attr) {
        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        textContainer.setLayoutParams(params);

        // "text" is either an array of styled lines or a single value; optJSONArray returns null
        // for a plain string, which selects the single-value branch.
        JSONArray linesArray = attr.optJSONArray("text");


        if (linesArray == null) {
            // Single plain text value.
            String text = parseAttributeValue(attr.optString("text"));

            TextView textView = new TextView(context);
            ViewUtils.handleTextView(textView, this);

            boolean fromHtml = attr.optBoolean("from_html", false);

            ViewUtils.setTextViewText(textView, fromHtml, text);

            textView.setLayoutParams(params);

            // The single-value text defaults to "c" gravity when "text_gravity" is absent.
            int gravity = ViewUtils.fromComponentGravityToViewGravity(attr.optString("text_gravity", "c"));
            textView.setGravity(gravity);

            String textColor = parseAttributeValue(attr.optString("text_color"));
            // Color is set only when the parsed value is non-empty; otherwise the TextView keeps
            // its current color.
            if (!TextUtils.isEmpty(textColor)) {
                textView.setTextColor(ViewUtils.parseColor(textColor));
            }

            // A missing text_size becomes 1 before conversion to sp.
            double textSize = attr.optDouble("text_size", 1);
            textView.setTextSize(ViewUtils.fromComponentTextSizeToSP(textView.getContext(), textSize));

            textContainer.addView(textView);
        }
        else {
            // Each array entry becomes its own TextView with its own size, color, value,
            // background, style and gravity; unlike the single-value branch, handleTextView is not
            // applied here.
            int numberOfLines = linesArray.length();

            for (int i=0; i<numberOfLines; i++) {
                TextView textView = new TextView(context);
                // All lines and the container share one LayoutParams instance: full width, wrapped
                // height.
                textView.setLayoutParams(params);

                JSONObject line = linesArray.optJSONObject(i);

                double textSize = line.optDouble("text_size", 1);
                String textColor = parseAttributeValue(line.optString("text_color"));
                String value = parseAttributeValue(line.optString("value"));
                String background = parseAttributeValue(line.optString("background"));
                String textStyle = line.optString("text_style");

                textView.setTextSize(ViewUtils.fromComponentTextSizeToSP(textView.getContext(), textSize));
                if(!TextUtils.isEmpty(textColor)) {
                    textView.setTextColor(ViewUtils.parseColor(textColor));
                }

                // A null from parseAttributeValue is replaced by an empty line rather than passed
                // on to setTextViewText.
                if(value == null) {
                    value = "";
                }

                boolean fromHtml = line.optBoolean("from_html", false);
                ViewUtils.setTextViewText(textView, fromHtml, value);

                if(!TextUtils.isEmpty(background)) {
                    textView.setBackgroundColor(ViewUtils.parseColor(background));
                }

                ViewUtils.applyTextViewStyle(textView, textStyle);
                int gravity = ViewUtils.fromComponentGravityToViewGravity(line.optString("gravity", "c"));
                textView.setGravity(gravity);

                textContainer.addView(textView);
            }
        }

        return textContainer;
    }

    private ImageView newImageView(JSONObject attr) {
        // The view is returned right away after being handed to ImageFetcher.getAsyncImageView
        // together with the parsed URL.
        String imageUrl = parseAttributeValue(attr.optString("image"));

        ImageView image = new ImageView(context);

        ImageFetcher.getAsyncImageView(context, imageUrl, image);

        return image;
    }
}
