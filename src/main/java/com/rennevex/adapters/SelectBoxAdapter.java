/*
 * Shows a filterable multi-select checkbox list built from JSON entries that have "label", "value"
 * and optional "image" keys, and keeps the chosen entries in a pipeline output. The constructor
 * copies any entries already stored under the output key into a new selection array and registers
 * that array under the key. Clicking a row's checkbox, image or text calls toggleItem, which
 * removes a matching entry or appends the row's entry, publishes the array again and calls
 * component.notifyChange. Filtering swaps the displayed list for the entries whose label or value
 * contains the search text, and leaves the full list and the selection unchanged.
 */
package com.rennevex.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.components.SelectBoxComponentElement;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectBoxAdapter implements ListAdapter, Filterable {
    /**
     * Checkbox state images handed to ImageFetcher.getAsyncButton for every row.
     */
    private final String imageUncheckedUrl;
    private final String imageCheckedUrl;
    private SelectBoxComponentElement component;
    private Context context;
    /**
     * The full list. Every search in ModelFilter scans it.
     */
    private JSONArray listJson;
    private ModelFilter filter;
    /**
     * The list that is displayed and indexed by position. It starts as the same array as listJson.
     */
    private JSONArray filteredListJson;
    /**
     * Chosen entries, matched by their label and value pair. List entries that share both are
     * therefore checked and unchecked together.
     */
    private JSONArray selected;
    private boolean showValue;
    /**
     * Pipeline key under which the selection array is published.
     */
    private String out;
    private Pipeline pipeline;
    private int direction;
    private int paddingTop;
    private int paddingBottom;
    private int paddingCheckBox;

    public SelectBoxAdapter(BaseActivity context, JSONArray listJson, Pipeline pipeline, String out, SelectBoxComponentElement component, final String imageCheckedUrl, final String imageUncheckedUrl, boolean showValue, int direction) {
        this.context = context;
        this.listJson = listJson;
        this.filteredListJson = listJson;
        this.pipeline = pipeline;
        this.out = out;
        this.component = component;
        this.imageCheckedUrl = imageCheckedUrl;
        this.imageUncheckedUrl = imageUncheckedUrl;
        this.showValue = showValue;
        this.direction = direction;

        selected = new JSONArray();
        // The stored output must be a JSONArray or null, because any other type fails this cast.
        JSONArray outData = (JSONArray) pipeline.getOut(out);
        if (outData != null && outData.length() > 0) {
            for (int i = 0; i < outData.length(); i++) {
                JSONObject currentObject = outData.optJSONObject(i);
                selected.put(currentObject);
            }
        }
        // The array is registered even when it is empty, so the pipeline holds this adapter's
        // selection from the start.
        pipeline.addOut(out, selected);

        // These paddings are used in getView, where the other sides keep the layout's padding.
        paddingTop = component.getParsedAttributes().getInt("select_multiple_padding_top", 0);
        paddingBottom = component.getParsedAttributes().getInt("select_multiple_padding_bottom", 0);
        paddingCheckBox = component.getParsedAttributes().getInt("select_multiple_padding_checkbox", 0);
    }

    @Override
    public int getCount() {
        // Counts the filtered list, so positions passed to getView and toggleItem index it and not
        // listJson.
        return filteredListJson.length();
    }

    @Override
    public Object getItem(int i) {
        return filteredListJson.optJSONObject(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is. Visibility, text, checked state and listeners are all
        // set again below for the new position.
        LinearLayout layout = (LinearLayout) view;
        if (layout == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            layout = (LinearLayout) inflater.inflate(R.layout.select_box_listitem_sample_checkbox, viewGroup, false);
        }

        final CheckBox checkBox = ViewUtils.viewById(layout, R.id.checkbox);
        LinearLayout linearLayout = ViewUtils.viewById(layout, R.id.linear_layout);
        // direction is fixed for the adapter, so every row shares the same setting.
        if (direction == View.LAYOUT_DIRECTION_RTL) {
            linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        LinearLayout textLinearLayout = ViewUtils.viewById(layout, R.id.text_linear_layout);
        TextView labelTextView = ViewUtils.viewById(layout, R.id.label_text_view);
        TextView valueTextView = ViewUtils.viewById(layout, R.id.value_text_view);
        ImageView imageView = ViewUtils.viewById(layout, R.id.imageView);
        linearLayout.setPadding(linearLayout.getPaddingLeft(), paddingTop, linearLayout.getPaddingRight(), paddingBottom);
        textLinearLayout.setPadding(paddingCheckBox, textLinearLayout.getPaddingTop(), textLinearLayout.getPaddingRight(), textLinearLayout.getPaddingBottom());

        JSONObject itemJson = filteredListJson.optJSONObject(position);
        String value = itemJson.optString("value");
        String label = itemJson.optString("label");
        String imageUrl = itemJson.optString("image");
        imageUrl = component.parseAttributeValue(imageUrl);
        // An entry with no "image" key, or with an empty one, hides the image view.
        if (!imageUrl.isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
            ImageFetcher.getAsyncImageView(context, imageUrl, imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
        // The checkbox carries its entry as its tag.
        checkBox.setTag(itemJson);
        ImageFetcher.getAsyncButton(context, imageUncheckedUrl, imageCheckedUrl, checkBox);

        // Each bind attaches new listeners that capture this position, so on a recycled row a
        // click toggles the position it was last bound to.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleItem(position);
            }
        });
        // Checked state is matched by label and value, as toggleItem matches them.
        checkBox.setChecked(isValueChecked(label, value));
        // The label line is hidden when it equals the value. Example: label "A" with value "A"
        // leaves only the value line.
        if (label.compareTo(value) == 0) {
            labelTextView.setVisibility(View.GONE);
        } else {
            labelTextView.setText(label);
            labelTextView.setVisibility(View.VISIBLE);
        }
        // With showValue false the value view keeps whatever text the layout gives it.
        if (showValue) {
            valueTextView.setText(value);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleItem(position);
            }
        });

        textLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleItem(position);
            }
        });
        return layout;
    }

    /**
     * Linear scan of the selection. optString gives "" for a missing key, so a selected entry
     * without keys matches only a list entry whose label and value are both empty.
     */
    private boolean isValueChecked(String label, String value) {
        JSONObject currentJsonObject;
        String currentValue;
        for (int i = 0; i < selected.length(); i++) {
            currentJsonObject = selected.optJSONObject(i);
            currentValue = currentJsonObject.optString("value");
            if (currentValue.equals(value) && currentJsonObject.optString("label").equals(label)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Every item uses type 0.
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Observers are not kept, so changes are signalled only through component.notifyChange.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Rows report themselves disabled, so the list handles no item clicks. Selection comes only
     * from the click listeners set in getView.
     */
    @Override
    public boolean isEnabled(int i) {
        return false;
    }

    public int getSelectedCount() {
        return selected.length();
    }

    /**
     * Replaces the whole selection, publishes the given array under the output key and refreshes
     * the component.
     */
    public void setSelected(JSONArray newSelected) {
        this.selected = newSelected;
        pipeline.addOut(out, selected);
        component.notifyChange();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ModelFilter();
        }
        return filter;
    }

    /**
     * position indexes the filtered list, so toggling works while a filter is active. Example:
     * selected holds {A,1}. Toggling {A,1} removes it and ends the loop. Toggling {B,2} finds
     * nothing and appends it.
     */
    private void toggleItem(int position) {
        JSONObject item = (JSONObject) getItem(position);
        if (item != null) {
            String itemLabel = item.optString("label");
            String itemValue = item.optString("value");
            boolean foundAndDeleted = false;
            for (int i = 0; i < selected.length() && !foundAndDeleted; i++) {
                JSONObject currentJsonObject = selected.optJSONObject(i);
                String currentLabel = currentJsonObject.optString("label");
                String currentValue = currentJsonObject.optString("value");
                if (currentLabel.equals(itemLabel) && currentValue.equals(itemValue)) { //Unselect
                    // The result is assigned back because the removal may return a different
                    // array. That is why the array is published again below.
                    selected = JsonUtils.removeFromJsonArray(selected, i);
                    foundAndDeleted = true;
                }
            }
            if (!foundAndDeleted) { //ADD
                selected.put(item);
            }
            pipeline.addOut(out, selected);
            component.notifyChange();
        }
    }

    /**
     * Under Android's Filter, performFiltering runs on a worker thread and publishResults runs on
     * the UI thread.
     */
    private class ModelFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching ignores case: the search text and each label and value are lower-cased with
            // the default locale.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            int listLen = 0;
            if (!TextUtils.isEmpty(filterString)) { //Text exists in filter
                final JSONArray nList = new JSONArray();
                JSONObject itemJson;
                String itemValueStr;
                String itemLabelStr;

                for (int i = 0; i < listJson.length(); i++) {
                    itemJson = listJson.optJSONObject(i);
                    itemValueStr = itemJson.optString("value").toLowerCase();
                    itemLabelStr = itemJson.optString("label").toLowerCase();
                    // Substring match on either field. Example: the search "ed" keeps an entry
                    // labelled "Red" and an entry valued "credit".
                    if (itemValueStr.contains(filterString) || itemLabelStr.contains(filterString)) {
                        nList.put(itemJson);
                    }
                }
                listLen = nList.length();
                results.values = nList;

            } else { //No filter
                synchronized (this) {
                    // An empty search returns the full list array itself, so after publishing,
                    // filteredListJson is once again the same array as listJson.
                    results.values = listJson;
                    listLen = listJson.length();
                }
            }
            results.count = listLen;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredListJson = (JSONArray) results.values;
            component.notifyChange();
        }
    }
}
