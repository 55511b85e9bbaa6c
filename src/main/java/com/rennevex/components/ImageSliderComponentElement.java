/*
 * Builds a swiping image carousel from a bound JSON array. getView takes each element's "image"
 * value into a URL list and keeps the element itself as that page's data. It then attaches an
 * ImagePagerAdapter, which builds one frame per page holding an image, a spinner and two captions,
 * and styles the circle indicator from component attributes. When swipe_delay is positive, a
 * one-shot Timer posts switchNextView to the Handler, and each page selection restarts that timer,
 * so every advance schedules the next. The arrow buttons and the timer share one step-and-wrap
 * rule governed by swipeCircular, and onDestroy cancels the timer and drops queued posts.
 */
package com.rennevex.components;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.C;
import com.rennevex.util.DrawablePosition;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.FixedSpeedScroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("unused")
public class ImageSliderComponentElement extends ClickableComponentElement {
	private static final String TIMER_NAME = "swipeViewsTimer";

	private static final Logger log = Logger.getLogger(ImageSliderComponentElement.class);
	private ViewPager viewPager;
	/**
	 * Filled in step with pageViewData, so index i of both lists describes the same array element;
	 * the adapter reads both by page position.
	 */
	private List<String> urls;
	private List<JSONObject> pageViewData;
	/**
	 * Holds only the most recent one-shot timer; it is replaced on each schedule and cancelled on
	 * image click and in onDestroy.
	 */
	private Timer swipeTimer;
	/**
	 * Delay in milliseconds passed to Timer.schedule; zero or a negative value turns auto-advance
	 * off.
	 */
	private int swipeDelay;
	private boolean swipeCircular;
	private boolean cacheViews;
	private String scaleType;

	public ImageSliderComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
	}

	@Override
	public View getView(ViewGroup root) {
		log.d("get view");

		View v = inflateDefaultLayout();
		viewPager = ViewUtils.viewById(v, R.id.pager);

		CirclePageIndicator indicator = ViewUtils.viewById(v, R.id.indicator);

		ImageView rightArrow = ViewUtils.viewById(v, R.id.right_arrow);
		ImageView leftArrow = ViewUtils.viewById(v, R.id.left_arrow);

		boolean showArrows = getBooleanComponentAttribute("show_arrows", false);
		if (showArrows) {
			rightArrow.setVisibility(View.VISIBLE);
			leftArrow.setVisibility(View.VISIBLE);

			// Steps forward one page; on the last page it wraps to 0 only when circular. For
			// example, with 3 URLs on item 2, a click goes to item 0 when circular and otherwise
			// does nothing.
			rightArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = viewPager.getCurrentItem();
					if (i + 1 < urls.size()) {
						viewPager.setCurrentItem(i + 1, true);
					} else {
						if (swipeCircular) {
							viewPager.setCurrentItem(0, true);
						}
					}
				}
			});

			// Mirror of the right arrow: on item 0 it jumps to the last index only when circular.
			leftArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = viewPager.getCurrentItem();
					if (i != 0) {
						viewPager.setCurrentItem(i - 1, true);
					} else {
						if (swipeCircular) {
							viewPager.setCurrentItem(urls.size() - 1, true);
						}
					}
				}
			});
		}

		clickActionAttr = getComponentAttribute("click_action");
		actionData = getComponentAttribute("action_data");

		String bindingIn = getBindingIn();
		if (bindingIn != null) {
			// Every element's "image" string goes through parseAttributeValue before it is stored
			// as a URL.
			JSONArray urlArray = pipeline.getIn(bindingIn);
			urls = new ArrayList<>(urlArray.length());
			pageViewData = new ArrayList<>(urlArray.length());
			for (int i = 0; i < urlArray.length(); i++) {
				pageViewData.add(urlArray.optJSONObject(i));
				String value = urlArray.optJSONObject(i).optString("image");
				String url = parseAttributeValue(value);
				urls.add(url);
			}

		} else {
			// Without a binding the pager has zero pages and auto-advance does nothing, because
			// switchNextView checks for an empty list.
			urls = Collections.emptyList();
		}

		// Read before the adapter is created, because destroyItem and instantiateItem consult it
		// on every call.
		cacheViews = getBooleanComponentAttribute("cache_views", false);

		ImagePagerAdapter viewPagerAdapter = new ImagePagerAdapter();
		viewPager.setAdapter(viewPagerAdapter);

		indicator.setViewPager(viewPager);
		// onPageSelected restarts the countdown, so a manual swipe or an arrow click delays the
		// next automatic advance by a full swipe_delay.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				scheduleSwipeViews();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		String indicatorPosition = getComponentAttribute("indicator_position");
		if (!TextUtils.isEmpty(indicatorPosition)) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) indicator.getLayoutParams();
			// Values other than "top" and "bottom" leave the gravity unchanged, although the same
			// layout params are still set back.
			switch (indicatorPosition) {
				case "top":
					layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					break;
				case "bottom":
					layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					break;
			}
			indicator.setLayoutParams(layoutParams);
		}

		String indicatorFillColorString = getComponentAttribute("indicator_fill_color");
		if (!TextUtils.isEmpty(indicatorFillColorString)) {
			int indicatorFillColor = ViewUtils.parseColor(indicatorFillColorString);
			indicator.setFillColor(indicatorFillColor);
		}

		String indicatorStrokeColorString = getComponentAttribute("indicator_stroke_color");
		if (!TextUtils.isEmpty(indicatorStrokeColorString)) {
			int indicatorStrokeColor = ViewUtils.parseColor(indicatorStrokeColorString);
			indicator.setStrokeColor(indicatorStrokeColor);
		}

		ViewUtils viewUtils = getViewUtils();
		// Defaults to 5 dp; a value of zero or less skips setPadding and keeps the layout's own
		// padding.
		int indicatorPadding = getIntComponentAttribute("indicator_padding", 5);
		if (indicatorPadding > 0) {
			indicatorPadding = viewUtils.dpToPx(indicatorPadding);
			indicator.setPadding(indicatorPadding, indicatorPadding, indicatorPadding, indicatorPadding);
		}

		Number indicatorRadiusNumber = getComponentAttribute("indicator_radius");
		// Radius is applied only when the attribute resolves to a Number, converted from dp to
		// pixels.
		if (indicatorRadiusNumber != null) {
			float indicatorRadius = viewUtils.dpToPx(indicatorRadiusNumber);
			indicator.setRadius(indicatorRadius);
		}

		// Both fields must be set before scheduleSwipeViews runs at the end of getView, because it
		// and switchNextView read them.
		swipeCircular = getBooleanComponentAttribute("circular", true);
		swipeDelay = getIntComponentAttribute("swipe_delay", 0);

		scaleType = getComponentAttribute("scale_type", "");

		setupFixedScrollerDuration();

		scheduleSwipeViews();
		return v;
	}

	/**
	 * Replaces ViewPager's private mScroller field through reflection with a FixedSpeedScroller,
	 * but only when fixed_scroll_duration is positive. Any reflection failure is swallowed, and
	 * the pager then keeps its default scroller.
	 */
	private void setupFixedScrollerDuration() {
		int scrollDuration = getIntComponentAttribute("fixed_scroll_duration", 0);
		if (scrollDuration > 0) {
			// Swap the pager's private scroller for one with a fixed scroll duration
			try {
				Field mScroller = ViewPager.class.getDeclaredField("mScroller");
				mScroller.setAccessible(true);
				FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext());
				scroller.setFixedDuration(scrollDuration);
				mScroller.set(viewPager, scroller);
			} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			}
		}
	}

	/**
	 * Cancels any earlier timer first, so at most one advance is pending. The timer thread does
	 * not touch views itself; it only posts switchNextView to handler.
	 */
	protected void scheduleSwipeViews() {
		if (swipeDelay > 0) {
			if (swipeTimer != null) {
				swipeTimer.cancel();
			}

			swipeTimer = new Timer(TIMER_NAME);
			swipeTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					handler.post(switchNextView);
				}
			}, swipeDelay);
		}
	}

	/**
	 * Created while the element is constructed, so it is bound to the Looper of the constructing
	 * thread, and switchNextView runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Uses the same step rule as the right arrow. Its setCurrentItem fires onPageSelected, which
	 * schedules the next run. On the last page of a non-circular slider no page changes, so the
	 * chain stops there.
	 */
	private Runnable switchNextView = new Runnable() {

		@Override
		public void run() {
			if (!urls.isEmpty()) {
				int i = viewPager.getCurrentItem();
				if (i + 1 < urls.size()) {
					viewPager.setCurrentItem(i + 1, true);
				} else {
					if (swipeCircular) {
						viewPager.setCurrentItem(0, true);
					}
				}
			}
		}
	};

	/**
	 * Builds pages on demand by position. When cacheViews is set, destroyed pages are kept by
	 * position and re-added later instead of rebuilt, so their images are not fetched again.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private final SparseArray<View> loadedViews = new SparseArray<>();

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key object.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			if (cacheViews) {
				// Stores the view under its position, replacing any view kept earlier for that
				// position.
				loadedViews.append(position, view);
			}
			container.removeView(view);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			if (cacheViews) {
				view = loadedViews.get(position);
				if (view != null) {
					container.addView(view);
					return view;
				}
			}

			// Builds a new page; only text, text2 and text2_image come from the page's own JSON
			// object.
			final JSONObject viewData = pageViewData.get(position);
			String url = urls.get(position);

			final String text = viewData.optString("text");
			final String text2 = viewData.optString("text2");
			String text2ImageUrl = viewData.optString("text2_image");

			FrameLayout frameLayout = new FrameLayout(context);

			TextView textView = new TextView(context);
			textView.setText(text);

			// Size, colours, margins and gravity come from component attributes, so every page's
			// captions share the same styling.
			Number textSize = getComponentAttribute("text_size", C.VALUES.DEFAULT_TEXT_SIZE);
			textView.setTextSize(ViewUtils.fromComponentTextSizeToSP(textView.getContext(), textSize));
			String textColorStr = getComponentAttribute("text_color");
			String textBgColorStr = getComponentAttribute("text_background");
			ViewUtils.setViewColors(textColorStr, textBgColorStr, null, 0, getParsedAttributes().getInt("border_radius", 0), textView);

			int textBackgroundAlpha = getIntComponentAttribute("text_background_alpha", 180);
			// Alpha applies to the background that setViewColors just set; the default 180 out of
			// 255 leaves the caption backdrop partly see-through.
			textView.getBackground().setAlpha(textBackgroundAlpha);

			ViewUtils viewUtils = getViewUtils();
			Integer textMarginLeft = getIntComponentAttribute("text_margin_left", 0);
			Integer textMarginRight = getIntComponentAttribute("text_margin_right", 0);
			Integer textMarginTop = getIntComponentAttribute("text_margin_top", 0);
			Integer textMarginBottom = getIntComponentAttribute("text_margin_bottom", 0);
			String textGravity = getStringComponentAttribute("text_gravity");

			FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.fromComponentGravityToViewGravity(textGravity));
			textLayoutParams.setMargins(viewUtils.dpToPx(textMarginLeft), viewUtils.dpToPx(textMarginTop), viewUtils.dpToPx(textMarginRight), viewUtils.dpToPx(textMarginBottom));

			textView.setLayoutParams(textLayoutParams);

			TextView textView2 = new TextView(context);
			Number text2Size = getComponentAttribute("text2_size", C.VALUES.DEFAULT_TEXT_SIZE);
			textView2.setTextSize(ViewUtils.fromComponentTextSizeToSP(textView2.getContext(), text2Size));
			ViewUtils.setViewColors(getComponentAttribute("text2_color"), getComponentAttribute("text2_background"), null, 0, getIntComponentAttribute("border_radius", 0), textView2);

			int text2BackgroundAlpha = getIntComponentAttribute("text2_background_alpha", 180);
			textView2.getBackground().setAlpha(text2BackgroundAlpha);
			Integer text2MarginLeft = getIntComponentAttribute("text2_margin_left", 0);
			Integer text2MarginRight = getIntComponentAttribute("text2_margin_right", 0);
			Integer text2MarginTop = getIntComponentAttribute("text2_margin_top", 0);
			Integer text2MarginBottom = getIntComponentAttribute("text2_margin_bottom", 0);
			String text2Gravity = getStringComponentAttribute("text2_position");

			FrameLayout.LayoutParams text2LayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.fromComponentGravityToViewGravity(text2Gravity));
			text2LayoutParams.setMargins(viewUtils.dpToPx(text2MarginLeft), viewUtils.dpToPx(text2MarginTop), viewUtils.dpToPx(text2MarginRight), viewUtils.dpToPx(text2MarginBottom));

			textView2.setLayoutParams(text2LayoutParams);

			text2ImageUrl = parseAttributeValue(text2ImageUrl);
			ImageFetcher.getAsyncTextViewDrawable(context, text2ImageUrl, textView2, DrawablePosition.LEFT);
			textView2.setText(text2);


			// A centred indeterminate spinner shows until the image callback fires; it is hidden
			// whether or not the load succeeded.
			final ProgressBar progressBar = new ProgressBar(context);
			progressBar.setIndeterminate(true);
			frameLayout.addView(progressBar);
			FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			progressBar.setLayoutParams(progressBarLayoutParams);

			ImageView imageView = new ImageView(context);
			FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(imageLayoutParams);

			ViewUtils.setImageScaleType(scaleType, imageView);

			ImageFetcher.getAsyncImageView(context, url, imageView, new ImageFetcher.FutureImage() {
				@Override
				public void onImageLoaded(String url, boolean success) {
					progressBar.setVisibility(View.GONE);
				}
			});

			// Pushes this page's JSON object to the binding out before the base onClick runs, so
			// the click action can read it. It also cancels the pending auto-advance.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String bindingOut = getBindingOut();
					if (bindingOut != null) {
						pipeline.addOut(bindingOut, viewData);
					}
					if (swipeTimer != null) {
						swipeTimer.cancel();
					}
					ImageSliderComponentElement.this.onClick(v);
				}
			});

			// The order of addView sets stacking: the spinner is at the bottom, the image above
			// it, and both captions on top.
			frameLayout.addView(imageView);
			frameLayout.addView(textView);
			frameLayout.addView(textView2);

			container.addView(frameLayout);
			return frameLayout;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (swipeTimer != null) {
			swipeTimer.cancel();
		}
		handler.removeCallbacks(switchNextView);
	}

	@Override
	protected String[] getTranslateAttributes() {
		return new String[]{
				"indicator_padding",
				"indicator_fill_color",
				"indicator_stroke_color",
				"swipe_delay",
				"circular",
				"indicator_position"
		};
	}


}
