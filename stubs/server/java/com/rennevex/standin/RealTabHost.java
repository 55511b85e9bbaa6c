/*
 * Stand-in for the phone's own TabHost: Robolectric's ShadowTabHost keeps tabs in a list of its
 * own (the TabWidget gets no indicators and is found only once attached to an activity), so this
 * empty shadow lets Android's TabHost and TabSpec code run as on a device. Set in
 * robolectric.properties.
 */
package com.rennevex.standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
