/*
 * Builds a card-shaped container for a component and returns the card's inner linear layout, so
 * child content goes inside the card while getRootView hands out the card itself. getView inflates
 * the default layout, adds the card to the given root, then sizes, spaces and rounds it from the
 * component's attributes. How the background is drawn depends on the platform level. An optional
 * overlay can dim the inner layout and place an image on top of it. The element is the card's
 * click listener.
 */
package com.rennevex.components;

import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.DeprecateUtils;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.BackgroundDrawable;

import org.json.JSONObject;

public class CardStyleComponentElement extends StyleComponentElement {
    private static final Logger log = Logger.getLogger(CardStyleComponentElement.class);
    /**
     * Set only by getView, so getRootView returns null until getView has run.
     */
    private CardView cardView;

    public CardStyleComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);
    }

    @Override
    public View getRootView() {
        return cardView;
    }

    @Override
    protected View getView(ViewGroup root) {
        cardView = inflateDefaultLayout();

        LinearLayout layout = ViewUtils.viewById(cardView, R.id.linear_layout);

        // The card joins root before a weight is applied, so weight-based params replace whatever
        // params root gave it.
        root.addView(cardView);

        Number weight = getComponentAttribute("weight");
        if (weight != null) {
            // Zero width plus a weight makes the card take a share of a horizontal LinearLayout's
            // spare width: weights 1 and 2 split it one third to two thirds.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight.floatValue());
            cardView.setLayoutParams(layoutParams);
        }

        ViewUtils viewUtils = new ViewUtils(context);
        viewUtils.setMarginFromAttributes(getParsedAttributes(), cardView);

        // border_radius is passed to setRadius as it stands, with no dp conversion; when unset, 0
        // gives square corners.
        cardView.setRadius(getIntComponentAttribute("border_radius", 0));
        // Before Lollipop the colours go on the inner layout and corner overlap prevention is
        // turned off. From Lollipop on, one drawable on the card carries fill, border colour,
        // border width and radius.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewUtils.setViewBackgroundColors(getParsedAttributes(), layout);
            cardView.setPreventCornerOverlap(false);
        } else {
            DeprecateUtils.setBackground(
                    cardView,
                    BackgroundDrawable.create(
                            getStringComponentAttribute("background"),
                            getStringComponentAttribute("border"),
                            getIntComponentAttribute("border_width", 0),
                            getIntComponentAttribute("border_radius", 0)));
        }
        cardView.setOnClickListener(this);

        // overlay may be a string that the pipeline resolves to a JSON object, or an inline JSON
        // object. Any other type leaves overlay null, and no overlay is applied.
        Object overlayObject = getParsedAttributes().get("overlay");
        JSONObject overlay = null;
        if (overlayObject != null) {
            if (overlayObject instanceof String) {
                overlay = pipeline.getValue(context, overlayObject);
            } else if (overlayObject instanceof JSONObject) {
                overlay = (JSONObject) overlayObject;

            }

            if (overlay != null) {
                if (overlay.has("alpha")) {
                    // A whole number such as 1 is read as well as 1.0.
                    Double alpha = overlay.optDouble("alpha");

                    // From and to alpha are equal, the duration is 0 and the fill is kept, so the
                    // inner layout is held at that opacity at once; 0.5 draws it half transparent.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(alpha.floatValue(), alpha.floatValue());
                    alphaAnimation.setDuration(0);
                    alphaAnimation.setFillAfter(true);
                    layout.startAnimation(alphaAnimation);
                }

                if (overlay.has("image")) {
                    ImageView overlayImageView = new ImageView(context);

                    // The image value is resolved through the pipeline first. An empty result
                    // still adds the view, but marks it GONE so it takes no space.
                    String imageUrl = pipeline.getValue(context, overlay.optString("image"));
                    if (TextUtils.isEmpty(imageUrl)) {
                        overlayImageView.setVisibility(View.GONE);
                    } else {
                        overlayImageView.setVisibility(View.VISIBLE);
                        ImageFetcher.getAsyncImageView(context, imageUrl, overlayImageView);
                    }
                    // -1 stays when image_gravity is empty; it is the value FrameLayout uses for
                    // unspecified gravity.
                    int imageGravity = -1;
                    String imageGravityString = overlay.optString("image_gravity");
                    if (!TextUtils.isEmpty(imageGravityString)) {
                        imageGravity = ViewUtils.parseGravity(imageGravityString);
                    }

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = imageGravity;
                    // Each margin is a dp value converted to pixels; optInt gives 0 for a missing
                    // key.
                    layoutParams.setMargins(viewUtils.dpToPx(overlay.optInt("image_margin_left")),
                            viewUtils.dpToPx(overlay.optInt("image_margin_top")),
                            viewUtils.dpToPx(overlay.optInt("image_margin_right")),
                            viewUtils.dpToPx(overlay.optInt("image_margin_bottom")));
                    overlayImageView.setLayoutParams(layoutParams);
                    // The image is added to the card rather than the inner layout, so it sits over
                    // the content and the alpha animation does not touch it.
                    cardView.addView(overlayImageView);
                }
            }
        }

        return layout;
    }
}
