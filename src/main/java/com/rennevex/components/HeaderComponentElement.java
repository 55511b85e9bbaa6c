/*
 * Shows a single text view whose text comes from the pipeline when an input binding exists,
 * otherwise from the static "value" attribute. It then applies size, colors and an optional line
 * limit from the attributes.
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

public class HeaderComponentElement extends BaseComponentElement {

    public HeaderComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);
    }

    @Override
    public View getView(ViewGroup viewGroup) {
        View view = inflateDefaultLayout();

        String value;
        String bindingIn = getBindingIn();
        // With a binding, the static value is not consulted even if the pipeline returns null.
        if (bindingIn != null) {
            value = (String) pipeline.get(bindingIn);
        } else {
            value = getStringComponentAttribute("value");
        }

        TextView text = ViewUtils.viewById(view, R.id.text);
        text.setText(value);
        // Text size is a component-relative scale defaulting to 1.0, converted to SP by ViewUtils.
        Number titleTextSize = getComponentAttribute("text_size", 1.0f);
        text.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, titleTextSize));
        ViewUtils.setViewColors(getParsedAttributes(), text);
        // -1 means no max_lines attribute, keeping the layout's own limit.
        Integer maxLines = getIntComponentAttribute("max_lines", -1);
        if (maxLines != -1) {
            text.setMaxLines(maxLines);
        }
        return view;
    }
}
