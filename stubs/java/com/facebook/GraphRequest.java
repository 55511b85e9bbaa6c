package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest: the Graph service can't be had here; a "me"
 * request answers the requested "fields" from ME, without any network, on the main thread.
 */
public class GraphRequest {
    /** The signed-in user's profile; a test can fill it. */
    public static final Map<String, Object> ME = new HashMap<>();

    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, Object> answer = new HashMap<>();
            // Without "fields" the answer is empty here, while the Graph API would return its
            // default fields.
            for (String field : parameters.getString("fields", "").split(",")) {
                if (ME.containsKey(field)) {
                    answer.put(field, ME.get(field));
                }
            }
            callback.onCompleted(new JSONObject(answer), new GraphResponse());
        });
    }
}
