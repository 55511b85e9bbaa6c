/*
 * Builds a spinner from a JSON array of option objects read through the input binding, and shows
 * each option by its "label" or, if that is empty, by its "value". A stored output object is
 * matched back to an option to preselect it. Each selection writes the matching option object to
 * the output binding and fires a component-changed event. findOption maps the adapter's label
 * strings back to option objects. Tapping the image next to the spinner opens it.
 */
package com.rennevex.components;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.rennevex.activities.BaseActivity;
import com.rennevex.adapters.ListViewAdapter;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropdownComponentElement extends ClickableComponentElement {

    /**
     * Shared between getView and the selection listener; set to an empty array when the input
     * binding yields nothing.
     */
    private JSONArray options;
    private ListViewAdapter adapter;

    public DropdownComponentElement(BaseActivity context, ComponentModel componentModel, Pipeline pipeline) {
        super(context, componentModel, pipeline);
    }
	
	@Override
	public View getView(ViewGroup parent) {
        View v = inflateDefaultLayout();
        final Spinner dropdown = ViewUtils.viewById(v, R.id.spinner);
        final ImageView image = ViewUtils.viewById(v,R.id.image);

        String imageUrl = getParsedAttributes().getString("to_select_image");
        int backgroundColor = ViewUtils.parseColor(getComponentAttribute("background", ""));


        dropdown.setBackgroundColor(backgroundColor);
        ImageFetcher.getAsyncImageView(context,imageUrl,image);

        String bindingIn = getBindingIn();
        final String bindingOut = getBindingOut();

        ArrayList<String> labelsList = new ArrayList<>();

        options = pipeline.getIn(bindingIn);
        if (options == null) {
            options = new JSONArray();
        }

        // Every entry must be a JSON object, because its fields are read without a null check.
        for (int i = 0; i < options.length(); i++) {
            JSONObject currentObject = options.optJSONObject(i);

            String label = currentObject.optString("label");
            if (TextUtils.isEmpty(label)) {
                label = currentObject.optString("value");
            }

            labelsList.add(label);
        }
        adapter = new ListViewAdapter(context,
                                                    android.R.layout.simple_spinner_item,
                                                    labelsList,getParsedAttributes());

        dropdown.setAdapter(adapter);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdown.performClick();
            }
        });

        // Preselection turns the stored "value" into its display label, because the adapter is
        // indexed by label; for example, a stored {value:"b"} with an option {label:"Bee",
        // value:"b"} selects "Bee".
        JSONObject selected = pipeline.getOut(bindingOut);
        if (selected != null && selected.has("value")) {
            String selectedValue = selected.optString("value");

            JSONObject selection = findOption(options, selectedValue);
            if (selection != null) {
                String label = selection.optString("label");
                if (TextUtils.isEmpty(label)) {
                    label = selectedValue;
                }

                int position = adapter.getPosition(label);
                dropdown.setSelection(position);
            }
        }

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                // The adapter holds only strings, so the chosen label is looked up again to
                // publish the full option object; when labels repeat, the first matching option is
                // used.
                String label = (String)adapter.getItem(index);

                JSONObject currentOption = findOption(options,label);

                pipeline.addOut(bindingOut, currentOption);
                fireComponentChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return v;
	}

    /**
     * Linear search that returns the first option whose label or value equals the given string, or
     * null if none does. Because both fields are compared, a string equal to an earlier option's
     * value matches that option before a later one whose label is the same string.
     */
    private JSONObject findOption(JSONArray options, String label) {

        for (int i = 0; i < options.length(); i++) {
            JSONObject currentObject = options.optJSONObject(i);

            String currentLabel = currentObject.optString("label");
            String currentValue = currentObject.optString("value");

            if (label.equals(currentLabel) || label.equals(currentValue)) {
                return currentObject;
            }
        }

        return null;
    }

    @Override
    protected String[] getTranslateAttributes() {
        return new String[] { "to_select_image" };
    }
}
