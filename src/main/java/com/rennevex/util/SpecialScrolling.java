/*
 * Applies scroll-driven effects to registered views. On each scroll change it walks every
 * registered view and sets its alpha, clickability, vertical translation and rotations from
 * whichever keys appear in that view's JSON parameters. Views registered with null parameters stay
 * in the list but are never changed.
 */
package com.rennevex.util;

import android.content.Context;
import android.support.v4.util.Pair;
import android.view.View;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class SpecialScrolling implements ObservableScrollViewCallbacks {
	private ArrayList<Pair<View, JSONObject>> specialScrollingComponents = 
			new ArrayList<Pair<View,JSONObject>>();
	private ViewUtils viewUtils;

	public SpecialScrolling(Context context) {
		this.viewUtils = new ViewUtils(context);
	}
	
	public void addSpecialComponent(View view, JSONObject params) {
		specialScrollingComponents.add(new Pair<View, JSONObject>(view, params));
	}
	
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll,
			boolean dragging) {
		for(int i=0;i<specialScrollingComponents.size();i++) {
			Pair<View, JSONObject> pair = specialScrollingComponents.get(i);
			if (pair.second != null) {
				View v = pair.first;
				if (pair.second.has("alpha")) {
					// A positive value fades the view in over that many pixels of scroll, and a
					// negative one fades it out. For example, 200 at scrollY 50 gives alpha 0.25,
					// and -200 at scrollY 50 gives 0.75.
					float alphaLength = (float) pair.second.optDouble("alpha");
					if (alphaLength > 0) {
						v.setAlpha(Math.min(1, (float)(scrollY) / alphaLength));
					} else {
						v.setAlpha(1-Math.min(1, (float)(scrollY) / (-alphaLength)));
					}

					if (pair.second.has("prevent_click_on_alpha") && pair.second.optBoolean("prevent_click_on_alpha")) {
						// A fade-in stays unclickable until the fade distance has been scrolled
						// past; a fade-out becomes unclickable once it has.
						if (alphaLength > 0 ? scrollY < alphaLength : scrollY >= -alphaLength) {
							v.setClickable(false);
						} else {
							v.setClickable(true);
						}
					}
				}
				if (pair.second.has("relative_speed")) {
					// The offset grows linearly with scroll: the relative_speed value passed
					// through viewUtils.dpToPx, multiplied by scrollY.
					v.setTranslationY(viewUtils.dpToPx(pair.second.optDouble("relative_speed")) * (float) scrollY);
				}
				if (pair.second.has("rotate_x")) {
					// The angle is never above 0. With d as the dpToPx of rotate_x, any scrollY up
					// to d gives 0, while d of 100 at scrollY 300 gives 1 - 3 = -2.
					ViewHelper.setRotationX(v, 
							Math.min(0, 1 -((float)scrollY / viewUtils.dpToPx(pair.second.optInt("rotate_x")))) );
				}
				if (pair.second.has("rotate_y")) {
					ViewHelper.setRotationY(v, 
							Math.min(0, 1 -((float)scrollY / viewUtils.dpToPx(pair.second.optInt("rotate_y")))) );
				}
			}
		}
	}

	@Override
	public void onDownMotionEvent() {
		// no-op
		
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// no-op		
	}

}
