/*
 * Wraps another component element's view in an overlay layout with an optional image. The wrapped
 * view is built with the overlay as its root and inserted as the first child, so the image is
 * drawn over it. Size, margins, gravity and scale type come from attrs. An optional alpha dims the
 * wrapped view, and overrideDefaults returns true.
 */
package com.rennevex.components;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.ViewUtils;

import org.json.JSONObject;

public class OverlayComponentElementDecorator extends BaseComponentElementDecorator {

    private final JSONObject attrs;

    public OverlayComponentElementDecorator(BaseComponentElement baseComponentElement, JSONObject attrs) {
        super(baseComponentElement);
        this.attrs = attrs;
    }

    @Override
    protected View getView(ViewGroup viewGroup) {
        ViewGroup v = (ViewGroup) inflateDefaultLayout();
        ImageView imageView = (ImageView) v.findViewById(R.id.image);

        // The base view is created with the overlay as root but is only attached at the end, after
        // the image is configured.
        View baseComponentElementView = baseComponentElement.getView(v);

        if (attrs.has("alpha")) {
            // Applied only when "alpha" is present, falling back to 0.5 if it isn't a number. The
            // zero-duration AlphaAnimation with fillAfter keeps the view at that alpha instead of
            // changing its alpha property.
            float alpha = (float) attrs.optDouble("alpha", 0.5);
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
            alphaAnimation.setDuration(0); // Make animation instant
            alphaAnimation.setFillAfter(true); // Tell it to persist after the animation ends
            baseComponentElementView.startAnimation(alphaAnimation);
        }

        // The image attribute is resolved through the pipeline. A null or empty result hides the
        // image and starts no fetch.
        String imageUrl = (String) pipeline.getValue(context, attrs.optString("image"));
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            ImageFetcher.getAsyncImageView(context, imageUrl, imageView);
        }
        ViewUtils viewUtils = getViewUtils();
        int imageMarginLeft = viewUtils.dpToPx(attrs.optInt("image_margin_left"));
        int imageMarginRight = viewUtils.dpToPx(attrs.optInt("image_margin_right"));
        int imageMarginTop = viewUtils.dpToPx(attrs.optInt("image_margin_top"));
        int imageMarginBottom = viewUtils.dpToPx(attrs.optInt("image_margin_bottom"));
        int imageHeight = attrs.optInt("image_height", FrameLayout.LayoutParams.WRAP_CONTENT);
        int imageWidth = attrs.optInt("image_width", FrameLayout.LayoutParams.WRAP_CONTENT);
        String imageGravityString = attrs.optString("image_gravity");
        int imageGravity;
        // An empty or missing image_gravity leaves the gravity unspecified.
        if (!TextUtils.isEmpty(imageGravityString))
            imageGravity = ViewUtils.parseGravity(imageGravityString);
        else
            imageGravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = viewUtils.dpToPx(imageWidth);
        layoutParams.height = viewUtils.dpToPx(imageHeight);
        layoutParams.gravity = imageGravity;
        layoutParams.setMargins(imageMarginLeft, imageMarginTop, imageMarginRight, imageMarginBottom);
        imageView.setLayoutParams(layoutParams);
        String scaleType = attrs.optString("scale_type");
        ViewUtils.setImageScaleType(scaleType, imageView);

        // Index 0 puts the wrapped view before the image in drawing order.
        v.addView(baseComponentElementView, 0);
        return v;
    }

    @Override
    protected boolean overrideDefaults() {
        return true;
    }
}
