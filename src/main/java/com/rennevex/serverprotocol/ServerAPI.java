/*
 * Builds and sends the JSON requests for the server's named APIs and handles session state carried
 * in the responses. getFromServer is the shared path: it adds the standard app and device fields,
 * then the call-specific params, then the stored flow persistence. It posts the result through
 * HttpUtils.postToServer and parses the reply. A reply with status 1 can replace or clear the
 * persistence kept in Prefs under "flow.persistence", so state from one flow response is sent back
 * inside "out" on the next request. The token in Prefs is sent with every request, is updated from
 * successful replies and is cleared by a logout on an invalid-token error. The image and video
 * uploads post multipart forms directly and throw on failure instead of returning null.
 */
package com.rennevex.serverprotocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.localytics.android.Localytics;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.rennevex.model.ResourcesModel;
import com.rennevex.sdk.R;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Performance;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Prefs;
import com.rennevex.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAPI {
	private static final Logger log = Logger.getLogger(ServerAPI.class);
	
	private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
	private static final MediaType MEDIA_TYPE_MPEG4 = MediaType.parse("video/mp4");
	/**
	 * Param keys ending in these suffixes carry JSON text that addRequestParams parses and stores
	 * under the key without the suffix.
	 */
	private static final String JSON_ARRAY_SUFFIX = "$jsonarr";
	private static final String JSON_OBJECT_SUFFIX = "$json";

	/**
	 * getFromServer returns null on failure, and that null is passed to the ResourcesModel
	 * constructor.
	 */
	public static ResourcesModel getResources(Context context) {
		Map<String,String> map = new HashMap<String, String>();
		map.put("device", "android");
		map.put("resolution", Utils.getDeviceDPI(context));
		JSONObject jo = getFromServer(context, "getResources", map);
		return new ResourcesModel(jo);		
	}

	public static JSONObject getResourcesWithResponse(Context context) {
		Map<String,String> map = new HashMap<String, String>();
		map.put("device", "android");
		map.put("resolution", Utils.getDeviceDPI(context));
		return getFromServer(context, "getResources", map);
	}
	
	public static JSONObject callActions(Context context, String flowId, String elementName, Pipeline pipeline, 
			String[] actions) {
		Map<String,String> map = new HashMap<String, String>();
		map.put("flow_id", flowId);
		// The actions go in as a JSON string under "action$jsonarr", which addRequestParams turns
		// back into a JSON array under "action".
		map.put("action"+JSON_ARRAY_SUFFIX, JsonUtils.arrayToString(actions));
		if (!TextUtils.isEmpty(elementName)) {
			map.put("element_name", elementName);
		}
		addPipeline(pipeline, map);
		
		// The API name depends on whether a token is stored; see getCallActionName.
		return getFromServer(context, getCallActionName(context), map);
	}

	/**
	 * Any failure, including I/O errors, is rethrown as RuntimeException, while a non-2xx status
	 * gives an empty JSONObject. The upload does not pass through postToServer, so the debug
	 * fields and Crashlytics key are not updated.
	 */
	public static JSONObject uploadImageFile(Context context, String filename) {
		Performance.Request r = Performance.start("uploadImageFile", filename);
		try {
			String uri = HttpUtils.getServerUrl(context) + "uploadImage";
			String token = Prefs.getToken(context);
			File file = new File(filename);
			
			// Multipart form with the token and the file
			RequestBody requestBody = new MultipartBuilder()
			.type(MultipartBuilder.FORM)
			.addFormDataPart("token", token)
			.addFormDataPart("file", "image.jpg",
			  RequestBody.create(MEDIA_TYPE_JPEG, file))
			.build();
			
			Request request = new Request.Builder()
			.url(uri)
			.post(requestBody)
			.build();
			
			OkHttpClient client = HttpUtils.getClient();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) {
				return new JSONObject();
			}
			
			String json = response.body().string();
			return new JSONObject(json);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			r.end();
		}
	}

	/**
	 * Error handling matches uploadImageFile: exceptions are rethrown wrapped and a non-2xx status
	 * returns an empty object.
	 */
	public static JSONObject uploadVideoFile(Context context, String filename) {
		Performance.Request r = Performance.start("uploadVideoFile", filename);
		try {
			String uri = HttpUtils.getServerUrl(context) + "uploadVideo";
			String token = Prefs.getToken(context);
			File file = new File(filename);
			
			// Multipart form with the token and the file
			RequestBody requestBody = new MultipartBuilder()
			.type(MultipartBuilder.FORM)
			.addFormDataPart("token", token)
			.addFormDataPart("file", "video.mp4",
			  RequestBody.create(MEDIA_TYPE_MPEG4, file))
			.build();
			
			Request request = new Request.Builder()
			.url(uri)
			.post(requestBody)
			.build();
			
			OkHttpClient client = HttpUtils.getClient();
			Response response = client.newCall(request).execute();;
			if (!response.isSuccessful()) {
				return new JSONObject();
			}
			
			String json = response.body().string();
			return new JSONObject(json);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			r.end();
		}
	}

	public static JSONObject getFlow(Context context, String flowId, Pipeline pipeline) {
		Map<String,String> map = new HashMap<String, String>();
		map.put("flow_id", flowId);
		addPipeline(pipeline, map);
		
		return getFromServer(context, "getFlow", map);
	}

	/**
	 * A missing or non-numeric status reads as 0, so only an explicit status of 1 counts as OK.
	 */
	public static boolean isResponseOK(JSONObject response) {
		if (response != null) {
			int status = response.optInt("status", 0);
			return (status == 1);
		}
		
		return false;
	}
	
	public static JSONObject getInitialFlow(Context context, boolean firstActivation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("first_activation", Boolean.toString(firstActivation));

		// Defaults to an empty string, so "referrer_id" is always sent.
		String referrerId = new Prefs(context).get("referrer.id", "");
		log.d("Install referrer ID: " + referrerId);
		params.put("referrer_id", referrerId);

		return getFromServer(context, "getInitialFlow", params );
	}

	/**
	 * The pipeline output is sent under "out" as a JSON object, and addRequestPersistence may
	 * later add "persistence" inside it.
	 */
	private static void addPipeline(Pipeline pipeline, Map<String, String> map) {
		if (pipeline == null || pipeline.getOut() == null) {
			return;
		}
		map.put("out"+JSON_OBJECT_SUFFIX, pipeline.getOut().toString());
	}

	/**
	 * Returns null when the HTTP call fails, the body is missing or any step throws. A parsed
	 * reply whose status is not 1 is still returned, so callers must check isResponseOK
	 * themselves.
	 */
	private static JSONObject getFromServer(Context context, 
			String api, Map<String, String> params) {
		Performance.Request r = Performance.start("getFromServer", api);
		log.d("request api: " + api);
		JSONObject jsonResponse = null;
		
		try {
			JSONObject jsonRequest = new JSONObject();
			
			// Add all basic request data
			addStandardRequestEntries(context, jsonRequest);

			// add API specific data
			addRequestParams(jsonRequest, params);
			
			// This must run after addRequestParams so that persistence lands inside any "out"
			// object the pipeline put there, instead of being overwritten by it.
			addRequestPersistence(context, jsonRequest);

			// Post request to server and get response object
			log.d("request for " + api + ": " + jsonRequest);
			HttpCodeJsonResponse codeJsonResponse = HttpUtils.postToServer(context, api, jsonRequest);
			if (codeJsonResponse.isSuccessful() && codeJsonResponse.jsonResponse != null) {
				log.d("server response length: "+codeJsonResponse.jsonResponse.length());
				log.d("server response for " + api + ": " + 
						codeJsonResponse.jsonResponse);

				// A body that is not a JSON object throws here, and the catch below makes the
				// method return null.
				jsonResponse = new JSONObject(codeJsonResponse.jsonResponse);
				if (!isResponseOK(jsonResponse)) {
					log.w("request " + api + " failed: " + codeJsonResponse.jsonResponse);
				} else {
					storeRequestPersistence(context, jsonResponse);
				}
				
				// handle update of token
				handleAuthenticationToken(context, jsonResponse);
			} else {
				log.w("request to server failed (code "+codeJsonResponse.code+")");
				if (codeJsonResponse.jsonResponse != null) {
					log.w("request body for api : "+api+" error: "+codeJsonResponse.jsonResponse);
				}
			}
			
		} catch (Exception e) {
			log.d("request api : " + api + " failed", e);
		} finally {
			r.end();
		}
		return jsonResponse;
	}

	private static void addRequestPersistence(Context context, JSONObject jsonRequest) {
		String persistenceString = new Prefs(context).get("flow.persistence", null);
		if (!TextUtils.isEmpty(persistenceString)) {
			try {
				JSONObject persistence = new JSONObject(persistenceString);
				JSONObject out;
				// If "out" exists but is not a JSON object, getJSONObject throws, and the request
				// is sent without persistence.
				if (jsonRequest.has("out")) {
					out = jsonRequest.getJSONObject("out");
				} else {
					out = new JSONObject();
					jsonRequest.put("out", out);
				}
				out.put("persistence", persistence);
			} catch (JSONException e) {
				log.e("Failed to add persistence data on request", e);
			}
		}
		
	}

	private static void storeRequestPersistence(Context context, JSONObject response) throws JSONException {
		if (response != null) {
			// When the reply has a "flow" object, only its "out" is checked; the top-level "out"
			// is used only when "flow" is absent.
			JSONObject jsonFlow = response.optJSONObject("flow");
			JSONObject out;
			if (jsonFlow != null) {
				out = jsonFlow.optJSONObject("out");
			} else {
				out = response.optJSONObject("out");
			}
			
			// Stored persistence is left unchanged unless "out" has a "persistence" key. A JSON
			// null, a non-object or an empty object clears it, and anything else replaces it.
			if (out != null && out.has("persistence")) {
				JSONObject persistence = null;
				if (!out.isNull("persistence")) {
					persistence = out.optJSONObject("persistence");
					if (persistence != null && persistence.length() == 0) {
						persistence = null;
					}
				}
				
				Prefs prefs = new Prefs(context);
				if (persistence == null) {
					prefs.remove("flow.persistence");
				} else {
					String persistenceString = persistence.toString();
					prefs.put("flow.persistence", persistenceString);
				}
			}
		}
	}

	private static void handleAuthenticationToken(Context context, JSONObject jsonResponse) {
		if (jsonResponse != null && jsonResponse.has("status")) {
			// A status that is present but not numeric reads as 1 here, the opposite of the
			// default in isResponseOK.
			int status = jsonResponse.optInt("status", 1);
			
			if (status == 1 && jsonResponse.has("token")) {
				String token = jsonResponse.optString("token", null);
				// A literal "null" string from the server is ignored, so it does not replace the
				// stored token.
				if (!TextUtils.isEmpty(token) && !token.equals("null")) {
					log.d("update authentication token");
					new Prefs(context).put("token", token);
				}
			}
			
			if (status == 0 && jsonResponse.has("error_code") && jsonResponse.has("reason")) {
				int errorCode = jsonResponse.optInt("error_code", 0);
				String reason = jsonResponse.optString("reason");
				// Logout happens only when both error_code 100 and the exact reason text "invalid
				// token" match.
				if (errorCode == 100 && reason.equals("invalid token")) {
					new Prefs(context).logout();
				}
			}
		}
	}

	private static void addRequestParams(JSONObject jsonRequest,
			Map<String, String> params) {
		if (params != null) {
			try {
				// A JSON parse failure on one key ends the loop, so keys after it in the map's
				// unspecified order are left out of the request.
				for (String key : params.keySet()) {
					if (key.endsWith(JSON_ARRAY_SUFFIX)) {
						String val = params.get(key);
						JSONArray jsonArray = new JSONArray(val);
						// For example, "action$jsonarr" loses its 8-character suffix and becomes
						// "action".
						String newKey = key.substring(0, key.length()-JSON_ARRAY_SUFFIX.length());
						jsonRequest.put(newKey, jsonArray);
					} else if (key.endsWith(JSON_OBJECT_SUFFIX)) {
						JSONObject jsonObject = new JSONObject(params.get(key));
						String newKey = key.substring(0, key.length()-JSON_OBJECT_SUFFIX.length());
						jsonRequest.put(newKey, jsonObject);
					} else {
						String val = params.get(key);
						jsonRequest.put(key, val);
					}
				}
			} catch (JSONException e) {
				log.e("Failed to add request params to request", e);
			}
		}
	}

	private static void addStandardRequestEntries(Context context,
			JSONObject jsonRequest) {
		try {
			Resources resources = context.getResources();
			jsonRequest.put("app_id", resources.getString(R.string.app_id));
			jsonRequest.put("app_version", getApplicationVersionName(context));
			jsonRequest.put("os", "android");
			jsonRequest.put("install_id", getApplicationInstallId());
			jsonRequest.put("resolution", Utils.getDeviceDPI(context));
			
			DisplayMetrics metrics = getDisplayMetrics(context);
			// Height comes first, e.g. "1920x1080" on a portrait 1080-wide screen.
			jsonRequest.put("screen_size", metrics.heightPixels+"x"+metrics.widthPixels);
			jsonRequest.put("lang", Locale.getDefault());
			
			String token = Prefs.getToken(context);
			// With no token stored, the field is omitted rather than sent as null.
			if (token != null) {
				jsonRequest.put("token", token);
			}
		} catch (JSONException e) {
			log.e("Failed to add standard request entries to request", e);
		}
	}

	private static String getApplicationInstallId() {
		String installId;
		try {
			installId = Localytics.getInstallId();
		} catch (Exception e) {
			log.d("No install ID", e);
			installId = "";
		}
		return installId;
	}

	private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
	}

	private static String getCallActionName(Context context) {
		String token = Prefs.getToken(context);
		return (token != null) ? "callAction" : "callActionNoauth";
	}

	/**
	 * The version name is sent as a number, so "1.10" becomes 1.1; a name that does not parse as
	 * one, such as "1.2.3", is sent as 1 like a missing package.
	 */
	private static double getApplicationVersionName(Context context) {
		double version;
		try {
			PackageManager manager = context.getPackageManager();
			String packageName = context.getPackageName();
		    PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);

		    version = Double.valueOf(info.versionName);
		} catch (PackageManager.NameNotFoundException | NumberFormatException e) {
			log.e("Failed to get application version name for request", e);
			version = 1D;
		}
		return version;
	}


}
