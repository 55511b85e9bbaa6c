/*
 * Popup that lets the user pick one string from a map of group headers to child lists, shown in an
 * ExpandableListView with a search filter. onCreate styles the title bar, sub bar, border and
 * search field from a JSON selection attributes string, falling back to defaults for missing keys.
 * A child click highlights the row and, after the base class delay, returns the child and its
 * group with RESULT_OK. onQueryTextChange filters the adapter and expands or collapses groups to
 * match the query.
 */
package com.rennevex.activities.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.rennevex.adapters.ExpandableAdapter;
import com.rennevex.sdk.R;
import com.rennevex.util.C;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.ViewUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ExpandableSelectionActivity extends PopupActivity implements SearchView.OnQueryTextListener,SearchView.OnCloseListener {

	private ExpandableListView expandableListView;
	private ExpandableAdapter adapter;
	private TextView noDataFoundTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMainContent(R.layout.layout_popup_expandable_selection);
		
		Intent i = getIntent();
		
		// Maps each group header to its child strings; a map with exactly one group is expanded at
		// once further down.
		@SuppressWarnings("unchecked")
		HashMap <String,List<String>> data = (HashMap <String,List<String>>) i. getSerializableExtra("extra_list_data");
		
		// Missing selection attributes become an empty object, so every opt lookup below falls
		// back to its default.
		JSONObject synonymsJson = JsonUtils.asJSONObject(i.getStringExtra("extra_synonyms")); 
		final ArrayMap<String,String> synonymsMap = JsonUtils.objectToArrayMap(synonymsJson); 
		final String extraSelectionAttributes = i.getStringExtra("extra_selection_attributes"); 
		JSONObject selectionAttributes = JsonUtils.asJSONObject(extraSelectionAttributes);
		if (selectionAttributes == null) {
			selectionAttributes = new JSONObject();
		}
		String imgSelectedUrl = i.getStringExtra("extra_selection_image");
		String openedImageUrl = i.getStringExtra("extra_category_opened_image");
		String closedImageUrl = i.getStringExtra("extra_category_closed_image");
		String topBarLogoUrl = i.getStringExtra("extra_logo");
		// Direction 0 keeps left-to-right layout. View.LAYOUT_DIRECTION_RTL flips the title bar
		// and turns sub bar left alignment into right.
		int direction = i.getIntExtra("direction", 0);
		
		expandableListView = viewById(R.id.expandable_list);
		adapter = new ExpandableAdapter(getBaseContext(), data, synonymsMap, selectionAttributes, imgSelectedUrl, closedImageUrl, openedImageUrl, direction);

		noDataFoundTextView = viewById(R.id.category_selection_no_results);
		final SearchView searchFilter = viewById(R.id.category_selection_search);
		searchFilter.setOnQueryTextListener(this);
		
		expandableListView.setAdapter(adapter);
		expandableListView.setDivider(null);
		
		ViewGroup titleBarLayout = viewById(R.id.titlebarlayout);
		if (direction == View.LAYOUT_DIRECTION_RTL) {
			titleBarLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}
		
		final TextView subBarLayout = viewById(R.id.sub_bar);
		
		View root = viewById(R.id.layoutContent);
		
		ImageView topBarImage = ViewUtils.viewById(titleBarLayout, R.id.image);
		TextView topBarName = ViewUtils.viewById(titleBarLayout, R.id.text);

		// Missing header or sub_header blocks become empty objects so each style lookup yields its
		// default.
		JSONObject headerAttributes = selectionAttributes.optJSONObject("header");
		JSONObject subHeaderAttributes = selectionAttributes.optJSONObject("sub_header");
		if (headerAttributes == null) {
			headerAttributes = new JSONObject();
		}
		if (subHeaderAttributes == null) {
			subHeaderAttributes = new JSONObject();
		}
		final String selectedBackground = selectionAttributes.optString("selected_background");
		
		ViewUtils viewUtils = getViewUtils();
		
		// Values read with a null fallback are null when absent, and their setters below are
		// skipped. Those read with plain optString get an empty string instead, so their null
		// checks pass.
		String borderColor = selectionAttributes.optString("border");
		String topBarText = headerAttributes.optString("value", null);
		String subBarText = subHeaderAttributes.optString("value");
		String topBarTextColor = headerAttributes.optString("text_color", null);
		String subBarTextColor = subHeaderAttributes.optString("text_color", null);
		String topBarBackgroundColor = headerAttributes.optString("background", null);
		String subBarBackgroundColor = subHeaderAttributes.optString("background");
		String subBarAlign = subHeaderAttributes.optString("gravity");
		String searchTextColor = selectionAttributes.optString("search_text_color", null);
		String searchBackground = selectionAttributes.optString("search_background");
		int borderPadding = selectionAttributes.optInt("border_width");
		// Heights and paddings are given in dp and converted to pixels; a missing key reads as 0.
		int subBarHeight = viewUtils.dpToPx(subHeaderAttributes.optInt("height"));
		// header text size is read as int, sub header text size as double
		float topBarTextSize = ViewUtils.fromComponentTextSizeToSP(getBaseContext(), headerAttributes.optInt("text_size"));
		float subBarTextSize = ViewUtils.fromComponentTextSizeToSP(getBaseContext(), subHeaderAttributes.optDouble("text_size"));
		int subBarPaddingLeft = viewUtils.dpToPx(selectionAttributes.optInt("padding_left"));
		int subBarPaddingRight = viewUtils.dpToPx(selectionAttributes.optInt("padding_right"));
		
		
		topBarName.setTextSize(topBarTextSize);
		subBarLayout.setTextSize(subBarTextSize);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, subBarHeight);
		subBarLayout.setLayoutParams(lp);
		subBarLayout.setPadding(subBarPaddingLeft,-1,subBarPaddingRight,-1);
		
		// The root's background shows as a border because the same border width pads it on all
		// four sides.
		root.setBackgroundColor(ViewUtils.parseColor(borderColor));
		root.setPadding(borderPadding, borderPadding, borderPadding, borderPadding);
		
		if(topBarText != null) {
			topBarName.setText(topBarText);
		}
		if(topBarTextColor != null) {
			topBarName.setTextColor(ViewUtils.parseColor(topBarTextColor));
		}
		if(topBarBackgroundColor != null) {
			titleBarLayout.setBackgroundColor(ViewUtils.parseColor(topBarBackgroundColor));
		}
		if(topBarLogoUrl != null) {
			ImageFetcher.getAsyncImageView(this, topBarLogoUrl, topBarImage);
		}
		if(subBarText != null) {
			subBarLayout.setText(subBarText);
		}
		if(subBarTextColor != null) {
			int color = ViewUtils.parseColor(subBarTextColor);
			subBarLayout.setTextColor(color);
		}
		if(subBarBackgroundColor != null) {
			int color = ViewUtils.parseColor(subBarBackgroundColor);
			subBarLayout.setBackgroundColor(color);
		}
		// Only the value left changes gravity, to the start side for the layout direction; any
		// other value keeps the layout's default.
		if(subBarAlign != null && subBarAlign.compareTo("left") == 0) {
			if (direction == View.LAYOUT_DIRECTION_RTL) {
				subBarLayout.setGravity(Gravity.RIGHT);
			} else {
				subBarLayout.setGravity(Gravity.LEFT);
			}
		}
		if(searchTextColor != null) {
			int color = ViewUtils.parseColor(searchTextColor);
			// The SearchView's query text field is looked up by its framework identifier so its
			// color can be set.
			int id = searchFilter.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			TextView textView = (TextView) searchFilter.findViewById(id);
			textView.setTextColor(color);
		}
		if(searchBackground != null) {
			int color = ViewUtils.parseColor(searchBackground);
			searchFilter.setBackgroundColor(color);
		}
		// The back button cancels, while a click on the logo returns C.RESULT_ACTION with no data.
		ImageButton button = ViewUtils.viewById(titleBarLayout, R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		button.setImageResource(R.drawable.ic_ab_back_holo_dark);
		
		topBarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(C.RESULT_ACTION);
				finish();
			}
		});
		
		if (data.size() == 1){
			expandableListView.expandGroup(0);
		}

		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					final int groupPosition, final int childPosition, long id) {
				
				// The row is highlighted and its check image shown at once, but the result is sent
				// only after getDelayBeforeCloseInMillis, so the highlight stays visible until
				// then.
				ImageView selectedImage = ViewUtils.viewById(v, R.id.selected);
				v.setBackgroundColor(ViewUtils.parseColor(selectedBackground));
				selectedImage.setVisibility(View.VISIBLE);
				// Child and group text are read now, from the adapter's current filtered state,
				// before the delayed close.
				final String s = adapter.getChild(groupPosition, childPosition);
				final String g = adapter.getGroup(groupPosition);
				runDelayedOnUI(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent();
						i.putExtra("extra_selection", s);
						i.putExtra("extra_headers", g);
						setResult(Activity.RESULT_OK, i);
						// The keyboard opened by the search field is hidden before finishing.
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchFilter.getWindowToken(), 0); 
						finish();
					}
				}, getDelayBeforeCloseInMillis());
				// Returning false leaves the click unconsumed by this listener.
				return false;
			}
		});
		
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		adapter.filterData(newText);
		if (adapter.getGroupCount() > 0){
			noDataFoundTextView.setVisibility(View.GONE);
		if(newText.length()>0){
			for (int groupPosition =0;groupPosition<adapter.getGroupCount();groupPosition++){
				expandableListView.expandGroup(groupPosition);
			}
		}
		else{
			for (int groupPosition =0;groupPosition<adapter.getGroupCount();groupPosition++){
				expandableListView.collapseGroup(groupPosition);
			}
		}
		}
		else {
			noDataFoundTextView.setVisibility(View.VISIBLE);
		}
		return false;
	}

}
