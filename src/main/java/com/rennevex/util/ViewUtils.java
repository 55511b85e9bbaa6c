/*
 * Turns component attribute maps and JSON color values into Android view settings, and posts
 * notifications built from a Bundle. An instance only holds the display metrics that dpToPx scales
 * by, so the padding and margin helpers need a ViewUtils built from a Context. The color, gravity,
 * text, image and gradient helpers are static. handleTextView chains most of these helpers in a
 * fixed order to set up one TextView. getIntLayoutDirection, and getLayoutDirection through it,
 * write a static direction field that getDirection later reads, so that value is shared by every
 * caller in the process.
 */
package com.rennevex.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.rennevex.activities.InitActivity;
import com.rennevex.components.BaseComponentElement;
import com.rennevex.model.StringObjectMap;
import com.rennevex.model.ViewModel;
import com.rennevex.sdk.R;
import com.rennevex.widgets.BackgroundDrawable;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewUtils {
    /**
     * Used only by notify, to record a failed image load before it gives up.
     */
    private static final Logger log = Logger.getLogger(ViewUtils.class);

    /**
     * Taken once in the constructor; every dpToPx call on this instance scales with these metrics.
     */
    private DisplayMetrics displayMetrics;

    /**
     * The context is read only here; the instance keeps the display metrics, not the context.
     */
    public ViewUtils(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * The cast to T is unchecked, so a wrong view type does not fail here but with a
     * ClassCastException where the caller assigns the result; an id that is not found returns
     * null.
     */
    public static <T extends View> T viewById(View parent, int resId) {
        return (T) parent.findViewById(resId);
    }

    /**
     * With a null root the inflater builds no layout params from the layout's root attributes, so
     * the returned view has none until it is added to a parent, and setMarginFromAttributes
     * changes nothing on it before then.
     */
    public static <T extends View> T inflate(LayoutInflater layoutInflater, int layoutResource) {
        return (T) layoutInflater.inflate(layoutResource, null);
    }

    /**
     * A null view is ignored. Missing keys default to 0, so any side that is not given is reset to
     * zero padding rather than kept.
     */
    public final void setPaddingFromAttributes(StringObjectMap attributes, View view) {
        if (view != null) {
            int paddingLeft = attributes.getInt("padding_left", 0);
            int paddingRight = attributes.getInt("padding_right", 0);
            int paddingTop = attributes.getInt("padding_top", 0);
            int paddingBottom = attributes.getInt("padding_bottom", 0);
            // setPaddingRelative treats the left value as start and the right value as end, so in
            // a right-to-left layout padding_left lands on the right edge. Each value goes through
            // dpToPx: padding_left 8 at density 2.0 becomes 16 px, while a negative value passes
            // through unscaled.
            view.setPaddingRelative(dpToPx(paddingLeft), dpToPx(paddingTop), dpToPx(paddingRight), dpToPx(paddingBottom));
        }
    }

    /**
     * Uses the same defaults as the padding helper, but margins are applied by absolute left and
     * right, not start and end, so they do not mirror in right-to-left layouts.
     */
    public final void setMarginFromAttributes(StringObjectMap attributes, View view) {
        if (view != null) {
            int marginLeft = attributes.getInt("margin_left", 0);
            int marginRight = attributes.getInt("margin_right", 0);
            int marginTop = attributes.getInt("margin_top", 0);
            int marginBottom = attributes.getInt("margin_bottom", 0);

            setViewMargins(view, dpToPx(marginLeft), dpToPx(marginTop), dpToPx(marginRight), dpToPx(marginBottom));
        }
    }

    /**
     * Only LinearLayout, RelativeLayout and TableRow layout params are handled; a view whose
     * params are of another type, or null, keeps its margins. Setting the params back on the view
     * is what makes it request a new layout with the changed margins.
     */
    private void setViewMargins(View view, int mLeft, int mTop, int mRight, int mBottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
            lp.setMargins(mLeft, mTop, mRight, mBottom);
            view.setLayoutParams(lp);
        } else if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) params;
            lp.setMargins(mLeft, mTop, mRight, mBottom);
            view.setLayoutParams(lp);
        } else if (params instanceof TableRow.LayoutParams) {
            TableRow.LayoutParams lp = (TableRow.LayoutParams) params;
            lp.setMargins(mLeft, mTop, mRight, mBottom);
            view.setLayoutParams(lp);
        }
    }

    /**
     * Reads the placeholder_padding_* keys, not padding_*, and unlike setPaddingFromAttributes has
     * no null check, so text must not be null. Absent sides become 0, and left and right map to
     * start and end.
     */
    public final void setPaddingForEditTextFromAttributes(StringObjectMap attributes, TextView text) {
        //padding values come in dp, need to convert the values to px
        int paddingLeftDp = attributes.getInt("placeholder_padding_left", 0);
        int paddingLeft = dpToPx(paddingLeftDp);

        int paddingRightDp = attributes.getInt("placeholder_padding_right", 0);
        int paddingRight = dpToPx(paddingRightDp);

        int paddingBottomDp = attributes.getInt("placeholder_padding_bottom", 0);
        int paddingBottom = dpToPx(paddingBottomDp);

        int paddingTopDp = attributes.getInt("placeholder_padding_top", 0);
        int paddingTop = dpToPx(paddingTopDp);

        text.setPaddingRelative(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * When absent, border_width defaults to 2 and border_radius to 0; both go unconverted to
     * BackgroundDrawable.create. A null forceState builds the full state list, and any other value
     * builds one drawable for that state key.
     */
    public static void setViewBackgroundColors(StringObjectMap attributes, View v, String forceState) {
        setViewBackgroundColors(
                attributes.get("background"),
                attributes.get("border"),
                attributes.getInt("border_width", 2),
                attributes.getInt("border_radius", 0),
                v,
                forceState);
    }

    /**
     * With no forced state, the view gets a pressed, selected, regular and disabled background
     * list.
     */
    public static void setViewBackgroundColors(StringObjectMap attributes, View v) {
        setViewBackgroundColors(attributes, v, null);
    }

    /**
     * Null or empty input yields 0, which as an ARGB int is fully transparent. Accepted forms are
     * those of Color.parseColor, such as "#RRGGBB", "#AARRGGBB" or a color name. Anything else is
     * rethrown as a RuntimeException that carries the bad string. No trimming is done, so "
     * #FF0000" fails.
     */
    public static int parseColor(final String color) {
        int result;

        if (TextUtils.isEmpty(color)) {
            result = 0;

        } else {
            try {
                result = Color.parseColor(color);

            } catch (Exception e) {
                throw new RuntimeException("failed to parse color: " + color, e);

            }
        }

        return result;
    }

    /**
     * The color and the border may each be a plain value, used for every state, or a JSONObject
     * keyed by state name; optString gives "" for a state key that is absent. Only a plain border
     * equal to "none" means no border. Example: color {"regular":"#FFFFFF","pressed":"#CCCCCC"}
     * with state "pressed" gives "#CCCCCC", and with state "disabled" gives "".
     */
    private static Drawable getColorState(Object color, Object border, Integer borderWidth, Integer cornerRadius, String state) {
        String backgroundColor = null;
        if (color != null) {
            if (color instanceof JSONObject) {
                backgroundColor = ((JSONObject) color).optString(state);
            } else {
                backgroundColor = color.toString();
            }
        }

        String borderColor = null;
        if (border != null) {
            if (border instanceof JSONObject) {
                borderColor = ((JSONObject) border).optString(state);
            } else {
                if (!"none".equals(border)) {
                    borderColor = border.toString();
                }
            }
        }
        return BackgroundDrawable.create(backgroundColor, borderColor, borderWidth, cornerRadius);
    }

    /**
     * StateListDrawable picks the first entry whose states all match, so order matters: pressed
     * wins over selected, and selected over enabled. The empty state set, added last, is the
     * fallback that serves a disabled view. A view that is both pressed and selected therefore
     * shows the pressed drawable. The "regular" key supplies the enabled entry.
     */
    public static void setViewBackgroundColors(Object backgroundColor, Object border, Integer borderWidth, Integer cornerRadius, View v, String forceState) {
        if (forceState != null) {
            Drawable background = getColorState(backgroundColor, border, borderWidth, cornerRadius, forceState);
            DeprecateUtils.setBackground(v, background);

        } else {
            Drawable pressed = getColorState(backgroundColor, border, borderWidth, cornerRadius, "pressed");
            Drawable enabled = getColorState(backgroundColor, border, borderWidth, cornerRadius, "regular");
            Drawable disabled = getColorState(backgroundColor, border, borderWidth, cornerRadius, "disabled");
            Drawable selected = getColorState(backgroundColor, border, borderWidth, cornerRadius, "selected");

            StateListDrawable states = new StateListDrawable();
            // The pressed and selected entries are skipped when their drawable is null; the
            // enabled and fallback entries are always added.
            if (pressed != null) {
                states.addState(new int[]{android.R.attr.state_pressed}, pressed);
            }
            if (selected != null) {
                states.addState(new int[]{android.R.attr.state_selected}, selected);
            }
            states.addState(new int[]{android.R.attr.state_enabled}, enabled);
            states.addState(new int[]{}, disabled);
            DeprecateUtils.setBackground(v, states);
        }
    }

    /**
     * Reads placeholder_text_color for the hint and text_color for the text, with the same
     * background, border and defaults as setViewBackgroundColors.
     */
    public static void setViewColors(StringObjectMap attributes, TextView text) {
        setViewColors(
                attributes.get("placeholder_text_color"),
                attributes.get("text_color"),
                attributes.get("background"),
                attributes.get("border"),
                attributes.getInt("border_width", 2),
                attributes.getInt("border_radius", 0),
                text);
    }

    /**
     * A null view is ignored. A String color goes straight to Color.parseColor, so an empty or bad
     * string throws IllegalArgumentException instead of the wrapped error from parseColor. A
     * JSONObject becomes a state list, and any other type is ignored. The background is always
     * rebuilt as a full state list.
     */
    public static void setViewColors(Object placeholderTextColor, Object textColor, Object backgroundColor, Object border, Integer borderWidth, Integer cornerRadius, TextView v) {
        if (v != null) {
            if (textColor != null) {
                if (textColor instanceof String) {
                    int color = Color.parseColor(textColor.toString());
                    v.setTextColor(color);
                } else if (textColor instanceof JSONObject) {
                    v.setTextColor(getColorListColors((JSONObject) textColor));
                }
            }

            if (placeholderTextColor != null) {
                if (placeholderTextColor instanceof String) {
                    int color = Color.parseColor(placeholderTextColor.toString());
                    v.setHintTextColor(color);
                } else if (placeholderTextColor instanceof JSONObject) {
                    v.setHintTextColor(getColorListColors((JSONObject) placeholderTextColor));
                }
            }

            setViewBackgroundColors(
                    backgroundColor,
                    border,
                    borderWidth,
                    cornerRadius,
                    v,
                    null);
        }
    }

    /**
     * Works like the overload above minus the hint color, and without its null check, so v must
     * not be null.
     */
    public static void setViewColors(Object textColor, Object backgroundColor, Object border, Integer borderWidth, Integer cornerRadius, TextView v) {
        if (textColor != null) {
            if (textColor instanceof String) {
                int color = Color.parseColor(textColor.toString());
                v.setTextColor(color);
            } else if (textColor instanceof JSONObject) {
                v.setTextColor(getColorListColors((JSONObject) textColor));
            }
        }

        setViewBackgroundColors(
                backgroundColor,
                border,
                borderWidth,
                cornerRadius,
                v,
                null);
    }

    /**
     * All three keys "pressed", "regular" and "disabled" must hold valid colors, since optString
     * turns a missing key into "" and Color.parseColor throws on that. There is no "selected" key;
     * the selected state reuses the pressed color. The first matching state set wins, so a
     * selected enabled view shows the pressed color, and the empty set at the end serves a
     * disabled view.
     */
    public static ColorStateList getColorListColors(JSONObject colors) {
        int colorPressed = Color.parseColor(colors.optString("pressed"));
        int colorEnabled = Color.parseColor(colors.optString("regular"));
        int colorDisabled = Color.parseColor(colors.optString("disabled"));

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_enabled},
                new int[]{}
        };
        int[] colorsArray = new int[]{
                colorPressed,
                colorPressed,
                colorEnabled,
                colorDisabled
        };
        return new ColorStateList(states, colorsArray);
    }

    /**
     * The int cast applies to the density alone, before the multiplication; at density 3.0 a size
     * of 24 gives 72.
     */
    public static int getImageToDPMultiplier(Context context, int size) {
        return (int) context.getResources().getDisplayMetrics().density * size;
    }

    /**
     * Null or empty gives -1. Otherwise each '|'-separated token is mapped alone and the results
     * are ORed, so the combined cases of fromComponentGravityToViewGravity never match here.
     * Example: "top|right" gives TOP | END. An empty token, as in "top||left", maps to CENTER,
     * which is ORed in as well.
     */
    public static int parseGravity(String gravity) {
        int result;

        if (TextUtils.isEmpty(gravity)) {
            result = -1;

        } else {
            result = 0;
            String[] tokens = gravity.split("\\|");
            for (String token : tokens) {
                result = result | fromComponentGravityToViewGravity(token);
            }

        }
        return result;
    }

    /**
     * The whole string is matched first, so combined forms like "bottom|center" are recognised
     * only when passed in one piece. Named sides use relative START and END, while the
     * first-letter fallback gives absolute LEFT and RIGHT. Null, empty or unmatched input defaults
     * to CENTER.
     */
    public static int fromComponentGravityToViewGravity(String gravity) {
        int gravityValue = Gravity.CENTER;

        if (!TextUtils.isEmpty(gravity)) {
            switch (gravity) {
                case "top|left":
                    gravityValue = Gravity.TOP | Gravity.START;
                    break;

                case "top":
                    gravityValue = Gravity.TOP;
                    break;

                case "top|center":
                case "top|center_horizontal":
                    gravityValue = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    break;

                case "top|right":
                    gravityValue = Gravity.TOP | Gravity.END;
                    break;

                case "left":
                    gravityValue = Gravity.START;
                    break;

                case "center_vertical|left":
                case "center|left":
                    gravityValue = Gravity.START | Gravity.CENTER_VERTICAL;
                    break;

                case "center_vertical":
                    gravityValue = Gravity.CENTER_VERTICAL;
                    break;

                case "center":
                case "center|center":
                    gravityValue = Gravity.CENTER;
                    break;

                case "right":
                    gravityValue = Gravity.END;
                    break;

                case "center_vertical|right":
                case "center|right":
                    gravityValue = Gravity.END | Gravity.CENTER_VERTICAL;
                    break;


                case "bottom|left":
                    gravityValue = Gravity.BOTTOM | Gravity.START;
                    break;

                case "bottom":
                    gravityValue = Gravity.BOTTOM;
                    break;

                case "bottom|center":
                case "bottom|center_horizontal":
                    gravityValue = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    break;

                case "bottom|right":
                    gravityValue = Gravity.BOTTOM | Gravity.END;
                    break;

                case "center_horizontal":
                    gravityValue = Gravity.CENTER_HORIZONTAL;
                    break;

                case "fill":
                    gravityValue = Gravity.FILL;
                    break;

                case "fill_horizontal":
                    gravityValue = Gravity.FILL_HORIZONTAL;
                    break;

                case "fill_vertical":
                    gravityValue = Gravity.FILL_VERTICAL;
                    break;

                default:
                    // Unlisted strings fall back on their first letter: "leftside" gives LEFT and
                    // "fill_both" gives FILL_HORIZONTAL. "center_horizontal|top" stays CENTER, and
                    // a string starting with any other letter also stays CENTER.
                    if (gravity.charAt(0) == 'l') {
                        gravityValue = Gravity.LEFT;

                    } else if (gravity.charAt(0) == 'r') {
                        gravityValue = Gravity.RIGHT;

                    } else if (gravity.charAt(0) == 'c') {
                        //center keeps the default value

                    } else if (gravity.charAt(0) == 'f') {
                        gravityValue = Gravity.FILL_HORIZONTAL;

                    } else if (gravity.charAt(0) == 't') {
                        gravityValue = Gravity.TOP;

                    } else if (gravity.charAt(0) == 'b') {
                        gravityValue = Gravity.BOTTOM;

                    }
                    break;
            }
        }
        return gravityValue;
    }

    /**
     * text_size is a multiplier on the base_text_size integer resource, not a size in sp itself:
     * if the resource held 14, a text_size of 1.5 would yield 21. Parsing through toString lets
     * any Number type work; a null textSize throws.
     */
    public static float fromComponentTextSizeToSP(Context context, Number textSize) {
        //get the number from the base_text_size integer resource
        Float scale = Float.parseFloat(textSize.toString());
        return scale * context.getResources().getInteger(R.integer.base_text_size);
    }

    /**
     * Null returns -1. Negative numbers are returned unscaled, so MATCH_PARENT (-1) and
     * WRAP_CONTENT (-2) survive conversion. Fractions are dropped twice, first by intValue and
     * then by the cast of the scaled float. So 2.7 dp is treated as 2, and 3 dp at density 1.5
     * gives 4 px.
     */
    public int dpToPx(Number number) {
        int size;

        if (number == null) {
            size = -1;

        } else {
            size = number.intValue();
            if (size >= 0) {
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, displayMetrics);
                size = (int) px;
            }
        }

        return size;
    }

    /**
     * Applies, in order: the "value" text (raw or HTML), a height that defaults to 100 dp even
     * with no height key, text size, text and background colors, typeface, gravity (default
     * "left", which is START), strike-through, then padding and margins. Strike-through is only
     * ever added, so a reused view keeps it once set. The margins take effect only if the view
     * already has layout params of a handled type.
     */
    public static void handleTextView(TextView textView, StringObjectMap attributes, Context context) {
        ViewUtils viewUtils = new ViewUtils(context);
        ViewUtils.setTextViewText(
                textView,
                attributes.getAndCast("from_html", false),
                attributes.getAndCast("value", ""));

        textView.setHeight(viewUtils.dpToPx(attributes.getAndCast("height", 100)));

        float textSize = fromComponentTextSizeToSP(context, attributes.getAndCast("text_size", 1f));
        textView.setTextSize(textSize);

        ViewUtils.setViewColors(attributes, textView);
        ViewUtils.applyTextViewStyle(textView, attributes.getAndCast("text_style", "normal"));

        String gravityAttribute = attributes.getAndCast("gravity", "left");
        if (gravityAttribute != null) {
            int gravity = ViewUtils.fromComponentGravityToViewGravity(gravityAttribute);
            textView.setGravity(gravity);
        }

        boolean strike = attributes.getAndCast("strike_thru", false);
        if (strike) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        viewUtils.setPaddingFromAttributes(attributes, textView);
        viewUtils.setMarginFromAttributes(attributes, textView);
    }

    /**
     * Unlike the map-based overload, this reads "text" instead of "value" and sets no height,
     * padding or margins. A missing text_style leaves the typeface unchanged, and a missing
     * gravity leaves the view's gravity alone; text_size defaults to a multiplier of 1.
     */
    public static void handleTextView(TextView textView, BaseComponentElement componentElement) {
        boolean fromHtml = componentElement.getBooleanComponentAttribute("from_html", false);
        setTextViewText(textView, fromHtml, componentElement.getStringComponentAttribute("text"));

        setViewColors(componentElement.getParsedAttributes(), textView);
        Number textSize = (Number) componentElement.getComponentAttribute("text_size", 1f);
        textView.setTextSize(fromComponentTextSizeToSP(textView.getContext(), textSize));

        String textStyle = componentElement.getComponentAttribute("text_style");
        applyTextViewStyle(textView, textStyle);

        String gravityAttribute = componentElement.getComponentAttribute("gravity");
        if (gravityAttribute != null) {
            int gravity = fromComponentGravityToViewGravity(gravityAttribute);
            textView.setGravity(gravity);
        }

        boolean strike = componentElement.getComponentAttribute("strike_thru", false);
        if (strike) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * Only "italic" and "bold" add a tag pair; any other style, or null, adds no wrapper. The text
     * itself is not escaped, so any markup inside it is parsed as HTML too.
     */
    public static Spanned convertToHtmlStyle(String text, String style) {
        String start = "";
        String end = "";

        if (style != null) {
            switch (style) {
                case "italic":
                    start = "<i>";
                    end = "</i>";
                    break;

                case "bold":
                    start = "<b>";
                    end = "</b>";
                    break;
            }
        }

        return Html.fromHtml(start + text + end);
    }

    /**
     * Null or empty text clears the view. With fromHtml set, the string is parsed as HTML;
     * otherwise it is shown literally.
     */
    public static void setTextViewText(TextView textView, boolean fromHtml, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setText("");

        } else {
            if (fromHtml) {
                textView.setText(Html.fromHtml(text));

            } else {
                textView.setText(text);

            }
        }
    }

    /**
     * Null or empty leaves the current typeface. "italic" passes a null typeface with the ITALIC
     * style, so TextView uses the default family in italic. "bold" uses DEFAULT_BOLD. Any other
     * value, including "normal", resets to DEFAULT.
     */
    public static void applyTextViewStyle(TextView text, String textStyle) {
        if (!TextUtils.isEmpty(textStyle)) {
            switch (textStyle) {
                case "italic":
                    text.setTypeface(null, Typeface.ITALIC);
                    break;

                case "bold":
                    text.setTypeface(Typeface.DEFAULT_BOLD);
                    break;

                default:
                    //applies normal
                    text.setTypeface(Typeface.DEFAULT);
                    break;
            }
        }
    }

    /**
     * Only a null url hides the image, with GONE so it takes no space; an empty url still goes to
     * ImageFetcher and leaves the view shown. The view is made visible right after the fetch call,
     * whether or not the image loads.
     */
    public static void populateImageView(Context context, String url, ImageView imageView) {
        if (url != null) {
            ImageFetcher.getAsyncImageView(context, url, imageView);
            imageView.setVisibility(View.VISIBLE);

        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Here -1 stands for unset: a width or height of -1 becomes WRAP_CONTENT, and a weight of -1
     * becomes 0. So -1 cannot request MATCH_PARENT through this method; other values, including
     * WRAP_CONTENT (-2), go through as given.
     */
    public static LinearLayout.LayoutParams getLinearLayoutParams(int width, int height, float weight) {
        int lpWidth = width == -1 ? ViewGroup.LayoutParams.WRAP_CONTENT : width;
        int lpHeight = height == -1 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
        float layoutWeight = weight == -1 ? 0.0f : weight;
        return new LinearLayout.LayoutParams(lpWidth, lpHeight, layoutWeight);
    }

    /**
     * The mask drops the alpha byte, and the format gives six upper-case hex digits: 0x80FF8000
     * becomes "#FF8000", and 0xFF00000A becomes "#00000A".
     */
    public static String hexColor(int rgb) {
        return String.format("#%06X", (0xFFFFFF & rgb));
    }

    /**
     * Below API 17, 30 is added before scaling. Example with paddingCheckbox 10 at density 2.0:
     * API 16 gives round(40 × 2) = 80 px, while API 17 and up give 20 px.
     */
    public static int calcCheckboxPadding(Context context, int paddingCheckbox) {
        final boolean isHackNeeded = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
        final float scale = context.getResources().getDisplayMetrics().density;
        int padding;

        if (isHackNeeded) {
            padding = Math.round((paddingCheckbox + 30) * scale);
        } else {
            padding = Math.round(paddingCheckbox * scale);
        }
        return padding;
    }

    /**
     * Reads from data the title "t" (the app name if absent), the message "m", the image url "i",
     * the notification id "nid", and up to three action pairs "adN"/"atN". Picasso's get() loads
     * the image synchronously and does not run on the main thread. So when "i" is set, this must
     * be called from a background thread.
     */
    public static void notify(Context context, String notificationTag, String notificationIdExtraKey, Bundle data) {
        final String appName = Utils.getAppName(context.getApplicationContext());
        final String title = data.getString("t", appName);
        final String msg = data.getString("m");
        final String image = data.getString("i");
        final String nid = data.getString("nid");
        // Without "nid", the id is the hash of a random UUID, so each such notification stands
        // alone rather than replacing an earlier one; a non-numeric "nid" throws
        // NumberFormatException.
        final int notificationId = nid == null ? UUID.randomUUID().hashCode() : Integer.parseInt(nid);
        final String notificationIdString = String.valueOf(notificationId);
        Bitmap imageBitmap = null;

        if (!TextUtils.isEmpty(image)) {
            try {
                imageBitmap = Picasso.with(context).load(image).get();

            } catch (Exception e) {
                log.w("failed to get notification image: " + image, e);
                // Returning here means a failed image load drops the whole notification, not only
                // the picture.
                return;
            }
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The launch intent carries every entry of data as extras, plus the id as a string under
        // notificationIdExtraKey when that key is given.
        final Intent activityIntent = new Intent(context, InitActivity.class).putExtras(data);
        if (!TextUtils.isEmpty(notificationIdExtraKey)) {
            activityIntent.putExtra(notificationIdExtraKey, notificationIdString);
        }
        // The notification id doubles as the request code, so notifications with different ids get
        // separate PendingIntents. Reposting the same id replaces the earlier intent's extras
        // because of FLAG_UPDATE_CURRENT.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final NotificationCompat.Style style;

        // Without an image, the message gets the expanded text style; with one, the big picture
        // style repeats the title and message as its expanded title and summary.
        if (imageBitmap == null) {
            style = new NotificationCompat.BigTextStyle().bigText(msg);

        } else {
            style = new NotificationCompat.BigPictureStyle()
                    .bigPicture(imageBitmap)
                    .setBigContentTitle(title)
                    .setSummaryText(msg);
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(style)
                .setContentIntent(contentIntent);

        // Actions are read in the order 1, 2, 3. The loop stops at the first action that lacks its
        // data or title or holds invalid JSON, so a gap ends the list. With ad1/at1 and ad3/at3
        // but no ad2, only the first action is added.
        for (int i = 0; i < 3; ++i) {
            final String actionTag = Integer.toString(i + 1);
            final String actionData = data.getString("ad" + actionTag);

            if (TextUtils.isEmpty(actionData)) {
                break;
            }

            final String actionTitle = data.getString("at" + actionTag);
            if (TextUtils.isEmpty(actionTitle)) {
                break;
            }

            // Each action gets its own copy of data, so keys set for one action do not leak into
            // the next. JSON keys overwrite bundle entries of the same name. Every value is stored
            // as a string through optString, so a nested object or a number arrives as its text.
            final Bundle actionExtras = new Bundle(data);
            if (!TextUtils.isEmpty(notificationIdExtraKey)) {
                actionExtras.putString(notificationIdExtraKey, notificationIdString);
            }

            try {
                final JSONObject actionJson = new JSONObject(actionData);
                Iterator<String> keys = actionJson.keys();
                while(keys.hasNext()){
                    String name = keys.next();
                    final String value = actionJson.optString(name);
                    actionExtras.putString(name, value);
                }

            } catch (JSONException e) {
                break;
            }

            // Uses the same request code as the content intent; its own intent action keeps this
            // pending intent apart, so FLAG_UPDATE_CURRENT does not give the others its extras.
            final Intent actionActivityIntent = new Intent(context, InitActivity.class).setAction("ad" + actionTag).putExtras(actionExtras);
            final PendingIntent actionIntent = PendingIntent.getActivity(context, notificationId, actionActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // An icon id of 0 adds the action with no icon.
            builder.addAction(0, actionTitle, actionIntent);
        }

        // Posting under the same tag and id replaces an existing notification instead of adding a
        // new one.
        notificationManager.notify(notificationTag, notificationId, builder.build());
    }

    /**
     * Null, empty or unknown names leave the current scale type unchanged.
     */
    public static void setImageScaleType(String scaleType, ImageView imageView) {
        if (!TextUtils.isEmpty(scaleType)) {
            switch (scaleType) {
                case "center":
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    break;

                case "center_crop":
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;

                case "center_inside":
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    break;

                case "fit_center":
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;

                case "fit_end":
                    imageView.setScaleType(ImageView.ScaleType.FIT_END);
                    break;

                case "fit_start":
                    imageView.setScaleType(ImageView.ScaleType.FIT_START);
                    break;

                case "fit_xy":
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;

                case "matrix":
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    break;
            }
        }
    }

    public static GradientDrawable.Orientation parseOrientation(String colorString) {
        int orientation = -1;
        GradientDrawable.Orientation result = GradientDrawable.Orientation.TOP_BOTTOM;

        if (colorString != null) {
            if (colorString.startsWith("@")) {
                final int colonIndex = colorString.indexOf(':');
                if (colonIndex != -1) {
                    final String orientationString = colorString.substring(1, colonIndex);
                    switch (orientationString) {
                        case "top_bottom":
                            orientation = 0;
                            break;

                        case "tr_bl":
                            orientation = 1;
                            break;

                        case "right_left":
                            orientation = 2;
                            break;

                        case "br_tl":
                            orientation = 3;
                            break;

                        case "bottom_top":
                            orientation = 4;
                            break;

                        case "bl_tr":
                            orientation = 5;
                            break;

                        case "left_right":
                            orientation = 6;
                            break;

                        case "tl_br":
                            orientation = 7;
                            break;
                    }

                    // The -1 left by an unknown name matches no case, so the TOP_BOTTOM default
                    // stands.
                    switch (orientation) {
                        case 0:
                            result = GradientDrawable.Orientation.TOP_BOTTOM;
                            break;

                        case 1:
                            result = GradientDrawable.Orientation.TR_BL;
                            break;

                        case 2:
                            result = GradientDrawable.Orientation.RIGHT_LEFT;
                            break;

                        case 3:
                            result = GradientDrawable.Orientation.BR_TL;
                            break;

                        case 4:
                            result = GradientDrawable.Orientation.BOTTOM_TOP;
                            break;

                        case 5:
                            result = GradientDrawable.Orientation.BL_TR;
                            break;

                        case 6:
                            result = GradientDrawable.Orientation.LEFT_RIGHT;
                            break;

                        case 7:
                            result = GradientDrawable.Orientation.TL_BR;
                            break;

                    }
                }
            }
        }

        return result;
    }

    public static int[] parseColors(String colorsString) {
        final int[] colors;

        if (TextUtils.isEmpty(colorsString)) {
            colors = null;

        } else {
            int startIndex = colorsString.indexOf(":");
            if (startIndex == -1) {
                startIndex = colorsString.indexOf("@");
            }

            String colorsPart;
            if (startIndex == -1) {
                colorsPart = colorsString;

            } else {
                colorsPart = colorsString.substring(startIndex + 1);
            }

            final String[] tokens = colorsPart.split(",");
            colors = new int[tokens.length];

            for (int i = 0; i < tokens.length; ++i) {
                colors[i] = parseColor(tokens[i]);
            }
        }

        return colors;
    }

    //flag property to get the current direction flag
    //0 for default direction, 1 if  is RTL direction
    private static int direction;

    /**
     * Counts only direct children that are VISIBLE; INVISIBLE and GONE children are left out, and
     * nested descendants are not looked at.
     */
    public static int getVisibilityChildCount(ViewGroup viewGroup) {
        int visibilityChildCount = 0;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                visibilityChildCount++;
            }
        }

        return visibilityChildCount;
    }

    /**
     * Reads "left_to_right" or "ltr" as 0 and "right_to_left" or "rtl" as 1; returns -1 for null
     * or unknown strings. As a side effect it records the last recognised direction in the static
     * field read by getDirection, so the order of calls decides what getDirection reports.
     */
    public static int getIntLayoutDirection(String strDirection) {
        int i = -1;

        if (strDirection != null) {
            if (strDirection.equals("left_to_right") || strDirection.equals("ltr")) {
                i = View.LAYOUT_DIRECTION_LTR;
                direction = View.LAYOUT_DIRECTION_LTR;

            } else if (strDirection.equals("right_to_left") || strDirection.equals("rtl")) {
                i = View.LAYOUT_DIRECTION_RTL;
                direction = View.LAYOUT_DIRECTION_RTL;
            }
        }

        return i;
    }

    /**
     * The direction string is resolved with rising priority: the pipeline output's
     * theme_direction, then the flow model's language_direction, then the view model's own
     * direction attribute. Values starting with "in:" or "out:" go to Utils.parseAttributeValue,
     * and its result is read as the direction. Below API 17 the string stays empty, the result is
     * -1, and the shared direction field is left as it was. pipeline and viewModel are only used
     * on API 17 and up.
     */
    public static int getLayoutDirection(Context context, Pipeline pipeline, ViewModel viewModel) {
        String strDirection = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            strDirection = pipeline.getOut().optString("theme_direction");
            // A missing theme_direction falls back to "ltr", so unless a flow or view attribute
            // overrides it, the result is left to right.
            if(TextUtils.isEmpty(strDirection)){
                strDirection = "ltr";
            }
            strDirection = viewModel.getFlowModel().getAttributes().getAndCast("language_direction", strDirection);
            strDirection = viewModel.getAttributes().getAndCast("direction", strDirection);

            if (strDirection.startsWith("in:")
                    || strDirection.startsWith("out:")) {
                strDirection = Utils.parseAttributeValue(context, strDirection, pipeline);
            }
        }

        return getIntLayoutDirection(strDirection);
    }

    /**
     * Returns the last direction recognised by getIntLayoutDirection anywhere in the process;
     * before any such call it is 0, the left-to-right value.
     */
    public static int getDirection() {
        return direction;
    }
}
