/*
 * Shows a swipeable row of web pages in a ViewPager with a circle page indicator and optional
 * previous/next arrow images, one page per URL in a JSON array read from the pipeline's input
 * binding. getView reads the attributes, builds the adapter, styles the indicator and starts
 * auto-swiping. Every page selection updates the arrows and restarts the swipe timer, so the
 * timer, handler and switchNextView form a loop that runs until the last page of a non-circular
 * slider or until onDestroy. Each page's web view reports app-scheme URLs through a listener that
 * writes to the pipeline and fires directives. A confirmed single tap writes the page's URL to the
 * output binding and runs the click handling.
 */
package com.rennevex.components;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.viewpagerindicator.CirclePageIndicator;
import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.FixedSpeedScroller;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

@SuppressLint("unused")
public class WebviewSliderComponentElement extends ClickableComponentElement {
	private static final Logger log = Logger
			.getLogger(WebviewSliderComponentElement.class);

	private static final String TIMER_NAME = "swipeViewsTimer";

	private ViewPager viewPager;
	
	private Timer swipeTimer;

	private int swipeDelay;
	
	private boolean swipeCircular;

	private boolean cacheViews;

	private boolean overviewMode;

	private boolean wideViewPort;
	
	private boolean showPagingIndicators;
	private ImageView prevImageView;
	private ImageView nextImageView;

	private List<String> urls;

	private final String appSchema;

	private final boolean disabledExternalNavigation;

	public WebviewSliderComponentElement(BaseActivity context,
			ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
		final String webViewScheme = (String) getComponentAttribute("scheme");

		// External navigation is disabled by default here, unlike in the single web view
		// component.
		disabledExternalNavigation = getBooleanComponentAttribute(
				"disable_external_navigation", true);

		if (!TextUtils.isEmpty(webViewScheme))
			appSchema = webViewScheme;
		else
			appSchema = "rennevex";
	}

	@Override
	public View getView(ViewGroup root) {
		log.d("get view");
		final View contentView = inflateDefaultLayout();
		
		viewPager = (ViewPager) ViewUtils.viewById(contentView, R.id.pager);
		final CirclePageIndicator indicator = (CirclePageIndicator) ViewUtils.viewById(contentView, R.id.indicator);
		prevImageView = (ImageView) ViewUtils.viewById(contentView, R.id.prev);
		nextImageView = (ImageView) ViewUtils.viewById(contentView, R.id.next);
		
		final String bindingIn = getBindingIn();
		if (bindingIn != null) {
			final JSONArray urlArray = (JSONArray) pipeline.getIn(bindingIn);
			// With no input binding the list is empty, giving zero pages; the adapter, the arrows
			// and the auto-swipe all read this list.
			urls = JsonUtils.arrayToStringList(urlArray);
		} else
			urls = Collections.emptyList();

		cacheViews = getBooleanComponentAttribute("cache_views", false);
		overviewMode = getBooleanComponentAttribute("overview_mode", false);
		wideViewPort = getBooleanComponentAttribute("wide_view_port", false);
		
		final boolean showIndicator = getBooleanComponentAttribute("show_indicator", true);
		indicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
		
		showPagingIndicators = getBooleanComponentAttribute("show_paging_indicators", false);
		if (showPagingIndicators) {
			final String nextIndicatorImage = (String) getComponentAttribute("next_indicator_image");
			ImageFetcher.getAsyncImageView(context, nextIndicatorImage, nextImageView);
			final String previousIndicatorImage = (String) getComponentAttribute("previous_indicator_image");
			ImageFetcher.getAsyncImageView(context, previousIndicatorImage, prevImageView);			
			prevImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int currentItem = viewPager.getCurrentItem();
					if (currentItem > 0) {
						viewPager.setCurrentItem(currentItem - 1, true);
					}
				}
			});
			nextImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int currentItem = viewPager.getCurrentItem();
					// Moves forward only while a later page exists; e.g. with three URLs the next
					// arrow does nothing on index 2.
					if (currentItem + 1 < urls.size()) {
						viewPager.setCurrentItem(currentItem + 1, true);
					}
				}
			});
		}

		WebviewAdapter webviewAdapter = new WebviewAdapter();
		viewPager.setAdapter(webviewAdapter);
		indicator.setViewPager(viewPager);
		
		// The indicator was attached to the pager just above, so page changes reach this listener
		// through it.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				updatePagingIndicators(position);
				// Restarting the timer here keeps auto-swiping going: each page change, including
				// those made by switchNextView, schedules the next one.
				scheduleSwipeViews();
			}
		});
		
		String indicatorPosition = (String) getComponentAttribute("indicator_position");
		if (!TextUtils.isEmpty(indicatorPosition)) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) indicator
					.getLayoutParams();
			// Values other than "top" and "bottom" keep the gravity from the layout.
			switch (indicatorPosition) {
			case "top":
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				break;
			case "bottom":
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				break;
			default:
			}
			indicator.setLayoutParams(layoutParams);
		}
		String indicatorFillColorString = (String) getComponentAttribute("indicator_fill_color");
		if (!TextUtils.isEmpty(indicatorFillColorString)) {
			int indicatorFillColor = ViewUtils.parseColor(indicatorFillColorString);
			indicator.setFillColor(indicatorFillColor);
		}
		String indicatorStrokeColorString = (String) getComponentAttribute("indicator_stroke_color");
		if (!TextUtils.isEmpty(indicatorStrokeColorString)) {
			int indicatorStrokeColor = ViewUtils.parseColor(indicatorStrokeColorString);
			indicator.setStrokeColor(indicatorStrokeColor);
		}
		final ViewUtils viewUtils = getViewUtils();
		
		// Given in dp and converted to pixels; zero or below keeps the layout's padding.
		final int indicatorPadding = getIntComponentAttribute("indicator_padding", 5);
		if (indicatorPadding > 0) {
			final int indicatorPaddingPx = viewUtils.dpToPx(indicatorPadding);
			indicator.setPadding(indicatorPaddingPx, indicatorPaddingPx, indicatorPaddingPx, indicatorPaddingPx);
		}

		final Number indicatorRadiusNumber = (Number) getComponentAttribute("indicator_radius");
		if (indicatorRadiusNumber != null) {
			final float indicatorRadiusPx = viewUtils.dpToPx(indicatorRadiusNumber);
			indicator.setRadius(indicatorRadiusPx);
		}
		
		swipeCircular = getBooleanComponentAttribute("circular", true);
		
		// Zero, the default, turns auto-swiping off.
		swipeDelay = getIntComponentAttribute("swipe_delay", 0);
		
		setupFixedScrollerDuration();
		
		// Sets up the arrows and the swipe timer for the first page shown.
		updatePagingIndicators(0);
		scheduleSwipeViews();

		return contentView;
	}

	/**
	 * Arrows use INVISIBLE at the ends so they keep their space, and GONE when paging arrows are
	 * off. E.g. with three URLs at position 2, hasNext is 3 < 3, false, so only the previous arrow
	 * shows.
	 */
	private void updatePagingIndicators(int position) {
		if (showPagingIndicators) {
			final boolean hasNext = position + 1 < urls.size();
			final boolean hasPrev = position > 0;

			nextImageView.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);
			prevImageView.setVisibility(hasPrev ? View.VISIBLE : View.INVISIBLE);
		} else {
			nextImageView.setVisibility(View.GONE);
			prevImageView.setVisibility(View.GONE);
		}
	}

	private void setupFixedScrollerDuration() {
		final int scrollDuration = getIntComponentAttribute("fixed_scroll_duration", 0);
		if (scrollDuration > 0) {
			try {
				Field mScroller;
				// Replaces ViewPager's private scroller by reflection so page changes animate for
				// the configured duration; if the field is missing or cannot be set, the default
				// scroller stays.
				mScroller = ViewPager.class.getDeclaredField("mScroller");
				mScroller.setAccessible(true);
				FixedSpeedScroller scroller = new FixedSpeedScroller(
						viewPager.getContext());
				scroller.setFixedDuration(scrollDuration);
				
				mScroller.set(viewPager, scroller);
			} catch (final NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			    // Keep the default scroller.
			}
		}
	}

	

	/**
	 * Schedules a single switch swipeDelay milliseconds later. Any pending timer is cancelled
	 * first, so at most one switch is waiting at a time.
	 */
	protected void scheduleSwipeViews() {
		if (swipeDelay > 0) {
			if (swipeTimer != null)
				swipeTimer.cancel();
			
			swipeTimer = new Timer(TIMER_NAME);
			swipeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer runs on its own background thread; posting to the handler moves
					// the page change to the thread the element was created on.
					handler.post(switchNextView);
				}
			}, swipeDelay);
		}
	}
	
	private final Handler handler = new Handler();

	/**
	 * Advances one page; on the last page it jumps to the first without animation when circular,
	 * and otherwise does nothing, which ends the swipe loop.
	 */
	private Runnable switchNextView = new Runnable() {
		public void run() {
			if (!urls.isEmpty()) {
				int currentItem = viewPager.getCurrentItem();
				if (currentItem + 1 < urls.size()) {
					viewPager.setCurrentItem(currentItem + 1, true);
				} else if (swipeCircular){
					viewPager.setCurrentItem(0, false);
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the screen is left: no more page switches
		if (swipeTimer != null)
			swipeTimer.cancel();
		// Also drops a switch already posted but not yet run, so none fires after the screen is
		// gone.
		handler.removeCallbacks(switchNextView);
	}

	private class WebviewAdapter extends PagerAdapter {
		/**
		 * Pages removed by the pager, kept by position when cacheViews is on so they can be put
		 * back without reloading their URL.
		 */
		private final SparseArray<View> loadedViews = new SparseArray<View>();

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			final View view = (View) object;
			
			// save created web views for later reuse
			if (cacheViews) {
				loadedViews.append(position, view);
			}
			
			container.removeView(view);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// restore web view from memory
			View pageView;
			if (cacheViews) {
				// A cached page is reattached as it is, keeping its loaded content and listeners.
				pageView = loadedViews.get(position);
				if (pageView != null) {
					container.addView(pageView);
					return pageView;
				}
			}
			

			final String url = urls.get(position);

			pageView = ViewUtils.inflate(getLayoutInflater(),
					R.layout.layout_component_webview_slider_page);
			final WebView webView = (WebView) ViewUtils.viewById(pageView, R.id.webview);
			final ProgressBar progressBar = (ProgressBar) ViewUtils.viewById(pageView, R.id.progressbar);

			webView.loadUrl(url);

			WebViewGestureListener webViewGestureListener = new WebViewGestureListener(
					pageView, url);
			final GestureDetector detector = new GestureDetector(context,
					webViewGestureListener);

			// Returning false lets the web view still handle every touch for scrolling and links;
			// the detector only watches for single taps.
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					detector.onTouchEvent(event);
					return false;
				}
			});

			AppWebViewClient appWebViewClient = new AppWebViewClient();
			appWebViewClient.setProgressBar(progressBar);
			appWebViewClient.setAppSchema(appSchema);
			appWebViewClient
					.setDisableExternalNavigation(disabledExternalNavigation);
			appWebViewClient
					.setUrlLoadingListener(new AppWebViewClient.AppUrlLoadingListener() {
						@Override
						public void onAppUrlLoading(Uri uri) {
							// Status "1" writes the app URL to the pipeline output, and a
							// directive is fired whatever the status.
							final String statusValue = uri
									.getQueryParameter("status");

							if ("1".equals(statusValue))
								pipeline.addOut(uri);

							final String directive = uri
									.getQueryParameter("directive");

							if (directive != null) {
								fireComponentEvent(component, directive, null);
							}
						}
					});

			webView.setWebViewClient(appWebViewClient);
			WebSettings settings = webView.getSettings();
			// Overview mode and wide viewport come from attributes and default to false.
			settings.setLoadWithOverviewMode(overviewMode);
			settings.setUseWideViewPort(wideViewPort);
			container.addView(pageView);
			return pageView;
		}
	}

	private class WebViewGestureListener extends GestureDetector.SimpleOnGestureListener {
		private final View view;
		private final String url;

		public WebViewGestureListener(View v, String url) {
			this.view = v;
			this.url = url;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The tapped page's URL is written to the output binding before onClick runs.
			final String bindingOut = getBindingOut();
			
			if (bindingOut != null)
				pipeline.addOut(bindingOut, url);
			
			onClick(view);
			return super.onSingleTapConfirmed(e);
		}
	}

	@Override
	protected String[] getTranslateAttributes() {
		return new String[]{"cache_views", "circular", "disable_external_navigation", "fixed_scroll_duration",
				"indicator_fill_color", "indicator_padding", "indicator_position",
				"indicator_radius", "indicator_stroke_color", "next_indicator_image",
				"overview_mode", "previous_indicator_image", "scheme", "show_indicator",
				"show_paging_indicators", "swipe_delay", "wide_view_port"};
	}

}
