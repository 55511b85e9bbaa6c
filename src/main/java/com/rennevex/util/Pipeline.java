/*
 * Holds three JSON sections passed along a flow. "in" and "out" can be merged from other JSON and
 * are serialized together; "internal" is written through putInternal and exported only by
 * toJsonString(true). Incoming JSON is merged key by key, and object values are combined through
 * JsonUtils rather than replaced. get and getValue route a prefixed key such as "out:" to the
 * matching section, and getValue can also resolve "resources:" keys from the global
 * ResourcesModel, fetching it on demand.
 */
package com.rennevex.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.rennevex.model.ResourcesModel;
import com.rennevex.serverprotocol.GetResourcesThread;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the "in", "out" and "internal" JSON data passed along a flow.
 */
public class Pipeline {
    private static Logger log = Logger.getLogger(Pipeline.class);
    private JSONObject in = new JSONObject();
    private JSONObject out = new JSONObject();

    private JSONObject internal = new JSONObject();

    public Pipeline() {
    }

    /**
     * A null, empty or blank string leaves all three sections empty. A parse error is recorded in
     * Crashlytics together with the input and then rethrown unchecked, so callers get a
     * RuntimeException rather than a partly filled pipeline.
     */
    public Pipeline(String jsonStr) {
        if (jsonStr != null && !"".equals(jsonStr.trim())) {
            try {
                JSONObject jo = new JSONObject(jsonStr);

                if (jo.has("in"))
                    in = jo.optJSONObject("in");
                if (jo.has("out"))
                    out = jo.optJSONObject("out");
                if (jo.has("internal"))
                    internal = jo.optJSONObject("internal");

            } catch (Exception e) {
                Crashlytics.setString("jsonStr", jsonStr);
                Crashlytics.logException(e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Merges newObj into to one key at a time. When both sides hold a JSONObject under a key, the
     * two are combined with JsonUtils.mergeTwoJsonObjects; otherwise the new value replaces the
     * old one. For example, to {"a":{"x":1},"b":2} plus {"a":{"y":3},"b":5} combines the two "a"
     * objects and sets "b" to 5. A key that fails is logged and skipped, and the rest are still
     * merged.
     */
    private static void add(JSONObject to, JSONObject newObj) {
        if (newObj != null) {
            Iterator<String> iter = newObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                try {
                    Object n = newObj.opt(key);
                    Object o = to.opt(key);
                    if (n instanceof JSONObject && o instanceof JSONObject) {
                        to.put(key, JsonUtils.mergeTwoJsonObjects((JSONObject) o, (JSONObject) n));
                    } else {
                        to.put(key, n);
                    }
                } catch (Exception e) {
                    log.w("failed to add to pipeline key:" + key, e);
                }
            }
        }
    }

    /**
     * putOpt changes nothing when the key is null, so only a non-null array under a non-null key
     * is stored, replacing any old value.
     */
    private void add(JSONObject to, String key, JSONArray newArray) {
        if (newArray != null) {
            try {
                to.putOpt(key, newArray);
            } catch (JSONException e) {
                log.e("Failed adding array.");
            }
        }
    }

    public void addIn(JSONObject newObj) {
        add(in, newObj);
    }

    public void addOut(JSONObject newObj) {
        add(out, newObj);
    }

    public void removeOut(String key) {
        out.remove(key);
    }

    /**
     * Text that cannot be parsed is ignored silently and "in" stays unchanged; addOut(String)
     * below does the same for "out".
     */
    public void addIn(String newObj) {
        if (newObj != null) {
            try {
                addIn(new JSONObject(newObj));
            } catch (Exception e) {
            }
        }
    }

    public void addOut(String newObj) {
        if (newObj != null) {
            try {
                addOut(new JSONObject(newObj));
            } catch (Exception e) {
            }
        }
    }

    /**
     * JsonUtils resolves the key into a containing object inside "out" and a final key name, so
     * the value can land in a nested object rather than at the top level. The typed overloads
     * below follow the same steps.
     */
    public void addOut(String key, String value) {
        try {
            JSONObject leaf = JsonUtils.getJsonObjectFromPathMinus1(out, key);
            String nextKey = JsonUtils.getLastPathElement(key);
            leaf.put(nextKey, value);
        } catch (JSONException e) {
            log.w("failed to add to pipeline key:" + key, e);
        }
    }

    public void addOut(String key, boolean value) {
        try {
            JSONObject leaf = JsonUtils.getJsonObjectFromPathMinus1(out, key);
            String nextKey = JsonUtils.getLastPathElement(key);
            leaf.put(nextKey, value);
        } catch (JSONException e) {
            log.w("failed to add to pipeline key:" + key, e);
        }
    }

    public void addOut(String key, JSONObject value) {
        try {
            JSONObject leaf = JsonUtils.getJsonObjectFromPathMinus1(out, key);
            String nextKey = JsonUtils.getLastPathElement(key);
            leaf.put(nextKey, value);
        } catch (Exception e) {
            log.w("failed to add to pipeline key:" + key, e);
        }
    }

    public void addOut(String key, JSONArray value) {
        try {
            JSONObject leaf = JsonUtils.getJsonObjectFromPathMinus1(out, key);
            String nextKey = JsonUtils.getLastPathElement(key);
            add(leaf, nextKey, value);
        } catch (Exception e) {
            log.w("failed to add to pipeline key:" + key, e);
        }
    }

    public void addOut(String key, int value) {
        try {
            JSONObject leaf = JsonUtils.getJsonObjectFromPathMinus1(out, key);
            String nextKey = JsonUtils.getLastPathElement(key);
            leaf.put(nextKey, value);
        } catch (Exception e) {
            log.w("failed to add to pipeline key:" + key, e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getIn(String key) {
        return (T) JsonUtils.getValueFromJsonObject(in, key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOut(String key) {
        return (T) JsonUtils.getValueFromJsonObject(out, key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getInternal(String key) {
        return (T) JsonUtils.getValueFromJsonObject(internal, key);
    }

    public <T> void putInternal(String key, T value) {
        try {
            internal.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A key starting with "in:" or "out:" loses its prefix and is read from that section. Any
     * other key is read from "in": "out:total" reads "total" from out, while "total" reads it from
     * in.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        if (key == null) return null;
        if (key.startsWith("in:"))
            return getIn(key.substring(3));
        else if (key.startsWith("out:"))
            return getOut(key.substring(4));
        else {
            return getIn(key);
        }
    }

    /**
     * Only a String starting with "in:", "out:" or "resources:" is treated as a reference. Any
     * other value is returned as given, cast to T, and so is a "resources:" key when no
     * ResourcesModel is set.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Context context, Object keyOrValue) {
        if (keyOrValue != null && keyOrValue instanceof String) {
            String key = (String) keyOrValue;
            if (key.startsWith("in:") || key.startsWith("out:"))
                return get(key);
            else if (key.startsWith("resources:")) {
                String resourceLocation = key.substring("resources:".length());
                ResourcesModel rm = Globals.getInstance().getResourcesModel();
                if (rm != null) {
                    T value = rm.getSpecific(resourceLocation);
                    // On a miss, the caller's thread blocks for up to 5000 ms while a resources
                    // fetch runs. An interrupt only prints a stack trace. The value is then read
                    // again from the model Globals currently holds, and it may still be null.
                    if (value == null) {
                        // fetch resources and wait up to 5 seconds before reading again
                        GetResourcesThread getResources = new GetResourcesThread(context.getApplicationContext());
                        getResources.start();

                        try {
                            getResources.join(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return Globals.getInstance().getResourcesModel().<T>getSpecific(resourceLocation);
                }
            }
        }

        return (T) keyOrValue;
    }

    /**
     * Goes through get, so an unprefixed key checks only the "in" section.
     */
    public Boolean isValid(String key) {
        return this.get(key) != null;
    }

    public String toJsonString() {
        return toJsonString(false);
    }

    /**
     * Returns null if building the JSON fails, and leaves "internal" out unless withInternal is
     * true.
     */
    public String toJsonString(boolean withInternal) {
        String s = null;
        try {
            JSONObject jo = new JSONObject();
            jo.put("in", in);
            jo.put("out", out);
            if (withInternal) {
                jo.put("internal", internal);
            }
            s = jo.toString();
        } catch (Exception e) {
        }
        return s;
    }

    public JSONObject getOut() {
        return out;
    }

    public JSONObject getIn() {
        return in;
    }

    public void add(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                add(new JSONObject(json));
            } catch (JSONException e) {
                log.w("failed to parse JSON while trying to add it to the pipeline", e);
            }
        }
    }

    /**
     * Merges only the "in" and "out" objects of o. An "internal" entry, or a value under those
     * keys that is not an object, is ignored.
     */
    public void add(JSONObject o) {
        JSONObject newInObj = o.optJSONObject("in");
        JSONObject newOutObj = o.optJSONObject("out");
        addIn(newInObj);
        addOut(newOutObj);
    }

    public JSONObject getInternal() {
        return internal;
    }

    /**
     * Stores each query parameter as a string in "out" through the path-aware addOut. For a
     * repeated name, Android returns only the first value.
     */
    public void addOut(Uri uri) {
        Set<String> names = uri.getQueryParameterNames();
        for (String name : names) {
            String value = uri.getQueryParameter(name);
            if (value != null) {
                addOut(name, value);
            }
        }
    }

}
