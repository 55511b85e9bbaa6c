/*
 * Inflates the component's default layout and returns it with no data, bindings or listeners, so
 * its size and look come wholly from that layout.
 */
package com.rennevex.components;

import android.view.View;
import android.view.ViewGroup;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.util.Pipeline;

public class SpacerComponentElement extends BaseComponentElement {

	public SpacerComponentElement(BaseActivity context,
			ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
	}

    public View getView(ViewGroup root) {
        return inflateDefaultLayout();
    }
}
