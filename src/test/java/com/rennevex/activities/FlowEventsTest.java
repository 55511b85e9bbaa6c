/*
 * Exercises FlowActivity's event handling by opening served flows through links, tapping their
 * components as a user would, and checking the shown view, dialogs, started intents and the
 * request bodies the StandInServer recorded. The helpers walk the whole view tree: find picks a
 * shown TextView by its text and climbs to the first ancestor with a click listener, click taps it
 * and settles, and more goes through the overflow popup. NATIVE graphics mode lets frames draw
 * into real bitmaps, so scroll and drawer animations can advance to their end.
 */
package com.rennevex.activities;

import static com.rennevex.standin.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.*;
import android.os.*;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.android.internal.view.menu.MenuItemImpl;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.rennevex.activities.popup.WebviewActivity;
import com.rennevex.events.ComponentMessageEvent;
import com.rennevex.sdk.R;
import com.rennevex.standin.StandInServer;
import com.rennevex.util.Prefs;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The events FlowActivity and its base activities handle, each fired by a component of a served flow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowEventsTest {
	/**
	 * The browser, share and web popup checks all compare against this page address as served by
	 * the flows.
	 */
	private static final String PAGE = "http://127.0.0.1:8087/static/page.html";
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
	public void nextRunsTheEndActionsThenShowsTheNextViewAndBackReturns() throws Exception {
		FlowActivity a = open("details");
		// The analytics tag follows the shown view's name, so before any tap it names the view the
		// flow opens on.
		assertEquals("ask", a.getAnalytics().getLastReportedTag()); // the view the flow opens on
		click(a, "Next");
		// The ask view's end action needs a session; without one its failure dialog appears and
		// the view stays.
		waitUntil(() -> "Please log in first.".equals(dialogText(R.id.message))); // the end action failed: the view stays
		assertEquals("ask", view(a));
		login();
		// Request count before the tap, so the body at this index is the first request the tap
		// sent, the end action save.
		int calls = server.requests().size();
		click(a, "Next");
		waitUntil(() -> visibleTexts(a).contains("Visit number 1")); // the next view, filled by its begin action
		JSONObject sent = server.requests().get(calls).body();
		assertEquals("[\"save\"]", sent.getJSONArray("action").toString());
		assertEquals("ask", sent.getString("element_name"));
		assertEquals("Saved", dialogText(R.id.title));
		assertEquals("thanks", view(a));
		assertEquals("thanks", a.getAnalytics().getLastReportedTag()); // its "analytics" event_name is view_name
		// The attribute joins the flow name, the previous view name and a task id with '&'.
		assertEquals("details&ask&1", a.getAnalytics().getLastReportedAttributes().get("previous_task_name_view_id_task_id"));
		click(a, "Previous");
		assertEquals("ask", view(a));
		// On the first view, back follows the flow's back attribute; exit finishes with result
		// code 102.
		a.onBackPressed(); // the first view: the flow's back "exit"
		assertTrue(a.isFinishing());
		assertEquals(102, shadowOf(a).getResultCode());
	}

	@Test
	public void switchBackScrollAlertAndRefreshActOnTheShownView() throws Exception {
		FlowActivity a = open("home");
		click(a, "Tools");
		assertEquals("tools", view(a));
		click(a, "Back");
		assertEquals("main", view(a));

		// The enclosing ScrollView is looked up before the tap so its offset can be compared; the
		// scroll only advances as frames are drawn.
		ScrollView scroll = scrollViewOf(find(a.getWindow().getDecorView(), "To the bottom"));
		assertEquals(0, scroll.getScrollY());
		click(a, "To the bottom");
		frames(a);
		assertTrue(scroll.getScrollY() > 0);

		// Data put into the pipeline's in section is not shown until the view refreshes, which the
		// alert's positive button triggers.
		a.getPipeline().add("{\"in\":{\"visits_text\":\"Fresh data\"}}");
		assertFalse(visibleTexts(a).contains("Fresh data"));
		click(a, "Alert");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A native alert.", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // its click_action refresh_view
		idle();
		assertTrue(visibleTexts(a).contains("Fresh data"));
	}

	@Test
	public void flowAndSubflowReturnToTheParentsNamedView() throws Exception {
		FlowActivity home = open("home");
		waitUntil(() -> visibleTexts(home).contains("Visit number 1"));
		click(home, "Details");
		// follow returns the activity home started; the child flow reads the parent's pipeline,
		// not a copy fetched anew.
		FlowActivity child = (FlowActivity) follow(home);
		assertEquals("details", child.getFlowModel().getName());
		assertEquals("Visit number 1", child.getPipeline().getIn("visits_text")); // the parent's pipeline
		click(child, "Done");
		waitUntil(() -> "Please log in first.".equals(dialogText(R.id.message))); // the end action failed: no return
		assertFalse(child.isFinishing());
		login();
		click(child, "Done");
		// Returning to the parent switches it to the view named in its subflow control's
		// on_success_view.
		back(child, home);
		assertEquals("stats", view(home)); // in:subflow_control.on_success_view

		// Posting to the EventBus fires the same subflow message a component would, without a tap;
		// cancelling that child takes the on_failure_view path.
		EventBus.getDefault().post(new ComponentMessageEvent("links", "subflow:details", new Bundle()));
		child = (FlowActivity) follow(home);
		click(child, "Cancel");
		back(child, home);
		assertEquals("main", view(home)); // on_failure_view

		click(home, "Inputs");
		FlowActivity inputs = (FlowActivity) follow(home);
		assertEquals("inputs", inputs.getFlowModel().getName());
		// A plain flow link opens a new FlowActivity whose flow is fetched from the server by
		// name.
		assertEquals("inputs", server.last("getFlow").getString("flow_id"));
	}

	@Test
	public void actionsRunOnTheServerAndTheirMessageDirectivesFireEvents() throws Exception {
		FlowActivity login = open("login");
		byHint(login, "E-mail").setText("ann@example.org");
		byHint(login, "Password").setText("secret");
		// One tap runs the login action and then opens home; the token it stores is why home's
		// begin actions go through callAction.
		click(login, "Log in"); // actions.click "login", then flow:home
		FlowActivity home = (FlowActivity) follow(login);
		JSONObject sent = server.last("callActionNoauth");
		assertEquals("[\"login\"]", sent.getJSONArray("action").toString());
		assertEquals("login", sent.getString("element_name"));
		assertNotNull(Prefs.getToken(home));
		assertTrue(visibleTexts(home).contains("ann@example.org"));
		waitUntil(() -> visibleTexts(home).contains("Visit number 1"));
		sent = server.last("callAction"); // the flow's begin actions
		assertEquals("[\"visit\"]", sent.getJSONArray("action").toString());
		// Begin actions carry no element_name, while a component's action sends its own name.
		assertFalse(sent.has("element_name"));

		click(home, "Tools");
		click(home, "Save");
		waitUntil(() -> visibleTexts(home).contains("Visit number 2")); // the view rebuilt from the answer
		sent = server.last("callAction");
		// The save request lists the view's earlier visit action ahead of save.
		assertEquals("[\"visit\",\"save\"]", sent.getJSONArray("action").toString());
		assertEquals("save", sent.getString("element_name"));
		assertEquals("Your answers are saved.", dialogText(R.id.message));
		assertEquals("Media", dialogText(R.id.right_button));
		// The answer's message directive shows a dialog whose right button runs flow:media.
		ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick(); // directive flow:media
		assertEquals("media", ((FlowActivity) follow(home)).getFlowModel().getName());
	}

	@Test
	public void externalEventsOpenTheirAppsAndTheWebPopup() throws Exception {
		FlowActivity a = open("home");
		click(a, "Tools");
		waitUntil(() -> visibleTexts(a).contains("Visit number 1"));
		click(a, "Browser");
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(PAGE, browser.getDataString());

		// SHARED is static and outlives a test, so it is emptied before the share tap and index 0
		// is this share.
		ShareDialog.SHARED.clear();
		click(a, "Share");
		ShareLinkContent shared = (ShareLinkContent) ShareDialog.SHARED.get(0);
		assertEquals(PAGE, shared.getContentUrl().toString());
		assertEquals("Stand-in page", shared.getContentTitle());
		assertEquals("Visit number 1", shared.getContentDescription());

		// Registers Contacts under the contacts authority so the picker's query returns one row,
		// which lands in the pipeline's out as label/value pairs.
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
		click(a, "Contacts");
		waitUntil(() -> a.getPipeline().getOut("contacts") != null);
		assertEquals("[{\"label\":\"Cid\",\"value\":\"cid@example.org\"}]", a.getPipeline().getOut("contacts").toString());

		click(a, "PDF");
		Intent[] viewer = new Intent[1];
		// The assignment inside the lambda keeps the intent, since getNextStartedActivity removes
		// it from Robolectric's queue.
		waitUntil(() -> (viewer[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals("application/pdf", viewer[0].getType());
		// The PDF is saved to a local file that the viewer opens; its bytes must match the served
		// file exactly.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/content/static/doc.pdf")),
				Files.readAllBytes(new File(viewer[0].getData().getPath()).toPath()));

		click(a, "Web page");
		Activity page = follow(a);
		assertTrue(page instanceof WebviewActivity);
		assertEquals(PAGE, page.getIntent().getStringExtra("extra_url"));
		WebView web = page.findViewById(R.id.webview);
		// Simulates the page loading the app's webviewFinished address, which ends the popup with
		// status 1 and the next directive.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rennevex://webviewFinished?status=1&directive=next");
		back(page, a); // 101 without a view: the view's end actions, then the next view
		assertEquals("stats", view(a));
	}

	@Test
	public void drawerShowsAServedViewAndOpensClosesAndToggles() throws Exception {
		FlowActivity a = open("home");
		// R.id.button is the top bar's menu button; its tap builds the drawer from the served
		// drawer flow.
		shadowOf((View) a.findViewById(R.id.button)).checkedPerformClick(); // the top bar's menu: do:createDrawer:drawer
		// frames always returns true so it can sit inside the wait condition, drawing a second of
		// frames on each poll until the drawer reports open.
		waitUntil(() -> frames(a) && a.isDrawerOpen());
		assertEquals("drawer", server.last("getFlow").getString("flow_id"));
		assertTrue(visibleTexts(a).contains("Go to"));
		click(a, "Toggle the menu");
		frames(a);
		assertFalse(a.isDrawerOpen());
		more(a, "Open menu"); // do:openDrawer
		frames(a);
		assertTrue(a.isDrawerOpen());
		click(a, "Close the menu");
		frames(a);
		assertFalse(a.isDrawerOpen());

		// slide:view fills the drawer with side_menu, replacing the earlier drawer content.
		click(a, "Side menu"); // slide:view:side_menu
		frames(a);
		assertTrue(a.isDrawerOpen());
		assertTrue(visibleTexts(a).contains("Menu"));
		assertFalse(visibleTexts(a).contains("Go to"));
		EventBus.getDefault().post(new ComponentMessageEvent("x", "do:toggleDrawer", new Bundle()));
		frames(a);
		assertFalse(a.isDrawerOpen());
	}

	@Test
	public void restartFromTheConnectionErrorThenLogoutAndCrash() throws Exception {
		login();
		FlowActivity a = open("home");
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		click(a, "Tools");
		// With no active network, restart shows the connection-error dialog instead of reloading.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(a, "Reload"); // restart, fired with no network
		assertEquals(a.getString(R.string.internet_down), dialogText(R.id.message));
		shadowOf(cm).setActiveNetworkInfo(network);
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick(); // Retry
		assertTrue(a.isFinishing());
		// Two hops lead from the flow to InitActivity, and the restarted app reopens home from the
		// flow kept on the application.
		Activity init = follow(follow(a)); // the flow is parked on the app, not in the intent: the app starts again
		assertTrue(init instanceof InitActivity);
		FlowActivity again = (FlowActivity) follow(init);
		assertEquals("home", again.getFlowModel().getName());

		// The crash item throws while the main looper runs, surfacing here as a RuntimeException
		// whose text carries the message.
		RuntimeException crash = assertThrows(RuntimeException.class, () -> more(again, "Test crash"));
		assertTrue(String.valueOf(crash), String.valueOf(crash).contains("This is a crash"));

		// Logging out clears the token and restarts the app; with no token the initial flow
		// request yields login.
		click(again, "Log out");
		assertNull(Prefs.getToken(again));
		init = follow(again);
		assertTrue(init instanceof InitActivity);
		FlowActivity first = (FlowActivity) follow(init);
		assertFalse(server.last("getInitialFlow").has("token"));
		assertEquals("login", first.getFlowModel().getName());
	}

	@Test
	public void failuresShowTheirDialogsAndBackFollowsTheFlowsBackAttribute() throws Exception {
		FlowActivity home = open("home");
		click(home, "Tools");
		click(home, "Save"); // action: without a session
		waitUntil(() -> "Please log in first.".equals(dialogText(R.id.message)));
		click(home, "Missing flow");
		waitUntil(() -> "There is no flow named nowhere.".equals(dialogText(R.id.message)));
		click(home, "Missing PDF");
		waitUntil(() -> home.getString(R.string.failed_reading_pdf).equals(dialogText(R.id.message)));
		// checkActivities(true) makes starting an unhandled intent fail, so the PDF viewer cannot
		// open and the no-reader dialog shows; it is turned off again so later tests can start
		// activities.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(home, "PDF");
		waitUntil(() -> home.getString(R.string.no_pdf_reader).equals(dialogText(R.id.message)));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		click(home, "Back");
		home.onBackPressed(); // the first view: back "exit"
		assertTrue(home.isFinishing());
		assertEquals(102, shadowOf(home).getResultCode());

		FlowActivity login = open("login");
		// Here the back attribute names another flow, so back opens welcome instead of finishing.
		login.onBackPressed(); // back "flow:welcome"
		assertEquals("welcome", ((FlowActivity) follow(login)).getFlowModel().getName());
	}

	private static FlowActivity open(String flow) {
		// link here is AppLauncher's and returns InitActivity; follow gives the FlowActivity it
		// starts next.
		return (FlowActivity) follow(link("rennevex://action/open?flow_id=" + flow));
	}

	private static void login() {
		Activity init = link("rennevex://action/login?user.email=ann@example.org&user.password=secret");
		// Waiting until InitActivity finishes makes sure the login action ran before the caller's
		// next request.
		waitUntil(init::isFinishing);
	}

	private static String view(FlowActivity a) {
		return a.getCurrentViewElement().getViewModel().getName();
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the latest one is dismissed, so waits can poll it; a
		// shown dialog must have a TextView with that id.
		return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Taps the more button of the shown nav buttons and picks the item with that text. */
	private static void more(FlowActivity a, String item) {
		// Clicks every shown more button, so the latest popup is the last one opened.
		for (View v : all(a.getWindow().getDecorView(), new ArrayList<>())) {
			if (v.getId() == R.id.buttonMore && v.isShown()) {
				shadowOf(v).checkedPerformClick();
			}
		}
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			// contentEquals compares with the CharSequence title directly, and invoke runs the
			// item as a real selection.
			if (item.contentEquals(popup.getMenu().getItem(i).getTitle())) {
				((MenuItemImpl) popup.getMenu().getItem(i)).invoke();
			}
		}
		settle();
	}

	/** Draws frames for a second, so that scrolls and the drawer's slide run to their end. */
	private static boolean frames(Activity a) {
		View root = a.getWindow().getDecorView();
		// The bitmap is sized to the decor view, so the activity must already be laid out:
		// createBitmap rejects a zero width or height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 steps of 17 ms, about one second at 60 frames a second; each step advances the main
		// looper clock before drawing, so animations move.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
			root.draw(canvas);
		}
		return true;
	}

	private static ScrollView scrollViewOf(View v) {
		// Recurses up the parents until a ScrollView, so it must only be given a view inside one.
		return v instanceof ScrollView ? (ScrollView) v : scrollViewOf((View) v.getParent());
	}

	private static TextView byHint(Activity a, String hint) {
		return (TextView) all(a.getWindow().getDecorView(), new ArrayList<>()).stream()
				.filter(v -> v instanceof TextView && hint.contentEquals(String.valueOf(((TextView) v).getHint()))).findFirst().get();
	}

	private static List<View> all(View v, List<View> into) {
		// Pre-order, depth first: a parent comes before its children, so find and byHint return
		// the earliest match in layout order.
		into.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				all(((ViewGroup) v).getChildAt(i), into);
			}
		}
		return into;
	}

	/** The first shown view with that text that takes taps, itself or through an ancestor. */
	private static View find(View root, String text) {
		for (View v : all(root, new ArrayList<>())) {
			if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
				// The walk ends at the window's root, whose parent is not a View.
				for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
					if (t.hasOnClickListeners()) {
						return t;
					}
				}
			}
		}
		// Reached when no shown text matches or none of its ancestors takes clicks.
		throw new AssertionError("no " + text);
	}

	/** Taps the shown view with that text as a finger would, and lets what it starts settle. */
	private static void click(Activity a, String text) {
		// checkedPerformClick fails on a view that is not shown or not enabled, unlike
		// performClick.
		shadowOf(find(a.getWindow().getDecorView(), text)).checkedPerformClick();
		settle();
	}

	/** The device's contacts: one e-mail address. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row's values are matched to the requested projection by position, so the picker
			// must ask for the name column before the address; selection and order are ignored.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {"Cid", "cid@example.org"});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
