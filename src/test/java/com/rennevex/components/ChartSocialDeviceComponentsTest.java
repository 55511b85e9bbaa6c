/*
 * Checks four components of served flows through the running app. A tap on the graph's chart runs
 * the action of the point nearest the tap. A graph whose data column comes before its domain
 * column fails when its view is built. The device's ID and default time zone land in the
 * pipeline's out. The social login button puts a token in out and leads to the home flow. One
 * server on PORT is started before the class's tests and stopped after them, and flows are opened
 * with open from MediaComponentsTest and the AppLauncher helpers.
 */
package com.rennevex.components;

import static com.rennevex.components.MediaComponentsTest.open;
import static com.rennevex.standin.AppLauncher.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.GraphRequest;
import com.rennevex.activities.FlowActivity;
import com.rennevex.model.ViewModel;
import com.rennevex.sdk.R;
import com.rennevex.standin.StandInServer;
import com.rennevex.util.Prefs;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** graph, device_uid and select_timezone in the home flow; facebook_login_button in the login flow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartSocialDeviceComponentsTest {
	/**
	 * Shared by every test of the class; it is started once before them and stopped once after
	 * them.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start(PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void graphPointTapFiresItsClickAction() {
		FlowActivity a = open("home", "stats");
		View chart = a.findViewById(R.id.chart);
		// The down time and the event time are both the current uptime. Only an ACTION_UP is sent,
		// and that is enough to count as a tap on the chart.
		long t = SystemClock.uptimeMillis();
		// the right end of the chart: nearest to the last point, "Wed", whose action is switch_view:main
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, chart.getWidth() - 1, chart.getHeight() / 2, 0));
		// Lets the view switch started by the point's action finish before the current view is
		// read.
		settle();
		assertEquals("main", a.getCurrentViewElement().getViewModel().getName());
	}

	@Test
	public void graphNeedsTheDomainColumnBeforeItsData() throws Exception {
		FlowActivity a = open("home", "stats");
		// The columns list data before domain, which is the order the graph rejects; the one data
		// row holds one value per column.
		JSONObject view = new JSONObject("{name:'bad', components:[{component:'graph', name:'g', attributes:{chart:"
				+ "{columns:[{role:'data', label:'Visits'}, {role:'domain'}], data:[[1, 'Mon']]}}}]}");
		// The view is built by hand from JSON rather than served, so the bad graph never enters
		// the flow the activity is showing.
		ViewElement element = new ViewElement(a, a.getPipeline(), new ViewModel(a.getFlowModel(), view, 0), 0, 1);
		try {
			// The constructor runs outside the try, so only building the view may throw the
			// expected error.
			element.getView();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Graph requires domain role column before data column", e.getMessage());
		}
	}

	@Test
	public void deviceUidAndTimezoneGoToOut() {
		// Robolectric's secure settings get the ID before the flow opens, so the component can
		// read it when the view is built.
		Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		FlowActivity a = open("home", "main");
		assertEquals("a1b2c3", a.getPipeline().getOut("device_uid"));
		// The expected zone is the JVM default, so the test holds whatever zone it runs in.
		assertEquals(TimeZone.getDefault().getID(), a.getPipeline().getOut("device.timezone"));
	}

	@Test
	public void facebookLoginPutsTheAccountInOutAndLogsIn() throws Exception {
		// The account is put in GraphRequest.ME before the login flow opens.
		GraphRequest.ME.put("id", "42");
		GraphRequest.ME.put("name", "Ann Example");
		FlowActivity a = (FlowActivity) follow(link("rennevex://action/open?flow_id=login"));
		// Other buttons share R.id.button, so the login button is the one that also holds the
		// social icon.
		View button = find(a.getWindow().getDecorView(), v -> v.getId() == R.id.button && v.findViewById(R.id.facebook_icon) != null);
		button.performClick();
		// follow returns the activity that the login activity goes on to start, which must be the
		// home flow.
		Activity home = follow(a);
		assertEquals("home", ((FlowActivity) home).getFlowModel().getName());
		// The token is read from the login activity's pipeline, which keeps its out after the home
		// flow opens.
		assertEquals("local-token", a.getPipeline().getOut("facebook_token"));
		assertNotNull(Prefs.getToken(a));
	}
}
