/*
 * Inflates the component's default layout as a divider and registers the inherited click handling
 * on the whole view through setViewClickListener.
 */
package com.rennevex.components;

import android.view.View;
import android.view.ViewGroup;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.util.Pipeline;

public class DividerComponentElement extends ClickableComponentElement {
    public DividerComponentElement(BaseActivity context, ComponentModel componentModel, Pipeline pipeline) {
        super(context, componentModel, pipeline);
    }

    @Override
    public View getView(ViewGroup parent) {
        View v = inflateDefaultLayout();
        setViewClickListener(v);

        return v;
    }
}
