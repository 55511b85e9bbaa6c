/*
 * Sends screen-view and click analytics to Localytics, Google Analytics and Answers, and keeps a
 * little state between views. reportView resolves the view model's analytic fields against the
 * pipeline and adds values saved in Prefs by earlier views. It then picks a tag, reports it and
 * saves this view's forward fields for the next view. Both reportView and simpleReport set
 * analyticsCategory just before calling report, which also records the last tag and attributes for
 * the getters.
 */
package com.rennevex.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.appbrain.AppBrain;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.rennevex.model.StringObjectMap;
import com.rennevex.model.ViewModel;
import com.rennevex.sdk.R;
import com.rennevex.sdk.RennevexBaseApplication;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsWrapper {

    private static final Logger log = Logger.getLogger(AnalyticsWrapper.class);

    public static final String TAG_ERROR = "error";
    public static final String ATTR_ACTIONS = "actions";
    public static final String ATTR_VIEW_NAME = "view_name";
    public static final String ATTR_FLOW_NAME = "flow_name";

    public static final String UNSPECIFIED_VALUE = "-1";

    @NonNull
    private final Prefs prefs;
    @NonNull
    private RennevexBaseApplication myApp;
    /**
     * analyticsCategory is written right before each report call and read inside it as the Google
     * Analytics category; lastReportedTag and lastReportedAttributes are set only in report.
     */
    private String lastReportedTag, analyticsCategory;
    private String entityId, businessName;
    private Map<String, String> lastReportedAttributes;

    /**
     * The push sender id comes from string resources, and AppBrain is initialised only when the
     * compile-time flag Global.APPBRAIN_ENABLED is true.
     */
    public AnalyticsWrapper(@NonNull RennevexBaseApplication mApp, @NonNull Prefs prefs, @NonNull Resources res) {
        String localyticsSenderId = res.getString(R.string.localytics_sender_id);

        myApp = mApp;
        this.prefs = prefs;

        Localytics.setLoggingEnabled(Global.LOCALYTICS_LOGGING);
        Localytics.registerPush(localyticsSenderId);
        if (Global.APPBRAIN_ENABLED) {
            AppBrain.initApp(mApp.getApplicationContext());
        }

    }

    /**
     * Set the additional analytics data for this analytics session.
     */
    public void setAdditionalData(@NonNull List<String> analyticsDimensions) {
        // Both values are cleared first so a shorter list keeps no value from an earlier call; a
        // one-element list sets entityId and leaves businessName null.
        entityId = null;
        businessName = null;
        if (analyticsDimensions.size() > 0) {
            entityId = analyticsDimensions.get(0);
            if (analyticsDimensions.size() > 1) {
                businessName = analyticsDimensions.get(1);
            }
        }

        Localytics.setCustomerId(entityId);
        Crashlytics.setUserIdentifier(entityId);

        // Every dimension is also sent as a Localytics custom dimension at its list position,
        // starting at index 0.
        int index = 0;
        for (String dataItem : analyticsDimensions) {
            Localytics.setCustomDimension(index, dataItem);
            index++;
        }
    }

    public void reportView(@Nullable Context context, @Nullable ViewModel vm, @Nullable Pipeline pipeline) {
        Map<String, String> attrs = getParsedAttributes(context, vm, pipeline);

        // These are read before updatePrefsForwardEvents runs at the end, so when an earlier view
        // stored a forward field under one of these names, this report carries that earlier value,
        // or the default when nothing was stored.
        String prevViewNameId = getPreviousViewInfo("previous_task_name_view_id_task_id");
        String prevCompletionValue = getPreviousViewInfo("previous_marketing_cat_completion");

        attrs.put("previous_task_name_view_id_task_id", prevViewNameId);
        attrs.put("previous_marketing_cat_completion", prevCompletionValue);

        // Only the presence of the report_analytics key counts; its value is not read.
        boolean completion;
        if (vm != null) {
            StringObjectMap vmAttributes = vm.getAttributes();
            completion = vmAttributes != null && vmAttributes.containsKey("report_analytics");
        } else {
            completion = false;
        }

        attrs.put("Completion", completion ? "Yes" : "No");

        String tag = extractTag(vm, attrs);
        // Must be set before report, which uses it as the event category.
        analyticsCategory = "view";
        report(tag, attrs);

        // Runs after report so what is stored now is read back as previous values by the next
        // reportView.
        updatePrefsForwardEvents(context, vm, pipeline);
    }

    public void simpleReport(@NonNull String tag, @Nullable Map<String, String> attrs) {
        if (null == attrs) {
            attrs = Collections.emptyMap();
        }
        // A null map becomes an empty one so report can iterate it.
        analyticsCategory = "click";
        report(tag, attrs);
    }


    @NonNull
    private Map<String, String> getParsedAttributes(@Nullable Context context, @Nullable ViewModel vm, @Nullable Pipeline pipeline) {
        // Without a view model, a pipeline or analytic fields this returns an empty mutable map,
        // which reportView still fills with its own keys.
        if (vm != null && pipeline != null && null != vm.getAnalyticFields()) {
            JSONObject analyticFields = vm.getAnalyticFields();
            return parseAnalytics(context, analyticFields, pipeline);
        }
        return new ArrayMap<>();
    }

    @NonNull
    public static Map<String, String> parseAnalytics(@Nullable Context context, @NonNull JSONObject analytics, @NonNull Pipeline pipeline) {
        ArrayMap<String, String> attributes = JsonUtils.objectToArrayMap(analytics);

        // Map variables
        for (int i = 0; i < attributes.size(); i++) {
            String attrName = attributes.keyAt(i);
            String attrVal = attributes.get(attrName);
            String parsedVal = Utils.parseAttributeValue(context, attrVal, pipeline);

            // Empty or "null" values are reported as unspecified
            if (TextUtils.isEmpty(parsedVal) || parsedVal.equals("null")) {
                parsedVal = UNSPECIFIED_VALUE;
            }
            attributes.put(attrName, parsedVal);
        }
        return attributes;
    }

    private void updatePrefsForwardEvents(@Nullable Context context, @Nullable ViewModel vm, @Nullable Pipeline pipeline) {
        // Each array element that is an object with a name and non-empty values is stored in Prefs
        // under that name; values are resolved against the pipeline and joined with the delimiter,
        // "&" by default, with null results replaced by null_value, "null" by default. Example:
        // values resolving to "x" and null are stored as "x&null".
        if (vm != null && pipeline != null && vm.getForwardAnalyticFields() != null) {
            String eventsStr = vm.getForwardAnalyticFields();
            JSONArray events = JsonUtils.asJSONArray(eventsStr);
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    if (event != null) {
                        String name = event.optString("name");
                        JSONArray values = event.optJSONArray("values");
                        if (name != null && values != null && values.length() != 0) {
                            String delimiter = event.optString("delimiter", "&");
                            String nullValue = event.optString("null_value", "null");

                            StringBuilder sb = new StringBuilder();
                            for (int j = 0; j < values.length(); j++) {
                                if (j != 0) {
                                    sb.append(delimiter);
                                }
                                String valueString = values.optString(j);
                                String parsedValue = Utils.parseAttributeValue(context, valueString, pipeline);
                                if (parsedValue == null) {
                                    parsedValue = nullValue;
                                }
                                sb.append(parsedValue);
                            }
                            prefs.put(name, sb.toString());
                        }
                    }
                }

            }
        }
    }

    private String getPreviousViewInfo(String key) {
        // The default has the shape of a three-value forward entry built with the default
        // delimiter and null value.
        String defaultValue = "null&null&null";
        return prefs.get(key, defaultValue);
    }

    @SuppressWarnings("ConstantConditions")
    private String extractTag(@Nullable ViewModel vm, @NonNull Map<String, String> attrs) {
        String tag = AnalyticsWrapper.UNSPECIFIED_VALUE;
        if (attrs.containsKey("event_name")) {
            String eventName = attrs.get("event_name");
            if (AnalyticsWrapper.ATTR_VIEW_NAME.equals(eventName) && vm != null) {
                tag = vm.getName();
            }
        } else {
            String markCatName = attrs.get("marketing_category_name");
            if ("design".equals(markCatName)) {
                tag = "task_design";
            } else if ("promote".equals(markCatName)) {
                tag = "task_promote";
            } else if ("invite".equals(markCatName)) {
                tag = "task_invite";
            } else if ("post".equals(markCatName)) {
                tag = "task_post";
            } else if (vm != null) {
                tag = vm.getFlowModel().getName();
            }
        }
        return tag;
    }

    /**
     * Each backend has its own try block, so a failure in one is logged and the others still get
     * the event.
     */
    private void report(@NonNull String tag, @NonNull Map<String, String> attrs) {
        try {
            Localytics.tagScreen(tag);
            Localytics.tagEvent(tag, attrs);
            log.d("Localytics report: " + tag + ", attributes: " + attrs);
            // Reached only after both Localytics calls return, so a failed report keeps the
            // previous tag and attributes.
            lastReportedTag = tag;
            lastReportedAttributes = attrs;
        } catch (Exception e) {
            log.e("Localytics report failed: " + e.getMessage(), e);
        }

        try {
            Tracker t = myApp.getAppTracker();
            t.setScreenName(tag);
            t.send(new HitBuilders.EventBuilder().setCategory(analyticsCategory).setAction(tag).build());
        } catch (Exception e) {
            log.e("Google Analytics report failed: " + e.getMessage(), e);
        }

        try {

            /* attributes are forwarded as they are to Answers; values longer than 100 chars are skipped */
            CustomEvent eventReport = new CustomEvent(tag);
            // Over-long values are skipped without using up the count; the count drops before the
            // check, so with a limit of 3 the fourth short value stops the loop.
            int count = C.VALUES.ANSWERS_ATTRIBUTES_LIMIT; // at most 20 attributes per event
            for (Map.Entry<String, String> attribute : attrs.entrySet()) {
                if (attribute.getValue().length() <= C.VALUES.ANSWERS_ATT_LENGTH_LIMIT) {
                    count--;
                    if (count < 0) {
                        break;
                    }
                    eventReport.putCustomAttribute(attribute.getKey(), attribute.getValue());
                }
            }

            Answers.getInstance().logCustom(eventReport);

        } catch (Exception e) {
            log.e("Crashalytics report event failed: " + e.getMessage(), e);
        }
    }

    public String getEntityId() {
        return entityId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getLastReportedTag() {
        return lastReportedTag;
    }

    public Map<String, String> getLastReportedAttributes() {
        return lastReportedAttributes;
    }
}
