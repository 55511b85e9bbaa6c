/*
 * Shows a selectable list of JSON objects and writes the chosen object to the pipeline. getView
 * takes rows from the "value" attribute, else from the pipeline under the "in" binding, else an
 * empty list. It hands them to a ListSelectArrayAdapter along with the "row" sub-attributes and
 * the preview and selected images. When an out binding exists, the stored selection's "url" is
 * preselected, and each tap stores the tapped object, updates the adapter and fires a change;
 * isValid then checks the adapter's selection.
 */
package com.rennevex.components;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.adapters.ListSelectArrayAdapter;
import com.rennevex.model.ComponentModel;
import com.rennevex.model.StringObjectMap;
import com.rennevex.sdk.R;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListSelectComponentElement extends BaseComponentElement implements ValidationComponentElementDecorator.Validable {

    protected ListSelectArrayAdapter adapter;
    /**
     * These initialisers run after the super constructor returns, so the component's attributes
     * are already available to them.
     */
    private String imgPreviewUrl = (String) getComponentAttribute("preview_image");
    private String imgSelectedUrl = getStringComponentAttribute("selected_image");
    private boolean allowEmpty = getBooleanComponentAttribute("allow_empty", false);

    public ListSelectComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);
    }

    @Override protected String[] getTranslateAttributes() {
        return new String[]{"selected_image", "preview_image"};
    }

    @Override
    public boolean isValid() {
        // Valid before getView has built the adapter, when allow_empty is set, or once a non-empty
        // selection exists; for example, allow_empty false with nothing tapped is invalid.
        return adapter == null || allowEmpty || !TextUtils.isEmpty(adapter.getSelected());
    }

    @Override
    public View getView(ViewGroup root) {
        View v = ViewUtils.inflate(getLayoutInflater(), R.layout.layout_component_list_select);

        ListView list = ViewUtils.viewById(v, R.id.list);

        JSONArray data = getComponentAttribute("value", null);

        if (data == null) {
            // get from binding.
            String inBinding = component.getBinding().get("in");
            data = (JSONArray)pipeline.get(inBinding);
        }

        if (data == null) {
            data = new JSONArray();
        }

        // Entries that are not objects come through optJSONObject as null and are kept, so list
        // positions line up with the array indexes used in the click handler.
        final List<JSONObject> adapterData = new ArrayList<>(data.length());

        for (int i=0; i<data.length(); i++) {
            adapterData.add(data.optJSONObject(i));
        }

        StringObjectMap rowAttributes = getParsedAttributes().getSubObject("row");
        adapter = new ListSelectArrayAdapter(context, R.layout.layout_component_list_select_item, adapterData, rowAttributes, getViewUtils(),
            imgPreviewUrl, imgSelectedUrl, getLayoutDirection());
        list.setAdapter(adapter);

        final String bindingOut = getBindingOut();

        // Without an out binding no selection is restored and taps are not handled, since there is
        // nowhere to store the choice.
        if (bindingOut != null) {

            JSONObject selectedObject = pipeline.getOut(bindingOut);

            String selectedUrl = null;

            if (selectedObject != null) {
                // optString yields "" when the stored object has no url, and selectedUrl stays
                // null when nothing is stored yet.
                selectedUrl = selectedObject.optString("url");
            }

            adapter.setSelected(selectedUrl);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    JSONObject jo = adapterData.get(position);
                    String url = jo.optString("url");
                    pipeline.addOut(bindingOut, jo);
                    adapter.setSelected(url);
                    adapter.notifyDataSetChanged();
                    fireComponentChanged();
                }
            });
        }


        return v;
    }
}
