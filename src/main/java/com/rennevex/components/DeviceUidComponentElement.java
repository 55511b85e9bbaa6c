/*
 * Publishes the device identifier from Utils.getDeviceId under the fixed pipeline key "device_uid"
 * as soon as the element is constructed, and draws no view.
 */
package com.rennevex.components;

import android.view.View;
import android.view.ViewGroup;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;

public class DeviceUidComponentElement extends BaseComponentElement {
    public DeviceUidComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);

        String deviceUid = Utils.getDeviceId(context);

        pipeline.addOut("device_uid",deviceUid);
    }

    @Override
    protected boolean overrideDefaults() {
        return true;
    }

    @Override
    public View getView(ViewGroup parent) {
        // nothing to do
        return null;
    }
}
