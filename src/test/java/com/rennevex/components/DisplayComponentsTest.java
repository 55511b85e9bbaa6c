/*
 * Drives the served "display" flow on screen and checks what its display, container and navigation
 * components show and do. Each test opens the flow by deep link through InitActivity, switches to
 * a view with a switch_view broadcast, and then clears the recorded events. Taps fire click
 * actions that reach the test either as EventBus ComponentMessageEvents or as component_event
 * broadcasts, and both kinds are stored in events as "component:event". Helpers look up a
 * component's element and view by name in the current view element, collect its visible texts
 * depth first, and convert dp to pixels. The last two tests call Pipeline references,
 * StringObjectMap parsing and missingDependency directly.
 */
package com.rennevex.components;

import static com.rennevex.standin.AppLauncher.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.rennevex.activities.FlowActivity;
import com.rennevex.events.ComponentMessageEvent;
import com.rennevex.model.ResourcesModel;
import com.rennevex.model.StringObjectMap;
import com.rennevex.sdk.R;
import com.rennevex.standin.StandInServer;
import com.rennevex.util.Globals;
import com.rennevex.util.Pipeline;
import com.rennevex.widgets.TabsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The display, container and navigation components of the served flow "display". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayComponentsTest {
	/**
	 * Shared by every test; it is started once on PORT before them and stopped after them.
	 */
	private static StandInServer server;
	/** "component:event" of each event the components post (EventBus) or broadcast (component_event) */
	private final List<String> events = new ArrayList<>();
	/**
	 * Records each component_event broadcast in the same "component:event" form that onEvent uses,
	 * so one list covers both ways an action is delivered.
	 */
	private final BroadcastReceiver broadcasts = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			events.add(i.getStringExtra("event_component_name") + ":" + i.getStringExtra("event_name"));
		}
	};

	/**
	 * EventBus calls this by its name, onEvent, once listen has registered the test instance.
	 */
	public void onEvent(ComponentMessageEvent e) {
		events.add(e.componentName + ":" + e.event);
	}

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start(PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void listen() {
		// Registration is done per test because each test instance has its own events list.
		// stopListening undoes both registrations, so events from a later test never reach an
		// earlier instance.
		EventBus.getDefault().register(this);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, new IntentFilter("component_event"));
	}

	@After
	public void stopListening() {
		EventBus.getDefault().unregister(this);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(broadcasts);
	}

	/** Opens the flow through the app's deep link and shows the named view. */
	FlowActivity open(String view) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rennevex://action/open?flow_id=display"));
		// The link is aimed straight at InitActivity. start launches it, and follow returns the
		// FlowActivity it goes on to start.
		link.setClassName(RuntimeEnvironment.getApplication(), "com.rennevex.activities.InitActivity");
		FlowActivity a = (FlowActivity) follow(start(link));
		show(a, view);
		return a;
	}

	void show(FlowActivity a, String view) {
		// The switch goes out as a component_event with the action as event_name, the same form a
		// component's action uses.
		a.sendLocalBroadcast(new Intent("component_event").putExtra("event_name", "switch_view:" + view));
		settle();
		// The list is cleared only after settle, so any events fired by the switch itself are
		// dropped and only the test's own taps remain.
		events.clear();
	}

	/**
	 * Looks only at the current view's elements. It returns null when none has that name, as with
	 * a component left out because of an unmet dependency.
	 */
	static BaseComponentElement element(FlowActivity a, String name) {
		for (BaseComponentElement e : a.getCurrentViewElement().getComponents()) {
			if (e.getComponent().getName().equals(name)) return e;
		}
		return null;
	}

	static View view(FlowActivity a, String name) {
		BaseComponentElement e = element(a, name);
		// A style container is judged by its root view; any other element is judged by the view it
		// cached when it was built.
		return e instanceof StyleComponentElement ? ((StyleComponentElement) e).getRootView() : e.getCachedView();
	}

	/**
	 * Collects the non-empty texts under v, depth first, and stops at any branch that is not
	 * VISIBLE. For a layout with a visible title and a GONE subtitle, it returns only the title.
	 */
	static List<String> texts(View v) {
		List<String> texts = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return texts;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T first(View v, Class<T> type) {
		// The cast holds because the predicate passes only instances of type.
		return (T) find(v, type::isInstance);
	}

	static View clickable(View v) {
		// Returns the first shown view with a click listener, which may be the component's root or
		// one of its children.
		return find(v, View::hasOnClickListeners);
	}

	static void tap(View v) {
		v.performClick();
		// idle runs after the click, so the work the click posts is done before the next
		// assertion.
		idle();
	}

	static int dp(FlowActivity a, int dp) {
		// Converts dp to pixels at the screen density and rounds. At density 2.0, 16 dp is 32 px.
		return Math.round(dp * a.getResources().getDisplayMetrics().density);
	}

	@Test
	public void textsMenusAndTheStubShowWhatTheirAttributesRead() {
		FlowActivity a = open("show");
		assertEquals(Arrays.asList("Lighthouse visiting hours", "Winds", "Ferries", "Tip"), texts(view(a, "top_bar")));
		assertEquals(Arrays.asList("Display"), texts(view(a, "title")));
		assertEquals(Arrays.asList("Read from in:"), texts(view(a, "tagline")));
		assertEquals(Arrays.asList("Read from out:"), texts(view(a, "greeting")));
		assertEquals(Arrays.asList(), texts(view(a, "news"))); // a first word colour, nothing under in: yet
		assertEquals(0xFF333333, first(view(a, "greeting"), TextView.class).getCurrentTextColor()); // resources:colors.text
		assertEquals(Arrays.asList("Menu"), texts(view(a, "group")));
		assertEquals(Arrays.asList("An option", "2026", "New"), texts(view(a, "option"))); // a numeric text as served
		assertEquals(Arrays.asList("Members", "Twelve"), texts(view(a, "members")));
		assertEquals(Arrays.asList("An image beside a text"), texts(view(a, "image_text")));
		// The poll component is built as a StubComponentElement, and its view shows only the
		// component's name.
		assertTrue(element(a, "poll") instanceof StubComponentElement);
		assertEquals(Arrays.asList("poll"), texts(view(a, "poll")));
		// Heights are compared in pixels through dp, so the test holds at any density.
		assertEquals(dp(a, 16), view(a, "gap").getHeight());
		assertEquals(dp(a, 1), view(a, "line").getHeight());
	}

	@Test
	public void visibleDependencyAndTheTopBarToggleHideComponents() {
		FlowActivity a = open("show");
		// Both hidden components are still built and kept, but they are GONE; members_only, by
		// contrast, gets no element at all.
		assertEquals(View.GONE, view(a, "hidden").getVisibility());
		assertEquals(View.GONE, view(a, "hidden_by_in").getVisibility()); // "visible": "in:show_hidden"
		assertNull(element(a, "members_only")); // "dependency": "in:user.email", not logged in
		assertEquals(View.VISIBLE, view(a, "with_members").getVisibility());

		assertEquals(View.GONE, view(a, "tip").getVisibility());
		assertEquals(View.VISIBLE, view(a, "no_tip").getVisibility());
		// The toggle is the first TextView in the bar's right group. Each tap swaps which of tip
		// and no_tip is shown.
		View toggle = first(view(a, "top_bar").findViewById(R.id.right_top_bar_layout), TextView.class);
		tap(toggle);
		assertEquals(View.VISIBLE, view(a, "tip").getVisibility());
		assertEquals(View.GONE, view(a, "no_tip").getVisibility());
		assertEquals(Arrays.asList("top_bar:scrollTo:tip"), events);
		tap(toggle);
		assertEquals(View.GONE, view(a, "tip").getVisibility());
		assertEquals(View.VISIBLE, view(a, "no_tip").getVisibility());
		assertEquals(1, events.size()); // turning off fires nothing
	}

	@Test
	public void topBarKeepsItsTitleAndRowBetweenTheSideGroupsAndUncut() {
		FlowActivity a = open("show");
		View bar = view(a, "top_bar");
		// The first Button in the centre layout is the first item of the centre row.
		TextView winds = first(bar.findViewById(R.id.center_top_bar_layout), Button.class);
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) winds.getLayoutParams();
		assertEquals(dp(a, 4), margins.leftMargin); // the row's margin_left
		assertEquals(dp(a, 20), margins.rightMargin); // and the gap to the next row
		TextView tip = first(bar.findViewById(R.id.right_top_bar_layout), TextView.class);
		// Positions are compared only after the toggle's image has loaded, because the image
		// changes how wide the right group is.
		waitUntil(() -> tip.getCompoundDrawables()[0] != null); // the toggle's image widens the right group
		Rect left = rect(bar.findViewById(R.id.left_top_bar_layout)), right = rect(bar.findViewById(R.id.whole_right_topbar));
		Rect title = rect(bar.findViewById(R.id.text));
		for (Rect r : new Rect[] {title, rect(winds)}) {
			// The title and the row must each lie wholly between the left group's right edge and
			// the right group's left edge.
			assertTrue(r.left >= left.right && r.right <= right.left);
		}
		assertFalse(Rect.intersects(title, rect(winds)));
		assertEquals(1, ((TextView) bar.findViewById(R.id.text)).getLineCount()); // too long: one line, ellipsized
		for (TextView label : new TextView[] {winds, tip}) {
			// Each label's text fits inside its width minus the compound padding, so no label is
			// cut short.
			assertTrue(label.getPaint().measureText(label.getText().toString())
					<= label.getWidth() - label.getCompoundPaddingLeft() - label.getCompoundPaddingRight());
		}
	}

	/**
	 * Gives v's bounds in screen coordinates, built from its on-screen location and size, so views
	 * under different parents can be compared.
	 */
	static Rect rect(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
	}

	@Test
	public void everyClickableFiresItsClickAction() {
		FlowActivity a = open("show");
		// The bar's image and its button each fire their own action; the expected list has a
		// separate entry for each.
		tap(view(a, "top_bar").findViewById(R.id.image));
		tap(view(a, "top_bar").findViewById(R.id.button)); // the button's own action, not the image's tapped before
		// clickable finds the view that holds the listener inside each component, whether that is
		// the root or a child.
		for (String name : new String[] {"greeting", "option", "logo", "line", "image_text"}) {
			tap(clickable(view(a, name)));
		}
		assertEquals(Arrays.asList("top_bar:scrollTo:title", "top_bar:scrollTo:nav", "greeting:scrollTo:nav", "option:scrollTo:nav",
				"logo:scrollTo:nav", "line:scrollTo:nav", "image_text:scrollTo:nav"), events);
		// Switching to cards clears events, so the second assertion sees only taps on that view.
		show(a, "cards");
		ViewPager pager = view(a, "slides").findViewById(R.id.pager);
		// The first pager page is tapped; its action also writes the page's object to out under
		// "slide".
		tap(clickable(pager.getChildAt(0)));
		assertEquals("Red square", ((JSONObject) a.getPipeline().getOut("slide")).optString("text")); // the page to binding.out
		tap(((ViewGroup) view(a, "features")).getChildAt(0));
		tap(view(a, "features")); // the row's own action, not the cell's tapped before
		tap(view(a, "task"));
		tap(view(a, "daily"));
		tap(view(a, "daily").findViewById(R.id.left_button_text));
		tap(view(a, "daily")); // the card's own action, not the button's tapped before
		tap(view(a, "left_card"));
		assertEquals(Arrays.asList("slides:scrollTo:nav", "features:scrollTo:nav", "features:scrollTo:slides", "task:scrollTo:nav",
				"daily:scrollTo:nav", "daily:scrollTo:slides", "daily:scrollTo:nav", "left_card:scrollTo:nav"), events);
		// The right button's action switches to the tabs view.
		tap(view(a, "daily").findViewById(R.id.right_button_text));
		assertEquals("tabs", a.getCurrentViewElement().getViewModel().getName());
	}

	@Test
	public void aClickActionReadFromOutFollowsItsValue() {
		FlowActivity a = open("show");
		// The action is read from out at each tap. Changing resume_action between two taps changes
		// the event that fires.
		a.getPipeline().addOut("resume_action", "scrollTo:tip");
		tap(clickable(view(a, "resume")));
		a.getPipeline().addOut("resume_action", "scrollTo:nav");
		tap(clickable(view(a, "resume")));
		assertEquals(Arrays.asList("resume:scrollTo:tip", "resume:scrollTo:nav"), events);
	}

	@Test
	public void imageSliderEndsItsSwipeTimerWhenItsViewIsLeft() {
		FlowActivity a = open("cards");
		ViewPager pager = view(a, "slides").findViewById(R.id.pager);
		int page = pager.getCurrentItem();
		// Waits until the page has moved once, which shows the timer is running before the view is
		// left.
		waitUntil(() -> pager.getCurrentItem() != page); // swipe_delay turns the slides while they are shown
		// The pager reference is kept across the switch, so it still tracks the slider of the view
		// that was left.
		show(a, "tabs");
		int left = pager.getCurrentItem();
		for (int i = 0; i < 12; i++) { // longer than the delay
			settle();
			// Checked after every settle, so a single turn at any point fails the test.
			assertEquals(left, pager.getCurrentItem());
		}
	}

	@Test
	public void helperOverlayAndShimmerWrapTheirComponent() {
		FlowActivity a = open("show");
		assertTrue(element(a, "title") instanceof HelperComponentElement);
		// The helper's ImageButton opens an AlertDialog that holds the helper's title and message.
		tap(first(view(a, "title"), ImageButton.class));
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Help", ((TextView) help.findViewById(R.id.title)).getText().toString());
		assertEquals("Read from in:", ((TextView) help.findViewById(R.id.message)).getText().toString());

		assertTrue(element(a, "logo") instanceof ShimmerComponentElementDecorator);
		ShimmerFrameLayout shimmer = (ShimmerFrameLayout) view(a, "logo");
		assertTrue(shimmer.isAnimationStarted());
		assertEquals(2, shimmer.getRepeatCount());
		Animation dim = ((ViewGroup) shimmer.getChildAt(0)).getChildAt(0).getAnimation(); // the overlay's image component
		Transformation t = new Transformation();
		// Reads the transformation at time 0; the overlay's dimming animation gives alpha 0.8
		// there.
		dim.getTransformation(0, t);
		assertEquals(0.8f, t.getAlpha(), 0.001);
	}

	@Test
	public void navButtonsShowTheStepAndTheMoreMenu() {
		FlowActivity a = open("show");
		View nav = view(a, "nav");
		assertEquals("Step 1 of 3", ((TextView) nav.findViewById(R.id.textSteps)).getText().toString());
		// On step 1 there is no earlier step, so the back button is GONE.
		assertEquals(View.GONE, nav.findViewById(R.id.buttonBack).getVisibility());
		tap(nav.findViewById(R.id.buttonMore));
		// Robolectric's latest popup menu is the one buttonMore has just opened.
		Menu more = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		assertEquals("To the cards", more.getItem(0).getTitle().toString()); // read from in:more
		assertEquals("Scroll", more.getItem(1).getTitle().toString());
		// Choosing the first item runs its action as if it were tapped; settle lets the view
		// switch finish.
		more.performIdentifierAction(more.getItem(0).getItemId(), 0);
		settle();
		assertEquals(Arrays.asList("nav:switch_view:cards"), events);
		assertEquals("cards", a.getCurrentViewElement().getViewModel().getName());

		// The nav is looked up again, this time in the new current view, whose step counter reads
		// 2 of 3.
		nav = view(a, "nav");
		assertEquals("Step 2 of 3", ((TextView) nav.findViewById(R.id.textSteps)).getText().toString());
		// Back returns to show, then Next goes forward to cards again; each is given a settle
		// before the view is checked.
		tap(nav.findViewById(R.id.buttonBack));
		settle();
		assertEquals("show", a.getCurrentViewElement().getViewModel().getName());
		tap(view(a, "nav").findViewById(R.id.buttonNext));
		settle();
		assertEquals("cards", a.getCurrentViewElement().getViewModel().getName());
	}

	@Test
	public void richRowsAndStyleContainersShowTheirContent() {
		FlowActivity a = open("cards");
		ViewPager pager = view(a, "slides").findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount()); // from binding.in
		assertEquals(Arrays.asList("Red square", "first slide"), texts(pager.getChildAt(0)));
		ImageView logo = first(pager.getChildAt(1), ImageView.class); // "image": "resources:images.logo"
		// The logo is loaded after the page is built, so the test waits for the drawable to
		// appear.
		waitUntil(() -> logo.getDrawable() != null);
		assertEquals(Arrays.asList("Inputs", "Media"), texts(view(a, "features"))); // "Media" read from in:
		assertEquals(Arrays.asList("First task", "Create an account", "3"), texts(view(a, "task")));
		assertEquals(Arrays.asList("Daily", "Come back tomorrow", "Three days in a row", "5", "Later", "Tabs"), texts(view(a, "daily")));
		View preview = view(a, "daily").findViewById(R.id.previewDailyImage);
		assertEquals(View.VISIBLE, preview.getVisibility());
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) preview.getLayoutParams();
		assertEquals(dp(a, 8), margins.topMargin);
		// The preview gets only the margin that is served; the unserved left margin stays at 0.
		assertEquals(0, margins.leftMargin); // not served

		ViewGroup row = (ViewGroup) view(a, "row");
		View left = view(a, "left_card"), right = view(a, "right_card");
		// Both cards are direct children of the row container.
		assertSame(row, left.getParent());
		assertSame(row, right.getParent());
		assertEquals(left.getTop(), right.getTop()); // side by side, sharing the row by weight
		// The widths may differ by one pixel because of how weights are rounded.
		assertEquals(left.getWidth(), right.getWidth(), 1);
		assertEquals(Arrays.asList("In a card"), texts(left)); // its overlay's alpha is a whole number
		assertEquals(Arrays.asList("Dimmed card"), texts(right));
	}

	@Test
	public void tabsShowTheirGroupsOfComponents() {
		FlowActivity a = open("tabs");
		TabHost tabs = view(a, "top_tabs").findViewById(R.id.tabs);
		assertEquals(Arrays.asList("First", "Second"), texts(tabs.getTabWidget())); // in:tab_names
		assertEquals(View.VISIBLE, view(a, "first_text").getVisibility());
		assertEquals(View.GONE, view(a, "second_text").getVisibility());
		// Clicking the second indicator hides the first group, shows the second, and puts that
		// tab's index, 1, in out.
		tabs.getTabWidget().getChildAt(1).performClick();
		idle();
		assertEquals(View.GONE, view(a, "first_text").getVisibility());
		assertEquals(View.VISIBLE, view(a, "second_text").getVisibility());
		assertEquals(Integer.valueOf(1), a.getPipeline().getOut("tab"));

		// All popdown groups start folded. Tapping a tab unfolds its group and folds the other.
		TabsView popdown = view(a, "popdown").findViewById(R.id.tabs);
		assertEquals(Arrays.asList("One"), texts(popdown.getChildTabViewAt(0))); // its counter's end is not served
		assertEquals(View.GONE, view(a, "one").getVisibility());
		assertEquals(View.GONE, view(a, "two").getVisibility());
		tap(popdown.getChildTabViewAt(0));
		assertEquals(View.VISIBLE, view(a, "one").getVisibility());
		tap(popdown.getChildTabViewAt(1));
		assertEquals(View.GONE, view(a, "one").getVisibility());
		assertEquals(View.VISIBLE, view(a, "two").getVisibility());
		tap(popdown.getChildTabViewAt(1)); // the selected tab again folds it
		assertEquals(View.GONE, view(a, "two").getVisibility());
	}

	@Test
	public void flowsWithoutADirectionAreLeftToRightAndThemeRtlRightToLeft() {
		FlowActivity a = (FlowActivity) follow(link("rennevex://action/open?flow_id=details")); // no direction anywhere
		assertEquals(View.LAYOUT_DIRECTION_LTR, view(a, "title").getLayoutDirection());
		// With theme_direction set to rtl in out, the next view shown is laid out right to left.
		a.getPipeline().addOut("theme_direction", "rtl");
		show(a, "thanks");
		assertEquals(View.LAYOUT_DIRECTION_RTL, view(a, "title").getLayoutDirection());
	}

	@Test
	public void referencesReadInOutAndResourcesAndAMissedResourceIsFetched() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A pipeline built from JSON text holding in and out objects. A reference is a dotted path
		// with an in:, out: or resources: prefix.
		Pipeline p = new Pipeline("{\"in\":{\"a\":{\"b\":\"in value\"}},\"out\":{\"c\":5}}");
		assertEquals("in value", p.getValue(app, "in:a.b"));
		assertEquals(5, (int) p.<Integer>getValue(app, "out:c"));
		// The resources model is a global, so clearing it first shows what a reference returns
		// when nothing is loaded.
		Globals.getInstance().setResourcesModel(null);
		assertEquals("resources:x", p.getValue(app, "resources:x")); // none loaded: the raw value
		// Only the specific section is loaded, and resources:x is read from it.
		Globals.getInstance().setResourcesModel(new ResourcesModel(new JSONObject("{\"resources\":{\"specific\":{\"x\":\"loaded\"}}}")));
		assertEquals("loaded", p.getValue(app, "resources:x"));
		// A value with no prefix comes back unchanged, and an in: path that is absent gives null.
		assertEquals("plain", p.getValue(app, "plain"));
		assertNull(p.getValue(app, "in:none"));
		// a path the loaded resources lack makes the app fetch them again and read the new ones
		assertEquals("http://127.0.0.1:8087/static/logo.png", p.getValue(app, "resources:images.logo"));
	}

	@Test
	public void attributesParseNumbersAndDependenciesResolveThroughThePipeline() throws Exception {
		FlowActivity a = open("show");
		// The string "5" is stored as a Double, and getInt turns it into an Integer.
		StringObjectMap parsed = new StringObjectMap().addAll(new JSONObject("{\"n\":\"5\"}"));
		assertEquals(Double.valueOf(5), parsed.get("n"));
		assertEquals(Integer.valueOf(5), parsed.getInt("n"));
		BaseComponentElement e = element(a, "with_members");
		// Counted as missing are false, a reference that resolves to "false" or to nothing, and
		// the empty string. Not missing are true, a reference that resolves to a value, and null.
		assertTrue(e.missingDependency(false));
		assertFalse(e.missingDependency(true));
		assertFalse(e.missingDependency("in:members"));
		assertTrue(e.missingDependency("in:show_hidden")); // resolves to "false"
		assertTrue(e.missingDependency("in:none"));
		assertTrue(e.missingDependency(""));
		assertFalse(e.missingDependency(null));
	}
}
