package com.rennevex.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.rennevex.activities.BaseActivity;
import com.rennevex.activities.FlowActivity;
import com.rennevex.model.FlowModel;
import com.rennevex.sdk.RennevexBaseApplication;
import com.rennevex.serverprotocol.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers: attribute parsing against a pipeline, action bundles, starting flows, running
 * async tasks and small device and IO helpers.
 */
public final class Utils {
    private static final Logger log = Logger.getLogger(Utils.class);

    private Utils() {
    }

    /**
     * Resolves "in:", "out:" and "resources:" references through the pipeline (an empty one when
     * null); any other value is returned as it is. Null when the reference resolves to nothing.
     */
    public static String parseAttributeValue(Context context, String value, Pipeline pipeline) {
        // Non-null results are returned as their toString text.
        Object o = (pipeline != null ? pipeline : new Pipeline()).getValue(context, value);
        return o != null ? o.toString() : null;
    }

    /**
     * Copy of the attributes with every String value parsed by parseAttributeValue; keys that
     * resolve to nothing are left out. A null input gives an empty object.
     */
    public static JSONObject getParsedAttributes(Context context, JSONObject attributes, Pipeline pipeline) {
        JSONObject result = new JSONObject();
        if (attributes != null) {
            Iterator<String> keys = attributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object o = attributes.opt(key);
                try {
                    // putOpt skips a null value, so a reference that resolves to nothing leaves
                    // the key out. Non-String values are copied as they are, without parsing.
                    result.putOpt(key, o instanceof String ? parseAttributeValue(context, (String) o, pipeline) : o);
                } catch (JSONException e) {
                    // Only this key is skipped; the rest are still copied.
                    log.w("failed to parse attribute " + key, e);
                }
            }
        }
        return result;
    }

    /**
     * Event data of an action. The action data's "pass_data" ({in, out}, values parsed against
     * the pipeline) is merged into the pipeline and passed as "extra_passdata"; the action data
     * itself goes as "extra_attributes"; unless cleanPipeline, the pipeline goes as
     * "extra_pipeline" (the root pipeline of a requested flow).
     */
    public static Bundle getActionBundleAndUpdatePipeline(Pipeline pipeline, String action, boolean cleanPipeline,
            JSONObject actionData, Context context) {
        Bundle bundle = new Bundle();
        if (actionData != null) {
            JSONObject passData = actionData.optJSONObject("pass_data");
            if (passData != null) {
                Pipeline passPipeline = new Pipeline();
                // in and out are parsed against the caller's pipeline before the pass data is
                // merged into it.
                passPipeline.addIn(getParsedAttributes(context, passData.optJSONObject("in"), pipeline));
                passPipeline.addOut(getParsedAttributes(context, passData.optJSONObject("out"), pipeline));
                String passDataString = passPipeline.toJsonString();
                // The pipeline is changed in place, so extra_pipeline below already holds the pass
                // data.
                pipeline.add(passDataString);
                bundle.putString("extra_passdata", passDataString);
            }
            bundle.putString("extra_attributes", actionData.toString());
        }
        if (!cleanPipeline) {
            bundle.putString("extra_pipeline", pipeline.toJsonString());
        }
        return bundle;
    }

    public static void startFlowActivity(BaseActivity activity, FlowModel flow, int requestCode) {
        startFlowActivity(activity, flow, requestCode, null, null);
    }

    public static void startFlowActivity(BaseActivity activity, FlowModel flow, int requestCode, String passData) {
        startFlowActivity(activity, flow, requestCode, passData, null);
    }

    /**
     * Starts FlowActivity for result with the flow parked on the application. A new flow (request
     * 200) raises the flow level, so older flows finish when they resume; a subflow (201) does
     * not. Extras with "extra_report_tag" report that tag with "extra_analytics_fields".
     */
    public static void startFlowActivity(BaseActivity activity, FlowModel flow, int requestCode, String passData,
            Bundle extras) {
        if (extras != null) {
            activity.getAnalytics().simpleReport(extras.getString("extra_report_tag"),
                    JsonUtils.objectToArrayMap(JsonUtils.asJSONObject(extras.getString("extra_analytics_fields"))));
        }
        // The level is raised before the activity starts.
        if (requestCode == C.REQ_CODE_NEW_FLOW) {
            new Prefs(activity).incFlowLevel();
        }
        ((RennevexBaseApplication) activity.getApplication()).setNextFlow(flow);
        // passData may be null.
        Intent intent = new Intent(activity, FlowActivity.class).putExtra("extra_passdata", passData);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Runs the task on the parallel pool (plain execute is serial).
     */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        // params are handed to doInBackground.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Concatenation: the elements of first, then those of second.
     */
    public static String[] concatArrays(String[] first, String[] second) {
        // Example: {"a"} and {"b", "c"} give {"a", "b", "c"}. Either array may be empty.
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static boolean containsNoCase(Collection<String> values, String value) {
        for (String v : values) {
            // A null value matches nothing.
            if (v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the whole value matches the regex.
     */
    public static boolean checkPatternValid(String regex, String value) {
        // Example: "\\d+" matches "123" but not "12a". An invalid regex throws
        // PatternSyntaxException.
        return Pattern.matches(regex, value);
    }

    /**
     * Copies until the end of the input; closing both streams is left to the caller.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Writes only the bytes read in each pass, so the last, partial buffer is copied
        // correctly.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static Set<String> getQueryParameterNames(Uri uri) {
        // Opaque URIs have no query to parse.
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException(
                    "This isn't a hierarchical URI.");
        }
        String query = uri.getEncodedQuery();
        if (query == null) {
            return Collections.emptySet();
        }
        // Names are decoded and kept once each, in first-seen order. Example: "a=1&b&a=2" gives
        // [a, b]. "a&&b" adds an empty name, and an empty query gives a single empty name.
        Set<String> names = new LinkedHashSet<String>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            if (next == -1) {
                next = query.length();
            }
            int separator = query.indexOf('=', start);
            // An '=' after the next '&' belongs to a later parameter, so the name ends at the '&'.
            // A name with no '=' is taken whole.
            if (separator > next || separator == -1) {
                separator = next;
            }
            String name = query.substring(start, separator);
            names.add(Uri.decode(name));
            // Move start past the '&' to the next parameter.
            start = next + 1;
        } while (start < query.length());
        return Collections.unmodifiableSet(names);
    }

    /**
     * Density bucket of the screen ("mdpi", "hdpi", "xhdpi", ...), the resolution the server
     * serves images for.
     */
    public static String getDeviceDPI(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Each bucket takes densities up to its limit. Example: 200 dpi gives "hdpi" (160 < 200 ≤
        // 240). Anything above xxhdpi is "xxxhdpi".
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * A new timestamped .jpg file in the public pictures directory (the only media type asked
     * for), or null when that directory can't be created.
     */
    public static Uri getOutputMediaFileUri(int mediaType) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The directory is created if missing.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // Locale.US keeps the digits ASCII whatever the device locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return Uri.fromFile(new File(dir, "IMG_" + timeStamp + ".jpg"));
    }

    /**
     * Deletes the app's cache directory content; runs off the UI thread.
     */
    public static void cleanImageCache(Context context) {
        deleteContent(context.getCacheDir());
    }

    private static void deleteContent(File dir) {
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Contents go first, since a directory must be empty to be deleted. The cache
                // directory itself is kept.
                deleteContent(file);
                file.delete();
            }
        }
    }

    /**
     * Shake-to-report: shares the flow name, its pipeline and the last server response as text.
     */
    public static void createIssue(FlowActivity activity) {
        String text = "flow: " + activity.getFlowModel().getName()
                + "\npipeline: " + activity.getPipeline().toJsonString(true)
                + "\nlast response (" + HttpUtils.getDebugLastResponseCode() + "): " + HttpUtils.getDebugLastResponseBody();
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Issue report: " + getAppName(activity))
                .putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick the app that receives the report.
        activity.startActivity(Intent.createChooser(intent, "Report issue"));
    }
}
