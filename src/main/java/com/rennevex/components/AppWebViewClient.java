/*
 * Intercepts navigation in a WebView. URLs using the app scheme are handled in place, and all
 * other navigation can be blocked. Only app URLs whose host is webviewFinished reach the
 * registered listener. An optional progress bar is shown when a page starts and hidden when it
 * finishes.
 */
package com.rennevex.components;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.rennevex.util.Logger;

public class AppWebViewClient extends WebViewClient {

	private static final Logger log = Logger.getLogger(AppWebViewClient.class);

	public static interface AppUrlLoadingListener {

		public void onAppUrlLoading(Uri url);

	}

	private AppUrlLoadingListener urlLoadingListener;
	private boolean disableExternalNavigation = false;
	private ProgressBar progressBar = null;
	/**
	 * URL scheme treated as app-internal; setting it to null lets every URL fall through to the
	 * external-navigation check.
	 */
	private String appSchema = "rennevex";

	public AppWebViewClient() {
	}

	public void setUrlLoadingListener(AppUrlLoadingListener urlLoadingListener) {
		this.urlLoadingListener = urlLoadingListener;
	}

	public boolean isDisableExternalNavigation() {
		return disableExternalNavigation;
	}

	public void setDisableExternalNavigation(boolean disableExternalNavigation) {
		this.disableExternalNavigation = disableExternalNavigation;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the URL, so app URLs are never loaded, and
		// neither is any other URL while external navigation is disabled.
		boolean result = false;
		log.d("load url: " + url);
		
		if (appSchema != null && url.startsWith(appSchema+"://")) {
			handleAppUrl(url);
			result = true;
		}else if (disableExternalNavigation) {
				result = true;
		}
		return result;
	}

	private void handleAppUrl(String url) {
		Uri uri = Uri.parse(url);

		log.w("handle rennevex url: " + uri);

		String host = uri.getHost();
		if (urlLoadingListener != null) {
			// App URLs with any other host are logged and dropped, and nothing is delivered when
			// no listener is set.
			if ("webviewFinished".equals(host)) {
				urlLoadingListener.onAppUrlLoading(uri);
			}
		}

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
		super.onPageFinished(view, url);
	}

	public String getAppSchema() {
		return appSchema;
	}

	public void setAppSchema(String appSchema) {
		this.appSchema = appSchema;
	}

	
}
