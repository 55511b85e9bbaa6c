/*
 * Shows a menu group heading: the default layout is inflated and cast to a TextView, so that
 * layout must be one, and is then passed with this element to ViewUtils.handleTextView.
 */
package com.rennevex.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

public class MenuGroupComponentElement extends BaseComponentElement {

    public MenuGroupComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);
    }

    @Override
    public View getView(ViewGroup root) {
        TextView text = (TextView)inflateDefaultLayout();
        ViewUtils.handleTextView(text, this);
        return text;
    }
}
