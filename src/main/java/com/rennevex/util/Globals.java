/*
 * Keeps one process-wide ResourcesModel in a singleton and carries it across activity recreation
 * by saving its raw JSON under "resources_model" and rebuilding it on restore.
 */
package com.rennevex.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.rennevex.model.ResourcesModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Globals {

    private static Globals instance = new Globals();
    private ResourcesModel resourcesModel = null;

    private Globals() {
    }

    public static Globals getInstance() {
        return instance;
    }

    public ResourcesModel getResourcesModel() {
        return resourcesModel;
    }

    public void setResourcesModel(ResourcesModel resourcesModel) {
        this.resourcesModel = resourcesModel;
    }

    public void onRestoreInstance(Bundle savedInstanceState) {
        // The model is replaced only when the saved string is non-empty and parses; otherwise the
        // current one stays.
        String resourcesRawJson = savedInstanceState.getString("resources_model");
        // Rebuild the resources model saved by onSaveInstanceState()
        if (!TextUtils.isEmpty(resourcesRawJson)) {
            try {
                JSONObject resourceJson = new JSONObject(resourcesRawJson);
                resourcesModel = new ResourcesModel(resourceJson);
            } catch (JSONException e) {
                // Do nothing
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written without a model, so a later restore leaves the field unchanged.
        if (null != resourcesModel) {
            String rawJson = resourcesModel.getRawJson();
            outState.putString("resources_model", rawJson);
        }
    }
}
