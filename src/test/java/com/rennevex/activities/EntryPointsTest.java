/*
 * Drives the app through each route the system uses to start it (launcher, a view link, a shared
 * text, a push message and the install-referrer broadcast) and checks both the screens shown and
 * the request bodies the StandInServer last received for each method. One server runs for the
 * whole class; tests that stop it start a new one on the same PORT and reassign the static field,
 * so later tests and the @AfterClass stop act on the live instance. Implicit intents are resolved
 * through the package manager, so a missing manifest filter fails inside open rather than later.
 */
package com.rennevex.activities;

import static com.rennevex.standin.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.rennevex.RennevexApplication;
import com.rennevex.sdk.R;
import com.rennevex.standin.StandInServer;
import com.rennevex.util.GcmIntentService;
import com.rennevex.util.Prefs;


import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's ways in, each started as the system starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start(PORT);
	}

	@AfterClass
	public static void stopServer() {
		// Stops whichever instance the field holds last, which after a restart inside a test is
		// the one that test started.
		server.stop();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the system pick the activity for an implicit intent, as it does for a link or a share. */
	private static Activity open(Intent intent) {
		// resolveActivity returns null when no manifest filter matches the intent; the assert
		// turns that into a failure that names the intent instead of a NullPointerException on
		// info.activityInfo.
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity takes " + intent, info);
		// setClassName makes the same intent explicit while keeping its action, data and extras,
		// so start gets a concrete activity class to build.
		return start(intent.setClassName(app(), info.activityInfo.name));
	}

	/** Opens a link and waits until InitActivity is done with the action the link runs. */
	private static void link(String uri) {
		Activity init = open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		// Waiting on isFinishing instead of a fixed delay puts each link after the previous link's
		// server call, which the session test depends on when it compares consecutive requests.
		waitUntil(init::isFinishing);
	}

	@Test
	public void launcherShowsTheInitialFlow() throws Exception {
		// Guards that Robolectric built the application class from the manifest, not a plain
		// Application.
		assertEquals(RennevexApplication.class, app().getClass());
		Activity flow = startFromLauncher();
		assertTrue(flow instanceof FlowActivity);
		assertTrue(visibleTexts(flow).contains("Welcome"));
		// server.last(name) is the body of the latest request to that method; the welcome flow_id
		// shows which flow the app fetched after the initial-flow request.
		assertEquals("true", server.last("getInitialFlow").getString("first_activation"));
		assertEquals("welcome", server.last("getFlow").getString("flow_id"));
	}

	@Test
	public void aChangedServerAddressClearsTheStoredSession() throws Exception {
		Prefs prefs = new Prefs(app());
		// A stored server URL that differs from the one in use makes startup drop the stored
		// token, so neither the getResources request nor Prefs still holds it.
		prefs.put("current.server.url", "http://example.invalid/app/ApiV2/");
		prefs.put("token", "tok-old");
		startFromLauncher();
		assertFalse(server.last("getResources").has("token"));
		assertNull(Prefs.getToken(app()));
	}

	@Test
	public void serverDownShowsConnectionErrorAndRetryStartsAgain() throws Exception {
		// Stopped before launch so the first request fails; the finally restarts it even if the
		// dialog never appears, so no later test runs against a closed port.
		server.stop();
		Activity init;
		try {
			init = start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
			waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		} finally {
			server = StandInServer.start(PORT);
		}
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
		assertEquals(app().getString(R.string.internet_down), message.getText().toString());
		// left_button is the dialog's retry: it finishes this InitActivity and starts a new one,
		// which follow returns.
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		idle();
		assertTrue(init.isFinishing());
		Activity again = follow(init);
		assertTrue(again instanceof InitActivity);
		// With the server back, the new InitActivity reaches the welcome flow.
		assertTrue(visibleTexts(follow(again)).contains("Welcome"));
	}

	@Test
	public void linksRunTheirActionAndOpenTheFlowItAnswers() throws Exception {
		// Query parameters go into the action's out object, with dotted names nested, so a.b=c
		// arrives as {"a":{"b":"c"}}; flow_id appears only inside out. With no session the action
		// is sent as /open_noauth.
		Activity flow = follow(open(new Intent(Intent.ACTION_VIEW, Uri.parse("rennevex://action/open?flow_id=details&a.b=c"))));
		assertTrue(visibleTexts(flow).contains("A sub-flow"));
		JSONObject sent = server.last("callActionNoauth");
		assertEquals("/open_noauth", sent.getJSONArray("action").getString(0));
		assertEquals("details", sent.getJSONObject("out").getString("flow_id"));
		assertEquals("c", sent.getJSONObject("out").getJSONObject("a").getString("b"));
		assertFalse(sent.has("flow_id"));

		// An http link to the server's host is claimed too; here the action name arrives without
		// the leading slash that the custom-scheme link produced.
		flow = follow(open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8087/action/open?flow_id=sharing_external&text=Hi"))));
		assertTrue(visibleTexts(flow).contains("Hi"));
		assertEquals("open_noauth", server.last("callActionNoauth").getJSONArray("action").getString(0));
	}

	@Test
	public void sharedTextOpensTheSharingFlow() throws Exception {
		// A text/plain share is resolved like any share target; the text reaches the
		// sharing_external flow through the direct_flow_and_task_noauth action.
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "A shared note");
		Activity flow = follow(open(share));
		assertTrue(visibleTexts(flow).contains("Shared with the app"));
		assertTrue(visibleTexts(flow).contains("A shared note"));
		JSONObject sent = server.last("callActionNoauth");
		assertEquals("direct/direct_flow_and_task_noauth", sent.getJSONArray("action").getString(0));
		assertEquals("sharing_external", sent.getJSONObject("out").getString("flow_id"));
	}

	@Test
	public void pushShowsANotificationWhoseTapRunsItsAction() throws Exception {
		// delivered as Google Play services hands a GCM message to the app's service
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
				.putExtra("wb", "1").putExtra("t", "News").putExtra("m", "Your details are ready")
				.putExtra("nid", "7").putExtra("action", "open").putExtra("flow_id", "details")
				.putExtra("at1", "Later").putExtra("ad1", "{\"action\":\"\"}")
				.putExtra("at2", "Log in").putExtra("ad2", "{\"flow_id\":\"login\"}");
		// Confirms the manifest routes the receive action to GcmIntentService, then builds and
		// starts that service by hand with the same intent.
		ResolveInfo service = app().getPackageManager().resolveService(message, 0);
		assertEquals(GcmIntentService.class.getName(), service.serviceInfo.name);
		Robolectric.buildIntentService(GcmIntentService.class, message).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your details are ready", notification.extras.getString(Notification.EXTRA_TEXT));
		// at1/ad1 and at2/ad2 become the notification's two actions in that order; each adN JSON
		// supplies extras for that action's own intent.
		assertEquals("Later", notification.actions[0].title);
		// each action's tap carries its own extras
		assertEquals("", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getStringExtra("action"));
		assertEquals("login", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getStringExtra("flow_id"));

		// Opening the body's intent starts InitActivity; by then the notification is gone, and the
		// message's other extras, such as t, go out in the action's out object while action itself
		// is used as the action name.
		Activity init = start(shadowOf(notification.contentIntent).getSavedIntent());
		assertEquals(0, shadowOf(manager).size());
		assertTrue(visibleTexts(follow(init)).contains("A sub-flow"));
		JSONObject out = server.last("callActionNoauth").getJSONObject("out");
		assertEquals("open_noauth", server.last("callActionNoauth").getJSONArray("action").getString(0));
		assertEquals("News", out.getString("t"));
		assertFalse(out.has("action"));
	}

	@Test
	public void installReferrerIsSentWithTheInitialFlowRequest() throws Exception {
		// idle lets the receiver store the referrer before launch; it is then sent as referrer_id
		// with the next initial-flow request.
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
				.putExtra("referrer", "utm_source=friend"));
		idle();
		startFromLauncher();
		assertEquals("utm_source=friend", server.last("getInitialFlow").getString("referrer_id"));
	}

	@Test
	public void sessionKeepsTokenAndPersistenceUntilTheServerForgetsIt() throws Exception {
		// The login link stores a token, so the visits that follow go through callAction with that
		// token rather than the noauth method.
		link("rennevex://action/login?user.email=dana@example.com&user.password=secret");
		link("rennevex://action/visit");
		JSONObject sent = server.last("callAction");
		assertEquals("/visit", sent.getJSONArray("action").getString(0));
		String token = sent.getString("token");
		link("rennevex://action/visit");
		// The count in out.persistence comes from the app, which keeps what the server answered on
		// the earlier visit and sends it back.
		assertEquals(1, server.last("callAction").getJSONObject("out").getJSONObject("persistence").getInt("visits"));

		// A new server no longer knows the token: the app still sends the stored one, gets the
		// session-ended dialog and then drops the token.
		server.stop();
		server = StandInServer.start(PORT);
		link("rennevex://action/visit");
		assertEquals(token, server.last("callAction").getString("token"));
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
		assertEquals("Your session has ended, please log in again.", message.getText().toString());
		link("rennevex://action/visit");
		// After the session ends, the next visit goes through callActionNoauth with no token, yet
		// persistence keeps counting, so it outlives the session.
		sent = server.last("callActionNoauth");
		assertEquals("/visit_noauth", sent.getJSONArray("action").getString(0));
		assertFalse(sent.has("token"));
		assertEquals(2, sent.getJSONObject("out").getJSONObject("persistence").getInt("visits"));
	}
}
