/*
 * Builds the navigation bar for one view of a flow. It inflates the default layout, mirrors the
 * button margins for LTR or RTL, shows a "step X of N" label and configures four text buttons
 * (next, next2, back, back2) through setupNavButton. Each button reads the component attributes
 * that start with its prefix. Clicks fire component events through fireComponentEvent, optionally
 * after validation and an analytics report. An overflow button appears only when "more_buttons"
 * resolves to a non-empty JSON array, and its popup menu is rebuilt from that array on every
 * click.
 */
package com.rennevex.components;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.model.StringObjectMap;
import com.rennevex.sdk.R;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavButtonsComponentElement extends BaseComponentElement {

    private static final Logger log = Logger.getLogger(NavButtonsComponentElement.class);

    /**
     * Resolved once in the constructor rather than on each getView call; null or an empty array
     * hides the overflow button.
     */
    private final JSONArray moreButtons;
    private boolean nextValidator;
    private boolean nextSecondValidator;
    private boolean backValidator;
    private boolean backSecondValidator;

    public NavButtonsComponentElement(BaseActivity context,
                                      ComponentModel component,
                                      Pipeline pipeline) {
        super(context, component, pipeline);
        // The cast means any resolved value other than null or a JSONArray throws
        // ClassCastException while the element is being built.
        moreButtons = (JSONArray) pipeline.getValue(context, getParsedAttributes().get("more_buttons"));
    }

    @Override
    public View getView(ViewGroup root) {
        View v = inflateDefaultLayout();
        ((LinearLayout) ViewUtils.viewById(v, R.id.layoutNav)).setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);

        ViewUtils viewUtils = new ViewUtils(context);

        ImageButton btnMore = (ImageButton) ViewUtils.viewById(v, R.id.buttonMore);

        TextView btnNext = (TextView) ViewUtils.viewById(v, R.id.buttonNext);
        TextView btnNextSecond = (TextView) ViewUtils.viewById(v, R.id.buttonNext2);

        TextView btnBack = (TextView) ViewUtils.viewById(v, R.id.buttonBack);
        TextView btnBackSecond = (TextView) ViewUtils.viewById(v, R.id.buttonBack2);


        // In LTR the next button gets a left margin and back a right margin, and RTL mirrors this.
        // Any other direction value keeps the margins from the layout XML. For example,
        // next_spacing 8 becomes dpToPx(8) pixels.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            LinearLayout.LayoutParams btnNextLayoutParams = (LinearLayout.LayoutParams) btnNext.getLayoutParams();
            btnNextLayoutParams.leftMargin = viewUtils.dpToPx(getParsedAttributes().getInt("next_spacing"));
            btnNext.setLayoutParams(btnNextLayoutParams);

            LinearLayout.LayoutParams btnBackLayoutParams = (LinearLayout.LayoutParams) btnBack.getLayoutParams();
            btnBackLayoutParams.rightMargin = viewUtils.dpToPx(getParsedAttributes().getInt("back_spacing"));
            btnBack.setLayoutParams(btnBackLayoutParams);
        } else if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            LinearLayout.LayoutParams btnNextLayoutParams = (LinearLayout.LayoutParams) btnNext.getLayoutParams();
            btnNextLayoutParams.rightMargin = viewUtils.dpToPx(getParsedAttributes().getInt("next_spacing"));
            btnNext.setLayoutParams(btnNextLayoutParams);

            LinearLayout.LayoutParams btnBackLayoutParams = (LinearLayout.LayoutParams) btnBack.getLayoutParams();
            btnBackLayoutParams.leftMargin = viewUtils.dpToPx(getParsedAttributes().getInt("back_spacing"));
            btnBack.setLayoutParams(btnBackLayoutParams);
        }

        TextView textSteps = (TextView) ViewUtils.viewById(v, R.id.textSteps);
        // getIndexInFlow is zero-based, hence +1: index 0 in a flow of 5 views shows step 1 of 5.
        // RTL uses its own string resource.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            textSteps.setText(getResources().getString(R.string.taskstepsof1, component.getViewModel().getIndexInFlow() + 1, component.getViewModel().getFlowModel().getNumberOfViews()));
        else
            textSteps.setText(getResources().getString(R.string.taskstepsof, component.getViewModel().getIndexInFlow() + 1, component.getViewModel().getFlowModel().getNumberOfViews()));
        // Defaults to "on". A value other than the three handled here leaves the label's
        // visibility as inflated.
        Object showSteps = getComponentAttribute("show_steps_indication", "on");
        if (showSteps.equals("invisible")) {
            textSteps.setVisibility(View.INVISIBLE);
        } else if (showSteps.equals("off")) {
            textSteps.setVisibility(View.GONE);
        } else if (showSteps.equals("on")) {
            textSteps.setVisibility(View.VISIBLE);
        }

        setupNavButton("next", btnNext);
        setupNavButton("next2", btnNextSecond);
        setupNavButton("back", btnBack);
        setupNavButton("back2", btnBackSecond);

        // An empty array is treated like null, so the button is both hidden and made
        // non-clickable.
        if (moreButtons != null && moreButtons.length() != 0) {
            btnMore.setVisibility(View.VISIBLE);
            btnMore.setClickable(true);
            btnMore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A new PopupMenu is built on each click, so items are never added twice
                    // across clicks.
                    PopupMenu popupMenu = new PopupMenu(context, v);
                    for (int i = 0; i < moreButtons.length(); i++) {
                        try {
                            // Each item is parsed in its own try block: an item without "text"
                            // makes getString throw, gets logged and is skipped while the rest are
                            // still added. A missing click_action becomes "" and a missing
                            // action_data becomes null.
                            JSONObject o = moreButtons.getJSONObject(i);
                            String itemText = o.getString("text");
                            final String itemClickAction = o.optString("click_action");
                            final JSONObject itemActionData = o.optJSONObject("action_data");

                            MenuItem menuItem = popupMenu.getMenu().add(itemText);
                            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The bundle is built and the pipeline updated at the moment
                                    // the item is chosen, then the item's own action is fired with
                                    // that bundle.
                                    Bundle data = Utils.getActionBundleAndUpdatePipeline(pipeline, itemClickAction, true, itemActionData, context);
                                    fireComponentEvent(component, itemClickAction, data);
                                    // Returning true marks the menu click as handled.
                                    return true;
                                }
                            });
                        } catch (JSONException e) {
                            log.e("Failed to parse nav buttons (more) menu item " + i, e);
                        }
                    }
                    popupMenu.show();
                }
            });
        } else {
            btnMore.setVisibility(View.GONE);
            btnMore.setClickable(false);
        }

        return v;
    }

    /**
     * Every helper builds its attribute keys from attrPrefix. For example, "back2" reads
     * back2_label, back2_text_size, back2_padding_*, back2_action, back2_background and
     * show_back2.
     */
    private void setupNavButton(String attrPrefix, TextView textView) {
        applyAttributeText(attrPrefix, textView);
        applyAttributePadding(attrPrefix, textView);
        applyAttributeAction(attrPrefix, textView);
        applyAttributeBackground(attrPrefix, textView);
        applyAttributeVisibility(attrPrefix, textView);
    }

    private void applyAttributeVisibility(String attrPrefix, TextView textView) {
        String showKey = "show_" + attrPrefix;
        // Buttons are hidden unless show_<prefix> is true; a missing show_next leaves the next
        // button GONE.
        boolean show = getBooleanComponentAttribute(showKey, false/*defVal*/);
        if (show) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void applyAttributeBackground(String attrPrefix, TextView textView) {
        StringObjectMap attributes = getParsedAttributes();
        String textColorKey = attrPrefix + "_text_color";
        Object textColor = attributes.get(textColorKey);
        String backgroundColorKey = attrPrefix + "_background";
        Object backgroundColor = attributes.get(backgroundColorKey);
        // border and border_width are not prefixed, so all four buttons share them; the width
        // defaults to 2.
        Object border = attributes.get("border");
        int borderWidth = attributes.getInt("border_width", 2);
        ViewUtils.setViewColors(textColor, backgroundColor, border, borderWidth, null, textView);
    }

    private void applyAttributeText(String attrPrefix, TextView textView) {
        String textSizeKey = attrPrefix + "_text_size";
        // Text size changes only when the attribute is present; otherwise the layout's size stays.
        Number number = (Number) getComponentAttribute(textSizeKey);
        if (number != null) {
            float textSize = ViewUtils.fromComponentTextSizeToSP(context, number);
            textView.setTextSize(textSize);
        }
        String textLabelKey = attrPrefix + "_label";
        // A missing label becomes "", which clears any text the layout gave the button.
        String textLabel = getComponentAttribute(textLabelKey, /*defVal*/ "");
        textView.setText(textLabel);
    }

    private void applyAttributeAction(String attrPrefix, TextView textView) {
        String validatorKey = attrPrefix + "_validator";
        // The validator flag and the action are read once, when getView runs. The event name and
        // analytics attributes are read inside onClick, at click time.
        final boolean validator = getComponentAttribute(validatorKey, /*defVal*/ false);
        final String actionKey = attrPrefix + "_action";
        final String action = (String) getComponentAttribute(actionKey);
        final String actionEventAttr = attrPrefix + "_action_event";
        final String actionAnalyticsAttr = attrPrefix + "_action_analytics";
        textView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // With the validator flag set, a click that fails validateViewElement does
                // nothing: no analytics report and no event.
                if (!validator || validateViewElement()) {
                    String clickActionEvent = (String) getComponentAttribute(actionEventAttr);
                    // Analytics is reported only when an event name is set. The analytics object
                    // is resolved through the pipeline and flattened to a string map, and the
                    // report is sent before the action fires.
                    if (!TextUtils.isEmpty(clickActionEvent)) {
                        JSONObject clickActionAnalytics = (JSONObject) getComponentAttribute(actionAnalyticsAttr);
                        JSONObject parsedAttributes = Utils.getParsedAttributes(context, clickActionAnalytics, pipeline);
                        Map<String, String> attributes = JsonUtils.objectToArrayMap(parsedAttributes);
                        context.getAnalytics().simpleReport(clickActionEvent, attributes);
                    }
                    // Unlike the overflow items, these buttons fire with no action data.
                    fireComponentEvent(component, action, null /* action data */);
                }
            }

        });
    }

    private void applyAttributePadding(String attrPrefix, TextView textView) {
        // Each side keeps the button's current padding unless its attribute is given in dp. For
        // example, next_padding_top 4 sets only the top padding, to dpToPx(4).
        int bottom, top, left, right;
        ViewUtils viewUtils = getViewUtils();
        bottom = textView.getPaddingBottom();
        Number bottomNumber = (Number) getComponentAttribute(attrPrefix + "_padding_bottom");
        if (bottomNumber != null) {
            bottom = viewUtils.dpToPx(bottomNumber);
        }
        top = textView.getPaddingTop();
        Number topNumber = (Number) getComponentAttribute(attrPrefix + "_padding_top");
        if (topNumber != null) {
            top = viewUtils.dpToPx(topNumber);
        }
        left = textView.getPaddingLeft();
        Number leftNumber = (Number) getComponentAttribute(attrPrefix + "_padding_left");
        if (leftNumber != null) {
            left = viewUtils.dpToPx(leftNumber);
        }
        right = textView.getPaddingRight();
        Number rightNumber = (Number) getComponentAttribute(attrPrefix + "_padding_right");
        if (rightNumber != null) {
            right = viewUtils.dpToPx(rightNumber);
        }
        textView.setPadding(left, top, right, bottom);
    }

    @Override
    protected String[] getTranslateAttributes() {
        // The label, action, color, spacing and show keys are listed for all four prefixes;
        // padding, text size, validator and analytics keys are not.
        return new String[]{
                "back_text_color",
                "next_text_color",

                "next_background",
                "back_background",
                "back2_text_color",
                "next2_text_color",
                "next2_background",
                "back2_background",

                "back_spacing",
                "next_spacing",

                "show_back",
                "show_back2",
                "show_next",
                "show_next2",
                "next_label",
                "back_label",
                "next_action",
                "next2_action",
                "back_action",
                "back2_action",
                "back2_label",
                "next2_label"
        };
    }

}
