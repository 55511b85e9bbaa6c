/*
 * Builds a web view popup whose client watches for the app-scheme URL: that URL's query sets the
 * activity result and closes the popup, and the client also drives the progress bar while pages
 * load.
 */
package com.rennevex.activities.popup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.rennevex.components.AppWebViewClient;
import com.rennevex.sdk.R;
import com.rennevex.util.C;
import com.rennevex.widgets.WebViewImpl;

/**
 * Shows the "extra_url" page. The page ends the popup with rennevex://webviewFinished?status=1
 * (result 101, go on; any other status gives 102), optionally with view=<name> to have the flow
 * switch to that view.
 */
public class WebviewActivity extends PopupActivity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMainContent(R.layout.layout_popup_webview);

		WebViewImpl webview = viewById(R.id.webview);
		AppWebViewClient client = new AppWebViewClient();
		client.setProgressBar(viewById(R.id.progressbar));
		client.setUrlLoadingListener(new AppWebViewClient.AppUrlLoadingListener() {
			@Override
			public void onAppUrlLoading(Uri uri) {
				Intent data = new Intent();
				String view = uri.getQueryParameter("view");
				if (view != null) {
					data.putExtra("extra_subflow_control", view);
				}
				// Only the exact string "1" counts as success, so a missing or other status, e.g.
				// status=0 or status=true, yields the failure result.
				setResult("1".equals(uri.getQueryParameter("status")) ? C.RESULT_SUCCESS : C.RESULT_FAILURE, data);
				finish();
			}
		});
		// The client is set before loadUrl so that the first page load already goes through it.
		webview.setWebViewClient(client);

		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webview.loadUrl(getIntent().getStringExtra("extra_url"));
	}
}
