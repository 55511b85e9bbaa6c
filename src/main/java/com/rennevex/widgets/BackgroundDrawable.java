/*
 * Builds GradientDrawable backgrounds from optional colors: either a solid fill or a gradient,
 * each with an optional corner radius and border. The static create methods turn color strings
 * into calls to these constructors: a background starting with "@" is handed to ViewUtils for
 * orientation and colors, anything else goes through parseColorHelper. Colors that are empty or
 * fail to parse become null, which the constructors treat as a transparent fill or no border.
 */
package com.rennevex.widgets;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.rennevex.util.Logger;
import com.rennevex.util.ViewUtils;

public class BackgroundDrawable extends GradientDrawable {

    private static final Logger log = Logger.getLogger(BackgroundDrawable.class);

    /**
     * A stroke is drawn only when a border color is given and borderWidth is above zero; a border
     * color with width 0 or null yields no outline.
     */
    public BackgroundDrawable(Integer background, Integer border, Integer borderWidth) {
        super();

        if (background != null) {
            setColor(background);
        } else {
            setColor(Color.TRANSPARENT);
        }

        if (border != null) {
            if (borderWidth != null && borderWidth > 0) {
                setStroke(borderWidth, border);
            }
        }
    }

    /**
     * No fill color is set here; the gradient colors passed to the superclass constructor define
     * the fill.
     */
    public BackgroundDrawable(Orientation orientation, int[] colors, Integer border, Integer borderWidth) {
        super(orientation, colors);

        if (border != null) {
            if (borderWidth != null && borderWidth > 0) {
                setStroke(borderWidth, border);
            }
        }
    }

    public BackgroundDrawable(Integer background, Integer border, Integer borderWidth, Integer cornerRadius) {
        super();

        if (background != null) {
            setColor(background);
        } else {
            setColor(Color.TRANSPARENT);
        }

        // A null radius becomes 0, giving square corners.
        if (cornerRadius == null) cornerRadius = 0;
        setCornerRadius(cornerRadius);

        if (border != null) {
            if (borderWidth != null && borderWidth > 0) {
                setStroke(borderWidth, border);
            }
        }
    }

    public BackgroundDrawable(Orientation orientation, int[] colors, Integer border, Integer borderWidth, Integer cornerRadius) {
        super(orientation, colors);

        if (cornerRadius == null) cornerRadius = 0;
        setCornerRadius(cornerRadius);

        if (border != null) {
            if (borderWidth != null && borderWidth > 0) {
                setStroke(borderWidth, border);
            }
        }
    }


    /** Creates a native android BackgroundDrawable with all filter edge cases (null values, defaults, etc) */
    public static BackgroundDrawable create(String background, String border, Integer borderWidth) {

        // The border is parsed even for gradient backgrounds; an unparseable border is logged and
        // leaves the drawable without a stroke.
        Integer parsedBorder = parseColorHelper(border, "border");
        BackgroundDrawable result;

        // A null background skips the gradient branch, and parseColorHelper returns null for it,
        // so the result is transparent.
        if (background != null && background.startsWith("@")) {
            // Gradient Background
            Orientation orientation = ViewUtils.parseOrientation(background);
            int[] colors = ViewUtils.parseColors(background);
            result = new BackgroundDrawable(orientation, colors, parsedBorder, borderWidth);

        } else {
            // Solid Color Background
            Integer parsedBackground = parseColorHelper(background, "background");
            result = new BackgroundDrawable(parsedBackground, parsedBorder, borderWidth);
        }

        return result;
    }

    /** Creates a native android BackgroundDrawable with all filter edge cases (null values, defaults, etc) */
    public static BackgroundDrawable create(String background, String border, Integer borderWidth, Integer cornerRadius) {

        Integer parsedBorder = parseColorHelper(border, "border");
        BackgroundDrawable result;

        if (background != null && background.startsWith("@")) {
            // Gradient Background
            Orientation orientation = ViewUtils.parseOrientation(background);
            int[] colors = ViewUtils.parseColors(background);
            result = new BackgroundDrawable(orientation, colors, parsedBorder, borderWidth, cornerRadius);

        } else {
            // Solid Color Background
            Integer parsedBackground = parseColorHelper(background, "background");
            result = new BackgroundDrawable(parsedBackground, parsedBorder, borderWidth, cornerRadius);
        }

        return result;
    }


    /** Creates a native android BackgroundDrawable with no corner radius */
    public static BackgroundDrawable create(int bgColor, int bgBorder, int borderWidth) {
        // The ints are boxed into the nullable constructor, so both colors always apply, but the
        // stroke still needs borderWidth above zero.
        return new BackgroundDrawable(bgColor, bgBorder, borderWidth);
    }


    /**
     * Returns null without logging for a null or empty string; which only changes the log text,
     * giving for example "Failed to parse border color: ..." instead of the generic message.
     */
    private static Integer parseColorHelper(String colorString, String which) {
        Integer result = null;
        if (! TextUtils.isEmpty(colorString)) {
            try {
                result = Color.parseColor(colorString);

            } catch (IllegalArgumentException e) {
                if (TextUtils.isEmpty(which)) {
                    log.e("Failed to parse color: " + colorString, e);
                } else {
                    log.e("Failed to parse " + which + " color: " + colorString, e);
                }
            }
        }
        return result;
    }
}
