/*
 * Lays out tabs horizontally at equal widths. When a nonzero divider color is set, it inserts a
 * divider view before every tab but the first, so tab i sits at child index 2i. getChildTabViewAt
 * and getTabCount depend on this interleaving, so the divider color must be set before tabs are
 * added. Clicks only notify the listener with the tab index; selection changes only through
 * setCurrentTab and unselectedTabs.
 */
package com.rennevex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TabsView extends LinearLayout {

	public interface OnTabSelectionChanged {
		void onTabSelectionChanged(int tabSelected, boolean clicked);
	}

	/**
	 * selectedTab is -1 while nothing is selected.
	 */
	private OnTabSelectionChanged selectionChangedListener;
	private int selectedTab;
	private int dividerWidth;
	/**
	 * A color of 0 means no dividers.
	 */
	private int dividerColor;

	public TabsView(Context context) {
		super(context);
		selectedTab = -1;
		dividerWidth = 1;
		dividerColor = 0;

		init();
	}

	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectedTab = -1;
		dividerWidth = 1;
		dividerColor = 0;

		init();
	}

	@TargetApi(11)
	public TabsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		selectedTab = -1;
		dividerWidth = 1;
		dividerColor = 0;

		init();
	}

	private void init() {
		this.setOrientation(LinearLayout.HORIZONTAL);
		setFocusable(true);
	}

	public View getChildTabViewAt(int position) {
		return getChildAt(hasDivider() ? position*2 : position);
	}

	 private boolean hasDivider() {
		return (dividerColor != 0);
	}

	public int getTabCount() {
		int tabCount = getChildCount();
		// With dividers, n tabs make 2n-1 children: 5 children give (5+1)/2 = 3 tabs.
		return hasDivider() ? (tabCount+1)/2 : tabCount;
	}

	public void setDividerColor(int color) {
		dividerColor = color;
	}

	public void setDividerWidth(int width) {
		dividerWidth = width;
	}

	/**
	 * Out-of-range positions are ignored, and the previously selected tab is cleared before the
	 * new one is set.
	 */
	public void setCurrentTab(int position) {
		if (position < 0 || position >= getTabCount())
			return;

		if (selectedTab != -1)
			getChildTabViewAt(selectedTab).setSelected(false);

		selectedTab = position;
		getChildTabViewAt(selectedTab).setSelected(true);
    }

	public int getCurrentSelectedTab() {
		return selectedTab;
	}

	public void unselectedTabs() {
		for (int i=0; i < getTabCount(); i++) {
			getChildTabViewAt(i).setSelected(false);
		}

		selectedTab = -1;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Only tab views are enabled or disabled; dividers are left alone.
		for (int i = 0; i < getTabCount(); ++i) {
			View child = getChildTabViewAt(i);
			child.setEnabled(enabled);
		}
	}

	@Override
	public void addView(@NonNull View child) {

		if (child.getLayoutParams() == null) {
			// The default params give each tab zero width and weight 1, so all tabs share the row
			// equally.
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			lp.setMargins(0, 0, 0, 0);
			child.setLayoutParams(lp);
		}

		child.setFocusable(true);
		child.setClickable(true);

		// The check uses the tab count before this tab is added, so the first tab gets no divider.
		if (hasDivider() && getTabCount() > 0) {

			ImageView imageView = new ImageView(getContext());
			imageView.setBackgroundColor(dividerColor);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dividerWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(0, 0, 0, 0);
			imageView.setLayoutParams(layoutParams);

			super.addView(imageView);
		}

		super.addView(child);

		// getTabCount now includes the new tab, so one less is its index.
		child.setOnClickListener(new TabClickListener(this.getTabCount() - 1));
	}

	public void addTab(View view) {
		addView(view);
	}

	public void setOnTabSelectionListener(OnTabSelectionChanged listener) {
		selectionChangedListener = listener;
	}

	private class TabClickListener implements View.OnClickListener {
		private final int mTabIndex;

		private TabClickListener(int tabIndex) {
			mTabIndex = tabIndex;
		}

		@Override
		public void onClick(View v) {
			// Reports the index with clicked set to true but does not change selectedTab; the
			// listener has to call setCurrentTab for that.
			selectionChangedListener.onTabSelectionChanged(mTabIndex, true);
		}
	}

}
