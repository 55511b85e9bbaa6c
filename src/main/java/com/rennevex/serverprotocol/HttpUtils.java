/*
 * Static HTTP helpers built on one OkHttpClient that getClient creates on first use and reuses for
 * every request, including the uploads in ServerAPI. GET calls to arbitrary URLs go through
 * getExternal and return the body as a string or write it to a file. JSON posts go to the server
 * URL from resources plus an API name and come back as an HttpCodeJsonResponse. Each post also
 * records the last status code and body in static fields and sets a Crashlytics key. Failures are
 * logged and become null, false or a partly filled result; they are not rethrown.
 */
package com.rennevex.serverprotocol;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.rennevex.sdk.R;
import com.rennevex.util.Logger;
import com.rennevex.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	private static final Logger log = Logger.getLogger(HttpUtils.class);
	/**
	 * Null until the first getClient call.
	 */
	private static OkHttpClient client;
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * Overwritten by each postToServer call that receives and reads a response body, so they
	 * reflect only the most recent such call.
	 */
	private static int debugLastResponseCode;
	private static String debugLastResponseBody;
	
	/**
	 * Returns null on a null response, any non-2xx status or an error while reading the body.
	 */
	public static String getExternalAsString(String url) {
		try {
			Response response = getExternal(url);
			if (response != null && response.isSuccessful()) {
				return response.body().string();
			}
		} catch (IOException e) {
			log.e("Error get external string from "+url, e);
		}
		
		return null;
	}

	/**
	 * FileOutputStream creates or truncates targetPath before the copy, so a failed copy can leave
	 * a partial file; true is returned only once the copy has finished.
	 */
	public static boolean getExternalAsFile(String url, File targetPath) {
		FileOutputStream fos = null;
		
		try {
			Response response = getExternal(url);
			if (response != null && response.isSuccessful()) {
				fos = new FileOutputStream(targetPath);
				Utils.copy(response.body().byteStream(), fos);
				
				return true;
			}
		} catch (MalformedURLException e) {
			log.e("Error processing File URL", e);
		} catch (IOException e) {
			log.e("Error copy file from given URL", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	public static String getServerUrl(Context context) {
		return context.getResources().getString(R.string.server);
	}

	public static HttpCodeJsonResponse postToServer(Context context,
			String uri, String json) {
		HttpCodeJsonResponse result = new HttpCodeJsonResponse();

		try {

			// The API name is appended with no separator, so the server string resource must end
			// where an API name can follow, e.g. server + "getFlow".
			String url = getServerUrl(context) + uri;
			log.d("url: " + url);
			log.d("data: " + json);
			log.d("data length: " + json.length());
			
			RequestBody requestBody = RequestBody.create(JSON, json);
			Request request = new Request.Builder()
					.url(url)
					.post(requestBody)
					.build();

			// Runs synchronously, so this must not be called on a thread that cannot block.
			Response response = getClient().newCall(request).execute();
			log.d("response: " + response.code() + " " + response.message() + " for: " + uri);

			// If reading the body throws, code is already set but jsonResponse is not, and the
			// catch below returns the result in that state.
			result.code = response.code();
			result.jsonResponse = response.body().string();
			
			debugLastResponseCode = result.code;
			debugLastResponseBody = result.jsonResponse;

			Crashlytics.setString("db_Call_Id", extractCallIdFromResponse(debugLastResponseBody));
			
		} catch (Exception e) {
			log.i("Exception during post to " + uri, e);
		}

		return result;
	}

	/**
	 * Returns null for a null or empty body or one that is not a JSON object; org.json's optString
	 * returns "" when the key is missing.
	 */
	public static String extractCallIdFromResponse(String responseBody) {
		String callId = null;
		if (!TextUtils.isEmpty(responseBody)) {
			try {
				JSONObject jsonObject = new JSONObject(responseBody);
				callId = jsonObject.optString("api_calls_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return callId;
	}

	public static HttpCodeJsonResponse postToServer(Context context, String uri,
			JSONObject jsonObject) {
		return postToServer(context, uri, jsonObject.toString());
	}

	/**
	 * URLEncoder turns spaces into '+'; if encoding fails, the input is returned as is.
	 */
	public static String urlEncode(String url) {
		try {
			return URLEncoder.encode(url, "utf8");
		} catch (Exception e) {
			log.w("failed to encode:" + url + ":  return un-encoded");
		}
		return url;
	}
	
	public static OkHttpClient getClient() {
		if (client == null) {
			client = new OkHttpClient();
		}
		
		return client;
	}

	/**
	 * Returns null when the call throws IOException, which callers treat the same as an
	 * unsuccessful response.
	 */
	private static Response getExternal(String url) {
		Response response = null;
		
		try {
			log.d("url:"+url)
			;
			Request request = new Request.Builder()
			.url(url)
			.build();
			
			response = getClient().newCall(request).execute();
			log.d("response: " + response.code() + " "
					+ response.message() + " for: " + url);
			
		} catch (IOException e) {
			log.e("exception in get external from "+url, e); 
		}
		
		return response;
	}

	public static int getDebugLastResponseCode() {
		return debugLastResponseCode;
	}

	public static String getDebugLastResponseBody() {
		return debugLastResponseBody;
	}

}
