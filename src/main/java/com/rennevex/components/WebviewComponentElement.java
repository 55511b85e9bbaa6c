/*
 * Shows one web page inside a component, loading a URL taken from the pipeline's input binding or
 * else from the "value" attribute. Links stay inside the view. URLs with the configured app scheme
 * (default "rennevex") are parsed as commands that can mark the component valid, write query
 * values to the pipeline and fire events. Phone, SMS and mail links go to other apps through
 * intents. A custom touch listener turns short taps into the component's actions, and uses the
 * current host and the navigation flags to decide whether touches reach the page. The constructor
 * reads the settings, and getView creates the web view and starts the first load.
 */
package com.rennevex.components;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.Globals;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

@SuppressLint("unused")
public class WebviewComponentElement extends ClickableComponentElement {
	private static final Logger log = Logger.getLogger(WebviewComponentElement.class);


	private WebView webview;

	/**
	 * Result of isValid; reset from the "next_enabled" attribute in getView and set to true by a
	 * webviewFinished command whose status is "1".
	 */
	private boolean valid = true;

	private boolean disabledExternalNavigation = false;

	private boolean disabledInternalNavigation = false;

	private boolean enableScroll = true;

	private ProgressBar progressbar;

	/**
	 * Scheme whose URLs are handled as commands instead of being loaded; it comes from the
	 * "scheme" attribute, or is "rennevex" when that is empty or missing.
	 */
	private final String rennevexSchema;
	
	private final boolean addMissingHttpScheme;


	public WebviewComponentElement(final BaseActivity context,
			ComponentModel component, final Pipeline pipeline) {
		super(context, component, pipeline);

		// The attribute may be a boolean or a pipeline key starting with "in:" or "out:", which is
		// resolved via the pipeline; if the result is not a Boolean the flag stays false.
		Object disableNavigation = getComponentAttribute(
				"disable_external_navigation", false);

		if ((disableNavigation instanceof String)
				&& (((String) disableNavigation).startsWith("in:") || ((String) disableNavigation)
						.startsWith("out:"))) {
			disableNavigation = pipeline.get((String) disableNavigation);
		}
		if ((disableNavigation instanceof Boolean)) {
			disabledExternalNavigation = (boolean) disableNavigation;
		}
		disabledInternalNavigation = getComponentAttribute("disable_internal_navigation", false);

		enableScroll = getComponentAttribute("scroll_enabled", true);

		final String webViewScheme = (String) getComponentAttribute("scheme");

		if (!TextUtils.isEmpty(webViewScheme))
			rennevexSchema = webViewScheme;
		else
			rennevexSchema = "rennevex";
		
		addMissingHttpScheme = getBooleanComponentAttribute("add_missing_http_scheme", false);
	}

	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View getView(ViewGroup root) {
		log.d("get view");
		final View contentView = inflateDefaultLayout();

		// Read on every getView call, so a rebuilt view takes its validity from the attribute
		// again even after a page reported success.
		valid = getComponentAttribute("next_enabled", true);

		progressbar = (ProgressBar) ViewUtils.viewById(contentView, R.id.progressbar);
		progressbar.setVisibility(View.VISIBLE);

		webview = (WebView) ViewUtils.viewById(contentView, R.id.webview);
		clickActionAttr = getStringComponentAttribute("click_action"); 
		boolean hasClickAction = !TextUtils.isEmpty(clickActionAttr);
		
		// The listener only needs to know whether a click action exists; the navigation flags
		// decide which touches it consumes.
		webview.setOnTouchListener(
				new WebViewOnTouchListener(enableScroll, hasClickAction, disabledExternalNavigation, disabledInternalNavigation));

		CookieManager.getInstance().setAcceptCookie(true);
		
		final WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setDomStorageEnabled(true);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// keep links inside this web view instead of launching the
				// native browser
				log.d("load url: " + url);

				// Returning true at the end means the web view never navigates on its own; every
				// branch decides itself what, if anything, is loaded.
				if (url.startsWith(rennevexSchema + "://")) {
					handleRennevexUrl(url);

				}

				else if (url.startsWith("tel:") || url.startsWith("sms:")
						|| url.startsWith("smsto:") || url.startsWith("mms:")
						|| url.startsWith("mmsto:") || url.startsWith("mailto:")) {
					final Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						log.w("no app for url: " + url);
					}
					// Reloads the current page after handing the link to another app, also when no
					// app could take it.
					view.reload();

				} else{
					view.loadUrl(url);
				}
				return true;
			}


			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressbar.setVisibility(View.VISIBLE);

				Point size = new Point();
				context.getWindowManager().getDefaultDisplay().getSize(size);
				int height = size.y;

				// Clamps the progress bar to the screen height so it cannot grow past the display.
				if (progressbar.getHeight() > height) {
					progressbar.setLayoutParams(new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, height, 1));

				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressbar.setVisibility(View.GONE);
			}
		});


		webview.setWebChromeClient(new WebChromeClient());

		// History, form data and cache are cleared before the first load so each view starts
		// without earlier pages.
		webview.clearHistory();
		webview.clearFormData();
		webview.clearCache(true);

		// deactivate html links
		if (disabledExternalNavigation)
			webview.setFocusable(false);

		updateWebView();
		setViewClickListener(contentView);
		return contentView;
	}


	private void updateWebView() {
		String bindingIn = component.getBinding().get("in");

		// A pipeline value for the input binding wins over the static "value" attribute.
		String url = (String) pipeline.getIn(bindingIn);

		if (url == null)
			url = (String) getComponentAttribute("value");

		if (TextUtils.isEmpty(url))
		{
			log.w("webview no URL set");
			
			// With no URL, a local HTML string resource is shown instead of a blank page.
			String noUrlHtmlPage = context.getString(R.string.no_url_page_html);
			webview.loadData(noUrlHtmlPage, "text/html", null);
		}
		else
		{
			if (addMissingHttpScheme && !url.startsWith("http"))
				url = "http://" + url;

			log.d("url: " + url);
			webview.loadUrl(url);
		}
	}


	@Override
	public boolean isValid() {
		return this.valid;
	}


	private void handleRennevexUrl(String urlString) {
		final Uri uri = Uri.parse(urlString);
		if (!this.rennevexSchema.equals(uri.getScheme())) {
			log.w("wrong schema");
			return;
		} else {
			log.w("handle rennevex url: " + uri);
			final String host = uri.getHost();

			if ("webviewFinished".equals(host)) {
				final Set<String> params = Utils.getQueryParameterNames(uri);
				final String status = uri.getQueryParameter("status");
				if ("1".equals(status)) {
					this.valid = true;

					for (String param : params) {
						pipeline.addOut(param, uri.getQueryParameter(param));
					}

				}
				final String directive = uri.getQueryParameter("directive");

				// A directive is fired whatever the status; only without one does a status other
				// than "0", including a missing status, count as a change.
				if (directive != null) {
					fireComponentEvent(component, directive, null);
				} else if (!"0".equals(status)) {
					fireComponentChanged();
				}
			}
		}
	}


	@Override
	protected String[] getTranslateAttributes() {
		return new String[]{"scheme"};
	}

	/**
	 * Runs the component's configured actions on short taps and decides for each touch whether the
	 * web view still receives it.
	 */
	private class WebViewOnTouchListener implements View.OnTouchListener {
		/** * Duration in milliseconds that will determine if the touch * is a long press or not **/
		private static final int MAX_CLICK_DURATION = 200;
		/** * Time when the screen was pressed down  **/
		private long startClickTime;
		/** if the view can be scrolled. */
		private boolean scrollable;

		private ArrayList<String> rennevexHosts;

		private boolean clickable;
		
		private boolean disabledExternalNavigation;
		

		private WebViewOnTouchListener(boolean scrollable, boolean clickable,boolean disabledExternalNavigation,boolean disabledInternalNavigation) {
			this.scrollable = scrollable;
			this.clickable = clickable;
			this.disabledExternalNavigation = disabledExternalNavigation;
			// Hosts treated as the app's own, read once when the listener is created.
			rennevexHosts = Globals.getInstance().getResourcesModel().getRennevexHosts(); 
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean isRennevexHost = false;
			String host = null;

			try {
				host = new URL(((WebView) v).getUrl()).getHost();
				if (!TextUtils.isEmpty(host) && host.startsWith("www.")) {
					host = host.substring("www.".length());
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if (host != null) {
				for (String rennevexHost : rennevexHosts) {
					if (host.startsWith(rennevexHost))
						isRennevexHost = true;
				}
			}
			boolean clicked = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startClickTime = Calendar.getInstance().getTimeInMillis();
				break;
			case MotionEvent.ACTION_UP:
				// A tap is an up event within 200 ms of the last down; e.g. down at 1000 and up at
				// 1150 gives 150, a click, while a gap of 250 is not.
				long clickDuration = Calendar.getInstance().getTimeInMillis()
						- startClickTime;
				if (clickDuration < MAX_CLICK_DURATION) {
					clicked = true;
				}
			}
			// Perform the configured actions on a short tap
			if(clicked) {
				doSpecifiedActions(v);
			}
			
			// The ternary binds last: the touch is consumed when navigation is disabled for the
			// current kind of host, and otherwise only if scrolling is off. E.g. a foreign host
			// with external navigation disabled returns true even when scrolling is enabled.
			return !isRennevexHost && disabledExternalNavigation 
					|| isRennevexHost && disabledInternalNavigation ? true : !scrollable; // consume
			// only when scroll is not allowed let the webView do its own thing
		}
	}


}
