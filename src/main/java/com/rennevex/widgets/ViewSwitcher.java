package com.rennevex.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.rennevex.util.Logger;

/**
 * View switcher that bind to BaseAdapter. Similar to Adapter view.
 * 
 */
public class ViewSwitcher extends FrameLayout {

	public static final Logger log = Logger.getLogger(ViewSwitcher.class);

	private BaseAdapter adapter;

	private View currentView;

	private int currentItem = 0;

	private OnViewChangedListener listener;

	private boolean updatingCurrentItem = false;

	private DataSetObserver observer;

	public ViewSwitcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewSwitcher(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			super.onDraw(canvas);
		} else {
			if (adapter == null) {
				// Drawing without an adapter is treated as a setup error, except in the layout
				// editor.
				throw new RuntimeException("missing adapter");
			}
			super.onDraw(canvas);
		}
	}

	public void setAdapter(BaseAdapter adapter) {
		// The observer of a previous adapter is unregistered before the new one is registered.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		observer = new DataSetObserver() {

			@Override
			public void onChanged() {
				onDataSetChanged();
			}

			public void onInvalidated() {
				onDataSetInvalidate();
			}
		};
		adapter.registerDataSetObserver(observer);
	}

	/**
	 * on dataset changed
	 */
	private void onDataSetChanged() {
		log.d("on dataset changed");
		updateCurrentItem();
		postInvalidate();
	}

	/**
	 * on dataset invalidate
	 */
	private void onDataSetInvalidate() {
		log.d("on dataset invalidate");
		removeCurrentItem();
		postInvalidate();
	}

	/**
	 * update current item
	 */
	private void updateCurrentItem() {
		// Guards against re-entry: getView or addView can call back into notifyDataSetChanged and
		// land here again while the old view is already removed.
		if (!updatingCurrentItem) {
			log.d("update current item");
			updatingCurrentItem = true;

			removeCurrentItem();

			// re-add current view, at the last position left if the adapter shrank below it; an
			// empty adapter leaves the frame empty
			currentItem = Math.max(0, Math.min(currentItem, adapter.getCount() - 1));
			if (adapter.getCount() > 0) {
				currentView = adapter.getView(currentItem, currentView, this);
				// Only one child is ever attached, so the frame shows exactly the view for
				// currentItem.
				addView(currentView);
			}

			updatingCurrentItem = false;
		}
	}

	/**
	 * remove current item
	 */
	private void removeCurrentItem() {
		if (currentView != null) {
			log.d("remove current item");

			if (listener != null) {
				log.d("fire on before remove view");
				// Fires while the view is still attached, so the listener can read its state
				// before removal.
				listener.onBeforeRemoveView(currentItem);
			}

			removeView(currentView);
			currentView = null;
		}
	}

	/**
	 * set current item.
	 * 
	 * @param i
	 */
	public void setCurrentItem(int i) {
		// Indexes below zero, a repeat of the current index and calls made mid-update are ignored,
		// so listeners fire only on a real change. An index past the end is brought back to the
		// last position by updateCurrentItem.
		if (i >= 0 && !updatingCurrentItem && i != currentItem) {
			log.d("set current item:" + i);
			removeCurrentItem();
			currentItem = i;
			updateCurrentItem();

			if (listener != null) {
				listener.onViewShown(currentItem);
			}
		}
	}

	/**
	 * get current item index
	 */
	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * next view
	 */
	public void nextView() {
		if (!updatingCurrentItem) {
			log.d("next view");

			// With 5 items the last index is 4, so nextView stops once currentItem reaches 4. An
			// empty adapter gives -1 and nothing moves.
			if (currentItem < adapter.getCount() - 1) {
				setCurrentItem(currentItem + 1);
			}
		}
	}

	/**
	 * prev view
	 */
	public void prevView() {
		if (!updatingCurrentItem) {
			log.d("prev view");

			if (currentItem > 0) {
				setCurrentItem(currentItem - 1);
			}
		}
	}

	/**
	 * OnViewChangedListener
	 * 
	 */
	public interface OnViewChangedListener {
		public void onBeforeRemoveView(int position);

		public void onViewShown(int position);
	}

	/**
	 * setOnViewChangedListener
	 * 
	 * @param listener
	 */
	public void setOnViewChangedListener(OnViewChangedListener listener) {
		this.listener = listener;
	}
}
