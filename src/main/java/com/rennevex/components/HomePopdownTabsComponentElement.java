/*
 * Builds a strip of tabs from the component's "tabs" JSON array, where each tab has stateful
 * images, an optional bottom notification arrow and an optional middle badge, and uses tab
 * selection to show or hide other components by name. The constructor reads the divider color and
 * image size, and collects bottom-notification image urls so getPreloadImages can return them
 * before any view exists. getView inflates every tab, stores each tab's toggle sets in tabsInfo by
 * tab index, and hides every toggleTrue set at build time. The selection listener reads tabsInfo,
 * so it relies on getView having filled it first.
 */
package com.rennevex.components;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.model.StringObjectMap;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.CounterTextEffect;
import com.rennevex.widgets.TabsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePopdownTabsComponentElement extends ClickableComponentElement {

	private static final Logger log = Logger.getLogger(HomePopdownTabsComponentElement.class);
	/**
	 * The component names shown (toggleTrue) and hidden (toggleFalse) when a tab is selected. Both
	 * are empty sets unless a tab provides them.
	 */
	private static class TabInfo {
		public Set<String> toggleTrue = Collections.emptySet();
		public Set<String> toggleFalse = Collections.emptySet();
	}
	/**
	 * Keyed by the tab's position in componentTabs, which is also the index TabsView reports to
	 * the selection listener.
	 */
	private SparseArray<TabInfo> tabsInfo = new SparseArray<TabInfo>();

	private JSONArray componentTabs;
	/**
	 * Filled once by the constructor and handed out as is by getPreloadImages.
	 */
	private LinkedList<String> preloadImages = new LinkedList<String>();
	private int imageHeight, imageWidth;
	private int dividerColor;

	public HomePopdownTabsComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
		final String dividerColorString = getStringComponentAttribute("divider_color");
		// An empty or missing divider_color gives TRANSPARENT. Any other value must be a form
		// Color.parseColor accepts.
		if (!TextUtils.isEmpty(dividerColorString)) {
			dividerColor = Color.parseColor(dividerColorString);
		} else {
			dividerColor = Color.TRANSPARENT;
		}
		// The constructor reads this array to collect preload urls, and getView reads it again to
		// build the tabs.
		componentTabs = getComponent().getJson().optJSONArray("tabs");
		//common attributes
		imageHeight = getViewUtils().dpToPx(getIntComponentAttribute("image_height"));
		imageWidth = getViewUtils().dpToPx(getIntComponentAttribute("image_width"));

		int ntabs = componentTabs.length();
		for (int i = 0; i < ntabs; i++) {
			JSONObject json = componentTabs.optJSONObject(i);
			// Only tabs with a notifications.bottom entry add a url. Middle badge and tab images
			// are not preloaded.
			JSONObject notifications = (JSONObject) new StringObjectMap().addAll(json).get("notifications");
			if (notifications == null || !notifications.has("bottom"))
				continue;
			// This is resolved the same way populateNotifications resolves the arrow image, so the
			// preloaded url is the one fetched later.
			String imgurl = parseAttributeValue(notifications.optJSONObject("bottom").optString("image"));
			preloadImages.add(imgurl);
		}
	}

	@Override
	public List<String> getPreloadImages() {
		return preloadImages;
	}

	@Override
	protected View getView(ViewGroup root) {
		View v = inflateDefaultLayout();
		ViewUtils.setViewBackgroundColors(getParsedAttributes(), v);
		final TabsView tabs = ViewUtils.viewById(v, R.id.tabs);
		tabs.setDividerColor(dividerColor);
		// The divider width is fixed at 2; only its color comes from attributes.
		tabs.setDividerWidth(2);
			
		for (int i = 0; i < componentTabs.length(); i++) {
			JSONObject tabJsonObject = componentTabs.optJSONObject(i);
			// This rewrites the background values inside tabJsonObject itself, before the copy on
			// the next line, so the copy sees the resolved values.
			translateAttributes(tabJsonObject);
			StringObjectMap tabobj = new StringObjectMap().addAll(tabJsonObject);
			ViewGroup tabcontent = ViewUtils.inflate(getLayoutInflater(), R.layout.layout_component_home_popdown_tabs_tabspec);
			ViewUtils.setViewBackgroundColors(tabobj, tabcontent);
			LinearLayout imageContainer = ViewUtils.viewById(tabcontent, R.id.imageContainer);
			JSONObject images = (JSONObject) tabobj.get("images");
			if (images != null) {
				populateImages(images, imageContainer, imageHeight, imageWidth);
			}

			JSONObject notifications = (JSONObject) tabobj.get("notifications");
			if (notifications != null) {
				populateNotifications(tabcontent, tabobj, notifications);
			}

			tabs.addTab(tabcontent);

			TabInfo tabInfo = new TabInfo();
			JSONArray toggleTrue = (JSONArray) tabobj.get("toggle_components_true");
			JSONArray toggleFalse = (JSONArray) tabobj.get("toggle_components_false");

			tabInfo.toggleTrue = JsonUtils.arrayToStringSet(toggleTrue);
			tabInfo.toggleFalse = JsonUtils.arrayToStringSet(toggleFalse);
			tabsInfo.put(i, tabInfo);
			// Each tab's toggleTrue components start hidden (deferred), so none of their content
			// shows until a tab is selected.
			getViewElement().changeVisibilityDeferred(false, tabInfo.toggleTrue);
		}

		// The same divider_color string also colors the strip's own background.
		tabs.setBackgroundColor(ViewUtils.parseColor(getStringComponentAttribute("divider_color")));
		tabs.setOnTabSelectionListener(new TabsView.OnTabSelectionChanged() {

			@Override
			public void onTabSelectionChanged(int tabIndex, boolean clicked) {
				log.d("tab changed to: " + tabIndex);
				// getCurrentSelectedTab still holds the old selection here. Tapping the open tab
				// closes it: selection is cleared and only its toggleTrue set is hidden, and its
				// toggleFalse set stays hidden.
				if (tabIndex == tabs.getCurrentSelectedTab()) {
					tabs.unselectedTabs();
					TabInfo tabInfo = tabsInfo.get(tabIndex);
					getViewElement().changeVisibility(false, tabInfo.toggleTrue);
				} else {
					tabs.setCurrentTab(tabIndex);
					int nsize = tabsInfo.size();
					// Every tab's toggleTrue set is hidden before the chosen tab's set is shown. A
					// name in both the old and new sets therefore ends up visible. Example: tab 0
					// is open and tab 1 is tapped, so both sets are hidden, then tab 1's set is
					// shown.
					for (int i = 0; i < nsize; i++) {
						TabInfo tabInfo = tabsInfo.valueAt(i);
						getViewElement().changeVisibility(false, tabInfo.toggleTrue);
					}
					TabInfo tabInfo = tabsInfo.get(tabIndex);

					getViewElement().changeVisibility(true, tabInfo.toggleTrue);
					getViewElement().changeVisibility(false, tabInfo.toggleFalse);
				}
			}
		});
		return v;
	}

	/**
	 * Only background.regular, pressed and selected are resolved through Utils.parseAttributeValue
	 * and written back. Empty or missing keys are left untouched.
	 */
	private void translateAttributes(JSONObject jsonObject) {
		JSONObject background = jsonObject.optJSONObject("background");
		if (background != null) {
			translateAttributes(background, "regular");
			translateAttributes(background, "pressed");
			translateAttributes(background, "selected");
		}
	}

	private void translateAttributes(JSONObject jsonObject, String attr) {
		String v = jsonObject.optString(attr);
		if (!TextUtils.isEmpty(v)) {
			try {
				String parsedValue = Utils.parseAttributeValue(context.getApplicationContext(), v, pipeline);
				jsonObject.put(attr, parsedValue);
			} catch (JSONException e) {
				log.w("Failed to translate attribute value for " + attr);
			}
		}
	}

	private void populateNotifications(ViewGroup tabcontent, StringObjectMap tabobj, JSONObject notifications) {
		//bottom arrow
		if (notifications.has("bottom")) {
			final JSONObject data = notifications.optJSONObject("bottom");
			String text = parseAttributeValue(data.optString("text"));
			// A null resolved text skips the whole bottom block, including the arrow image.
			if (text != null) {
				final TextView textView = ViewUtils.viewById(tabcontent, R.id.notification);

				// A missing text_size defaults to 1 before conversion to sp.
				Number textSize = data.optDouble("text_size", 1);
				// An empty text becomes "!" at size 0.7 on an INVISIBLE view, so the badge still
				// takes up layout space but shows nothing. The arrow image below still loads.
				if (text.equals("")) {
					text = "!";
					textSize = 0.7;

					textView.setVisibility(View.INVISIBLE);
				}
				textView.setText(text);
				textView.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, textSize));

				int textColor = ViewUtils.parseColor(data.optString("text_color"));
				textView.setTextColor(textColor);

				String imgUrl = parseAttributeValue(data.optString("image"));
				ImageView arrowImage = ViewUtils.viewById(tabcontent, R.id.arrow);
				ImageFetcher.getAsyncImageView(context, imgUrl, arrowImage);
			}

		}

		//middle badge, text color may be a plain color or a color state list
		if (notifications.has("middle")) {
			JSONObject data = notifications.optJSONObject("middle");
			String text = parseAttributeValue(data.optString("text"));
			if (text != null) {
				TextView textView = ViewUtils.viewById(tabcontent, R.id.text_middle);

				textView.setText(text);
				Number textSize = data.optDouble("text_size", 1);
				textView.setTextSize(ViewUtils.fromComponentTextSizeToSP(context, textSize));

				try {
					// A JSONObject text_color becomes a ColorStateList. A plain string makes the
					// cast throw, and the catch falls back to a single parsed color.
					Object colors = data.opt("text_color");
					ColorStateList textColor = ViewUtils.getColorListColors((JSONObject) colors);
					textView.setTextColor(textColor);
				} catch (Exception e) { //not a color list
					int textColor = ViewUtils.parseColor(data.optString("text_color"));
					textView.setTextColor(textColor);
				}
				
				// Support a text counter
				{
					// Counter range comes from the socios_start and socios_end attributes
					JSONObject effectJSON = data.optJSONObject("effect");
					if (effectJSON != null) {
						String startString = effectJSON.optString("socios_start");
						String endString = effectJSON.optString("socios_end");
						if (!TextUtils.isEmpty(startString) && !TextUtils.isEmpty(endString)) {
							String startValue = parseAttributeValue(startString);
							String endValue = parseAttributeValue(endString);
							// counter_interval defaults to "100" and, unlike the start and end
							// values, is not passed through parseAttributeValue.
							String intervalValue = effectJSON.optString("counter_interval", "100");
							if (startValue != null && endValue != null) {
								// Non-numeric values run no counter and leave the text as it is.
								try {
									int interval = Integer.parseInt(intervalValue);
									int start = Integer.parseInt(startValue);
									int end = Integer.parseInt(endValue);
									// Example: start "40", end "100" and interval "100" give diff
									// 60, so the effect gets (60, 100, 100). If start exceeds end,
									// diff is clamped to 0.
									int diff = end - start;
									// Never count a negative range
									if (diff < 0) {
										diff = 0;
									}
									CounterTextEffect effect = new CounterTextEffect(textView, diff, end, interval);
									effect.activate();
								} catch (NumberFormatException e) {
									log.w("counter values are not numbers: " + startValue + ", " + endValue);
								}
							}
						} else {
							log.d("no socios_start or socios_end attributes");
						}
						
					}
				}
			}
		}
	}

	/**
	 * One ImageView is built per entry of images.regular, and its pressed and selected entries are
	 * paired by index. optString gives "" where those arrays are shorter.
	 */
	private void populateImages(JSONObject images, ViewGroup imageContainer, int imageHeight, int imageWidth) {

		JSONArray pressedImages = images.optJSONArray("pressed");
		JSONArray selectedImages = images.optJSONArray("selected");
		JSONArray regularImages = images.optJSONArray("regular");
		List<int[]> statesList = new ArrayList<int[]>(3);
		// State order is pressed, then selected, then WILD_CARD last, so the regular image applies
		// only when no earlier state matches. With pressed and regular but no selected, states are
		// [pressed, wildcard] and urls[0] is pressed[j], urls[1] is regular[j].
		if (pressedImages != null) {
			statesList.add(new int[] { android.R.attr.state_pressed });
		}
		if (selectedImages != null) {
			statesList.add(new int[] { android.R.attr.state_selected });
		}
		statesList.add(StateSet.WILD_CARD);
		int[][] states = new int[statesList.size()][];
		statesList.toArray(states);
		String urls[] = new String[states.length];
		// The loop walks backwards and inserts each view at position 0, so the container ends up
		// in the same order as the array.
		for (int j = regularImages.length() - 1; j >= 0; j--) {
			ImageView imageView = ViewUtils.inflate(getLayoutInflater(), R.layout.image);
			LinearLayout.LayoutParams lp = ViewUtils.getLinearLayoutParams(imageWidth, imageHeight, -1);
			imageView.setLayoutParams(lp);

			int index = 0;
			if (pressedImages != null) {
				String imagePressedVal = pressedImages.optString(j);
				urls[index++] = parseAttributeValue(imagePressedVal);
			}

			if (selectedImages != null) {
				String imageSelectedVal = selectedImages.optString(j);
				urls[index++] = parseAttributeValue(imageSelectedVal);
			}
			String imageRegularVal = regularImages.optString(j);
			urls[index] = parseAttributeValue(imageRegularVal);

			imageContainer.addView(imageView, 0);
			ImageFetcher.getAsyncImageView(context, states, urls, imageView);

			//Check for animation
			JSONArray growEffect = images.optJSONArray("grow");

			if (growEffect != null) {
				for (int i = 0; i < growEffect.length(); i++) {
					JSONObject theBucket = growEffect.optJSONObject(i);
					String target = theBucket.optString("target_image");
					// A grow entry matches against the raw regular value, not the parsed url. Its
					// scale animation runs only when missingDependency reports no missing
					// dependency.
					if (imageRegularVal.equals(target)) //this is the image
					{
						//check if there is dependency
						Object dep = theBucket.opt("dependency");

						if (!missingDependency(dep)) {
							Animation scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
							imageView.startAnimation(scaleAnimation);
						}
					}
				}
			}
		}
	}

}
