/*
 * Renders a list of text rows in which one row is styled as selected, with optional per-row
 * images. The constructor fills in default styles, setSelectionAttributes and setItemAttributes
 * replace them, and setSelected records a value and a position and then asks the list to redraw.
 * getView inflates or recycles a row, compares the first line of the row text with the first line
 * of the selected value, and styles the row through toggleSelectionAttributes. Colors and text
 * sizes are applied on every draw. Border width, minimum height and text padding are applied only
 * when a row is inflated.
 */
package com.rennevex.adapters;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SamplesTextAdapter extends ArrayAdapter<String> {
    /**
     * Raw text of the selected item. Null means nothing is selected and every row gets item
     * styling. Only its first line is compared with the rows.
     */
    private String selected;
    /**
     * Position of the one row that may show selection styling among rows sharing the selected
     * label. With -1, the first matching row that getView draws claims it, and its position is
     * stored here.
     */
    private int currentSelected;
    /**
     * Per-position image URLs, set only by the longer constructor. getView reads them by position,
     * so the list needs at least one entry per item.
     */
    private ArrayList<String> imageUrlList = null;
    private String imgSelectedUrl;
    private boolean showVImage;
    private boolean showValue = true;
    private JSONArray jsonArray = null;
    private BaseActivity context;
    private int resItemLayout;
    private int selectionBackgroundColor;
    private int selectionBorderColor;
    private int selectionTextColor;
    /**
     * Typed as Number but cast to Float in toggleSelectionAttributes, so any value stored here
     * must be a Float.
     */
    private Number selectionTextSize;
    private int itemBorderWidth;
    private int internalPadding;
    private int itemMinHeight;
    private int itemBackgroundColor;
    private int itemTextColor;
    private Number itemTextSize;
    private int itemBorderColor;
    /**
     * Compared with View.LAYOUT_DIRECTION_RTL only when a row is inflated.
     */
    private int direction;

    /**
     * Defaults are white background and border, black text, component text size 1 in both states,
     * zero border width and padding, a 48 dp minimum row height, and the selected image shown.
     */
    public SamplesTextAdapter(BaseActivity context,
                              int resource, ArrayList<String> objects, String imgSelectedUrl, int direction) {
        super(context, resource, objects);
        this.resItemLayout = resource;
        this.context = context;
        this.imgSelectedUrl = imgSelectedUrl;
        this.showVImage = true;
        this.selectionBackgroundColor = ViewUtils.parseColor("#FFFFFF");
        this.selectionBorderColor = ViewUtils.parseColor("#FFFFFF");
        this.selectionTextColor = ViewUtils.parseColor("#000000");
        this.selectionTextSize = ViewUtils.fromComponentTextSizeToSP(context, 1);
        this.itemBorderWidth = 0;
        this.internalPadding = 0;
        this.itemMinHeight = context.getViewUtils().dpToPx(48);
        this.itemBackgroundColor = ViewUtils.parseColor("#FFFFFF");
        this.itemTextColor = ViewUtils.parseColor("#000000");
        this.itemTextSize = ViewUtils.fromComponentTextSizeToSP(context, 1);
        this.itemBorderColor = ViewUtils.parseColor("#FFFFFF");
        this.direction = direction;
    }

    /**
     * Adds per-row images, the switch that hides values, and the JSON entries that getView reads
     * by the same position as the items.
     */
    public SamplesTextAdapter(BaseActivity context,
                              int resource, ArrayList<String> objects, ArrayList<String> imageUrlList, String imgSelectedUrl, boolean showValue, JSONArray jsonArray, int direction) {
        this(context, resource, objects, imgSelectedUrl, direction);
        this.imageUrlList = imageUrlList;
        this.showValue = showValue;
        this.jsonArray = jsonArray;
        this.direction = direction;
    }

    /**
     * Passing -1 as position lets getView hand the selection to the first row with a matching
     * label. notifyDataSetChanged makes visible rows redraw with the new styles.
     */
    public void setSelected(String value, int position) {
        selected = value;
        currentSelected = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(resItemLayout, null);
            if (direction == View.LAYOUT_DIRECTION_RTL) {
                convertView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            viewHolder = new ViewHolder();
            viewHolder.text =
                    ViewUtils.viewById(convertView, R.id.text);
            viewHolder.selected =
                    ViewUtils.viewById(convertView, R.id.selected);
            viewHolder.imageView =
                    ViewUtils.viewById(convertView, R.id.imageView);
            viewHolder.border =
                    ViewUtils.viewById(convertView, R.id.border);
            viewHolder.background = ViewUtils.viewById(convertView, R.id.background);
            // Border and background are optional in the item layout. The text view is required,
            // because it is used below without a null check.
            if (viewHolder.border != null) {
                viewHolder.border.setPadding(itemBorderWidth, itemBorderWidth, itemBorderWidth, itemBorderWidth);
                viewHolder.border.setMinimumHeight(itemMinHeight);
            }
            // Only the left padding is set, and only here, so a later change to internalPadding
            // never reaches rows that are being recycled.
            viewHolder.text.setPadding(internalPadding, 0, 0, 0);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String itemText = getItem(position);
        viewHolder.text.setText(itemText);
        if (selected != null) {
            // Labels are the text before the first line break, so "Red\nextra" and "Red" count as
            // the same item.
            String itemLabel = getLabel(itemText);
            String selectedLabel = getLabel(selected);

            if (selectedLabel.equals(itemLabel)) {
                // Example: currentSelected is -1 and rows 2 and 5 are both labelled "A". Row 2 is
                // drawn first and sets currentSelected to 2, so row 5 then gets item styling.
                if(currentSelected == position || (currentSelected == -1)){
                    currentSelected = position;
                    toggleSelectionAttributes(viewHolder, true);
                } else {
                    toggleSelectionAttributes(viewHolder, false);
                }
                // The check image is fetched for every row whose label matches, even one styled as
                // unselected. For such a row, selectedImageToggle has already made the view
                // INVISIBLE.
                if (showVImage) {
                    ImageFetcher.getAsyncImageView(context, imgSelectedUrl, viewHolder.selected);
                }
            } else {
                toggleSelectionAttributes(viewHolder, false);
            }
        } else {
            toggleSelectionAttributes(viewHolder, false);
        }
        // When values are hidden, the text is made invisible only if entry "value" at the same
        // index equals the row text. This relies on jsonArray lining up with the items, and a
        // non-null jsonArray is required here. Recycled rows are made visible again first.
        viewHolder.text.setVisibility(View.VISIBLE);
        if (!showValue) {
            final JSONObject jsonObject = jsonArray.optJSONObject(position);
            if (jsonObject != null) {
                String val = jsonObject.optString("value");
                String item = getItem(position);
                if (val.equals(item)) {
                    viewHolder.text.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (imageUrlList != null) {
            // "NONE" is compared exactly, so any other string, including an empty one, is passed
            // to the fetcher as a URL.
            String imageUrl = imageUrlList.get(position);
            // "NONE" marks a row with no image, so a recycled row's image view is hidden.
            if (imageUrl.compareTo("NONE") != 0) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                ImageFetcher.getAsyncImageView(context, imageUrl, viewHolder.imageView);
            } else {
                viewHolder.imageView.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * When showVImage is false the check image is GONE and takes no space. Otherwise it switches
     * between VISIBLE and INVISIBLE, which keeps its space in both states.
     */
    private void selectedImageToggle(ViewHolder viewHolder, int visible) {
        if (showVImage) {
            viewHolder.selected.setVisibility(visible);
        } else {
            viewHolder.selected.setVisibility(View.GONE);
        }
    }

    /**
     * Each call sets text color, text size, background and border together from one of the two
     * style sets, so a recycled row never keeps the previous row's look.
     */
    private void toggleSelectionAttributes(ViewHolder viewHolder, boolean selected) {
        if (selected) {
            selectedImageToggle(viewHolder, View.VISIBLE);
            viewHolder.text.setTextColor(selectionTextColor);
            viewHolder.text.setTextSize(((Float) selectionTextSize).floatValue());
            if (viewHolder.background != null) {
                viewHolder.background.setBackgroundColor(selectionBackgroundColor);
            }
            if (viewHolder.border != null) {
                viewHolder.border.setBackgroundColor(selectionBorderColor);
            }
        } else {
            selectedImageToggle(viewHolder, View.INVISIBLE);
            viewHolder.text.setTextColor(itemTextColor);
            viewHolder.text.setTextSize(((Float) itemTextSize).floatValue());
            if (viewHolder.background != null) {
                viewHolder.background.setBackgroundColor(itemBackgroundColor);
            }
            if (viewHolder.border != null) {
                viewHolder.border.setBackgroundColor(itemBorderColor);
            }
        }
    }



    /**
     * Returns the text before the first "\n" or "\r\n". Null or empty input gives "". Example:
     * "Blue\r\nsub" gives "Blue". "\nabc" gives "". A string of only line breaks splits into no
     * pieces, so it also returns "".
     */
    private static String getLabel(String itemText) {
        if (!TextUtils.isEmpty(itemText)) {
            String[] split = itemText.split("\\r?\\n");
            if (split.length > 0) {
                return split[0];
            }
        }
        return "";
    }

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip the view lookups. border
     * and background may be null.
     */
    private static class ViewHolder {
        public ImageView selected;
        public TextView text;
        public FrameLayout border;
        public LinearLayout background;
        public ImageView imageView;
    }

    /**
     * Nothing is redrawn here. The new styles show on the next getView of each row.
     */
    public void setSelectionAttributes(boolean showVImage,
                                       int selectionBackgroundColor, int selectionBorderColor, int selectionTextColor,
                                       Number selectionTextSize) {
        this.showVImage = showVImage;
        this.selectionBackgroundColor = selectionBackgroundColor;
        this.selectionBorderColor = selectionBorderColor;
        this.selectionTextColor = selectionTextColor;
        this.selectionTextSize = selectionTextSize;
    }

    /**
     * Colors and text size show on the next draw of a row. Border width, padding and minimum
     * height reach only rows inflated after this call.
     */
    public void setItemAttributes(final int itemBorderWidth, final int internalPadding, final int itemMinHeight, final int itemBackgroundColor, final int itemTextColor, final Number itemTextSize, final int itemBorderColor) {
        this.itemBorderWidth = itemBorderWidth;
        this.internalPadding = internalPadding;
        this.itemMinHeight = itemMinHeight;
        this.itemBackgroundColor = itemBackgroundColor;
        this.itemTextColor = itemTextColor;
        this.itemTextSize = itemTextSize;
        this.itemBorderColor = itemBorderColor;
    }

    /**
     * Returns the raw selected text, which may be null and may contain more than one line.
     */
    public String getSelected() {
        return selected;
    }
}
