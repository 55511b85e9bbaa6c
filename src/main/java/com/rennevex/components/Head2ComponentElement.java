/*
 * Inflates the default layout and fills its text view with the pipeline value named by the
 * component's "in" binding. With no binding, or a null pipeline value, the layout's own text is
 * left unchanged; a non-String value fails the cast.
 */
package com.rennevex.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

public class Head2ComponentElement extends BaseComponentElement {

    public Head2ComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);
    }

    @Override
    public View getView(ViewGroup viewGroup) {
        View v = inflateDefaultLayout();
        TextView text = ViewUtils.viewById(v, R.id.text);
        String sIn = component.getBinding().get("in");
        if (sIn != null) {
            String value = (String) pipeline.get(sIn);
            if (value != null) {
                text.setText(value);
            }
        }
        return v;
    }
}
