/*
 * Builds a row of tabs from the component's "tabs" array, with each tab's title looked up in the
 * pipeline. Each tab shows its attached components only while it is selected. On a user switch, a
 * tab with a view_name fires a view-switch event; otherwise the tabs are restyled. Each selection
 * writes the selected index to the component's out binding.
 */
package com.rennevex.components;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.model.StringObjectMap;
import com.rennevex.sdk.R;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopTabsComponentElement extends BaseComponentElement {

	private static final Logger log = Logger.getLogger(TopTabsComponentElement.class);
	private TabHost tabs;
	private int textColorSelected;
	private int backgroundSelected;
	private int textColor;
	private int dividerColor;
	/**
	 * Both arrays are keyed by tab index; updateSelectedTab reads them again on each tab change.
	 */
	private SparseArray<Set<String>> attachedComponents;
	private SparseArray<String> viewNames;

	public TopTabsComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
		super(context, component, pipeline);
	}

	@Override
	public View getView(ViewGroup root) {

		View v = inflateDefaultLayout();

		tabs = (TabHost) ViewUtils.viewById(v, R.id.tabs);
		// TabHost.setup() has to run before addTab when the host is not inside a TabActivity.
		tabs.setup();

		JSONObject componentJSON = component.getJson();
		JSONArray tabsArray = componentJSON.optJSONArray("tabs");
		
		// The starting index can be replaced in the loop by a tab whose view_name matches the
		// current view; if several tabs match, the last one wins.
		int currentTabIndex = getComponentValue();
		StringObjectMap attributes = getParsedAttributes();
		textColorSelected = ViewUtils.parseColor(attributes.getString("text_color_selected"));
		backgroundSelected = ViewUtils.parseColor(attributes.getString("selected_background"));
		textColor = ViewUtils.parseColor(attributes.getString("text_color"));
		float textSize = ViewUtils.fromComponentTextSizeToSP(context, (Number)attributes.get("text_size"));
		dividerColor = ViewUtils.parseColor(attributes.getString("divider_color"));
		
		attachedComponents = new SparseArray<Set<String>>(tabsArray.length());
		viewNames = new SparseArray<String>();
		
		String currentViewName = getViewElement().getViewModel().getName();
		
		for (int i = 0; i < tabsArray.length(); i++) {

			JSONObject currentTab = tabsArray.optJSONObject(i);
			String currentTabText = (String) pipeline.get(currentTab.optString("text"));
			
			JSONArray componentsArray = currentTab.optJSONArray("attached_components");
			Set<String> components = JsonUtils.arrayToStringSet(componentsArray);
			attachedComponents.put(i, components);

			ViewGroup tabIndicator = (ViewGroup)ViewUtils.inflate(getLayoutInflater(), R.layout.layout_component_top_tabs_tabspec);
			TextView tv = (TextView) ViewUtils.viewById(tabIndicator, R.id.text_middle);
			tv.setTextSize(textSize);
			tv.setText(currentTabText);
			
			TabHost.TabSpec tabspec = tabs.newTabSpec("tab" + i);
			tabspec.setIndicator(tabIndicator);
			
			// Every tab shares one empty content view; switching tabs changes component visibility
			// instead of swapping content.
			tabspec.setContent(R.id.emptytabcontent);
			
			tabs.addTab(tabspec);
			
			String viewName = currentTab.optString("view_name");
			viewNames.put(i, viewName);
			
			if (viewName.equals(currentViewName))
				currentTabIndex = i;
			
		}
		
		// The current tab is set before the change listener is attached, so this first selection
		// fires no event.
		tabs.setCurrentTab(currentTabIndex);
		
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				updateSelectedTab(true);
			}
		});
		
		int selectedTabIndex = tabs.getCurrentTab();
		
		for (int i = 0; i < tabsArray.length(); i++) {			
			Set<String> components = attachedComponents.get(i);
			// Visibility is deferred here because the view is still being built;
			// updateSelectedTab(false) below then applies styling and visibility without firing an
			// event.
			getViewElement().changeVisibilityDeferred(selectedTabIndex == i, components);	
		}
		
		updateSelectedTab(false);
		
		return v;
	}
	
	
	/**
	 * Returns the starting tab index in this order: the out binding from the pipeline, then the in
	 * binding, then the "value" attribute, which defaults to 0. A stored value that is not an
	 * Integer throws ClassCastException.
	 */
	private int getComponentValue() {
		Integer index;
		int intValue;
		// try out pipeline first
		index = (Integer) this.pipeline.getOut(getBindingOut());

		if (index != null) {
			intValue = index;
		} else {
			// if out binding not found, try in binding
			index = (Integer) this.pipeline.getValue(this.context, getBindingIn());
			if (index != null) {
				intValue = index;
			} else {
				// found neither, get from "value" attribute
				intValue = getIntComponentAttribute("value", 0);
			}
		}
		return intValue;
	}
	
	
	/**
	 * With fireEvent true, a selected tab whose view_name is non-empty fires an event such as
	 * "switch_view:news" and is not restyled here. A tab without a view_name stores "" from
	 * optString, so it takes the restyle branch instead.
	 */
	private void updateSelectedTab(boolean fireEvent) {
		
		int selectedIndex = tabs.getCurrentTab();
		
		String bindingOut = getBindingOut();
		
		if (bindingOut != null)
			pipeline.addOut(bindingOut, selectedIndex);
		
		String viewName = viewNames.get(selectedIndex, null);
		
		if (!(TextUtils.isEmpty(viewName)) && fireEvent) {
			fireComponentEvent(component, "switch_view:" + viewName, null);
		} else {
			TabWidget tabWidget = tabs.getTabWidget();
			
			for (int i = 0; i < tabWidget.getTabCount(); i++) {
				
				View currentTab = tabWidget.getChildAt(i);
				
				View selected = ViewUtils.viewById(currentTab, R.id.selected);
				TextView tv = (TextView) ViewUtils.viewById(currentTab, R.id.text_middle);
				
				Set<String> components = attachedComponents.get(i);
				
				if (selectedIndex == i) {
					selected.setVisibility(View.VISIBLE);
					selected.setBackgroundColor(dividerColor);
					tv.setTextColor(textColorSelected);
					getViewElement().changeVisibility(true, components);
					currentTab.setBackgroundColor(backgroundSelected);
				} else {
					selected.setVisibility(View.INVISIBLE);
					tv.setTextColor(textColor);
					getViewElement().changeVisibility(false, components);
					currentTab.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
	}
	
}
