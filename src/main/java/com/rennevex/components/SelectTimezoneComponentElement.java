/*
 * Writes the device's default timezone id, such as "America/New_York", to the output binding once
 * when constructed, and shows no view of its own, so a later timezone change on the device is not
 * picked up.
 */
package com.rennevex.components;

import android.view.View;
import android.view.ViewGroup;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.util.Pipeline;

import java.util.TimeZone;

/**
 * Binds the current device timezone into the pipeline
 */
public class SelectTimezoneComponentElement extends ClickableComponentElement {

    public SelectTimezoneComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);

        String timezone = TimeZone.getDefault().getID();
        pipeline.addOut(getBindingOut(), timezone);
    }

    @Override
    protected boolean overrideDefaults() {
        return true;
    }

    @Override
    protected View getView(ViewGroup viewGroup) {
        return null;
    }
}
