/*
 * Wraps another component's view in a shimmer effect. It inflates its own layout, builds the
 * wrapped view with that layout as parent, and sets the shimmer's repeat count, base alpha, repeat
 * delay and angle from attrs when given. It then starts the animation and inserts the wrapped view
 * as the first child of the inflated root.
 */
package com.rennevex.components;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.rennevex.sdk.R;

import org.json.JSONObject;

public class ShimmerComponentElementDecorator extends BaseComponentElementDecorator {

    private final JSONObject attrs;

    public ShimmerComponentElementDecorator(BaseComponentElement baseComponentElement, JSONObject attrs) {
        super(baseComponentElement);
        this.attrs = attrs;
    }

    @Override
    protected View getView(ViewGroup viewGroup) {
        ViewGroup v = (ViewGroup) inflateDefaultLayout();

        final ShimmerFrameLayout shimmerContainer = (ShimmerFrameLayout) v.findViewById(R.id.shimmer_view_container);

        final View baseComponentElementView = this.baseComponentElement.getView(v);

        // With null attrs, or a key that is absent, the shimmer keeps the library's defaults.
        if ( attrs != null) {

            if ( attrs.has( "count" )) {

                int count = attrs.optInt("count");
                shimmerContainer.setRepeatCount(count);
            }

            if ( attrs.has( "alpha" )) {

                // optDouble gives NaN for a value that is not a number, and that NaN is passed on
                // as the alpha.
                Double alpha = attrs.optDouble("alpha");
                shimmerContainer.setBaseAlpha(alpha.floatValue());
            }

            if ( attrs.has( "delay" )) {

                int delay = attrs.optInt("delay");
                shimmerContainer.setRepeatDelay(delay);
            }

            if ( attrs.has( "angle" )) {

                String angle = attrs.optString( "angle" );
                // optString gives an empty string for a null value, which maps to CW_0 below, so
                // the switch never gets null from here.
                shimmerContainer.setAngle(maskAngleFromString( angle ) );
            }
        }

        shimmerContainer.startShimmerAnimation();

        v.addView( baseComponentElementView, 0);

        return v;
    }

    /**
     * Maps a direction name to a clockwise angle, e.g. "top_to_bottom" to CW_90; any unknown name
     * gives CW_0 (left to right), and a null name makes the switch throw.
     */
    public static ShimmerFrameLayout.MaskAngle maskAngleFromString(String angle) {

        ShimmerFrameLayout.MaskAngle maskAngle;

        switch( angle ) {
            case "left_to_right": maskAngle = ShimmerFrameLayout.MaskAngle.CW_0; break;
            case "top_to_bottom": maskAngle = ShimmerFrameLayout.MaskAngle.CW_90; break;
            case "right_to_left": maskAngle = ShimmerFrameLayout.MaskAngle.CW_180; break;
            case "bottom_to_top": maskAngle = ShimmerFrameLayout.MaskAngle.CW_270; break;
            default: maskAngle = ShimmerFrameLayout.MaskAngle.CW_0; break;
        }

        return maskAngle;
    }
}
