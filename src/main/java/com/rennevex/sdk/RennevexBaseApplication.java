/*
 * Application subclass that keeps process-wide state: the activity it is told is current, a flow
 * handed from the starter to the next FlowActivity, and one lazily made analytics tracker. With
 * Stetho enabled, it also registers the flow dumper beside the default dump plugins.
 */
package com.rennevex.sdk;

import android.app.Activity;
import android.app.Application;

import com.facebook.stetho.DumperPluginsProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.rennevex.model.FlowModel;
import com.rennevex.util.FlowDumperPlugin;
import com.rennevex.util.Global;

/**
 * Holds the resumed activity, the flow parked for the next FlowActivity and the analytics tracker.
 */
public class RennevexBaseApplication extends Application {

	private Activity currentActivity;
	private FlowModel nextFlow;
	private Tracker appTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		if (Global.STETHO_ENABLED) {
			Stetho.initialize(Stetho.newInitializerBuilder(this).enableDumpapp(new DumperPluginsProvider() {
				@Override
				public Iterable<DumperPlugin> get() {
					return new Stetho.DefaultDumperPluginsBuilder(RennevexBaseApplication.this)
							.provide(new FlowDumperPlugin(RennevexBaseApplication.this)).finish();
				}
			}).build());
		}
	}

	public synchronized Tracker getAppTracker() {
		// Synchronized so that concurrent first calls build only one tracker, from the
		// global_tracker XML config.
		if (appTracker == null) {
			appTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		}
		return appTracker;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * parks a flow for the next FlowActivity, instead of passing it in the intent
	 */
	public void setNextFlow(FlowModel nextFlow) {
		this.nextFlow = nextFlow;
	}

	public FlowModel getAndReleaseNextFlow() {
		FlowModel flow = nextFlow;
		// Clearing after reading hands the flow to one reader only; a second call returns null.
		nextFlow = null;
		return flow;
	}
}
