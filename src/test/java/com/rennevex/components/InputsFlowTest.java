/*
 * Every test relies on the helpers at the end of the class. openInputs logs in by deep link and
 * waits for that activity to finish before opening the flow, and choices gets past the first view
 * by filling its required name. send clicks a nav button, asserts that the server got a new
 * request, and returns the user object from the out of the last save body. find walks the window
 * depth first and skips hidden branches, so a view counts only while it is shown. Activities
 * started for a result are launched by hand with popup, and close delivers their result back.
 */
package com.rennevex.components;

import static com.rennevex.standin.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.*;

import com.rennevex.activities.FlowActivity;
import com.rennevex.sdk.R;
import com.rennevex.standin.AppLauncher.QueryProvider;
import com.rennevex.standin.StandInServer;
import com.rennevex.widgets.Slider;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The input and selection components of the served "inputs" flow: each test enters or picks a
 * value as a user would, checks the pipeline's "out", then ends the view and checks that the
 * server's "save" call carries it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputsFlowTest {
	/**
	 * Shared by every test; its request list is read to count and inspect the app's server calls.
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
	public void textInputKeepsAnInvalidViewUntilItsRulesPass() throws Exception {
		Activity a = openInputs();
		assertTrue(byHint(a, "1990").isEnabled()); // a numeric placeholder shows as served; no read_only: editable
		// The invalid marker is an ImageView with this id; find sees it only while it is shown.
		Predicate<ImageView> indicator = v -> v.getId() == R.id.imageDecoratorIsInvalid;
		assertNull(find(a, ImageView.class, indicator));
		// The request count is taken before Next so the test can prove that an invalid view makes
		// no server call.
		int calls = server.requests().size();
		// Next with the name still empty must show the marker.
		click(a, "Next");
		assertNotNull(find(a, ImageView.class, indicator));
		byHint(a, "Full name").setText("A"); // below min_chars
		click(a, "Next");
		// A name that is too short still blocks the view: no call is made and the step counter
		// stays at 1.
		assertEquals(calls, server.requests().size());
		assertNotNull(find(a, TextView.class, t -> "Step 1 of 3".contentEquals(t.getText())));
		byHint(a, "Full name").setText("Ann Lee");
		// idle lets the new text be checked, so the marker clears without another press of Next.
		idle();
		assertNull(find(a, ImageView.class, indicator)); // valid again: the indicator clears
		assertEquals("Ann Lee", user(a).getString("name"));
		// send presses Next, and the save body's user must carry the name just typed.
		assertEquals("Ann Lee", send(a, "Next").getString("name"));
		assertNotNull(find(a, TextView.class, t -> "Step 2 of 3".contentEquals(t.getText())));
	}

	@Test
	public void inputWithAHelperIsValidatedAsWithoutOne() throws Exception {
		// The login view has a helper on its input, and it must block and then clear in the same
		// way as a plain input.
		Activity a = follow(link("rennevex://action/open?flow_id=login"));
		Predicate<ImageView> indicator = v -> v.getId() == R.id.imageDecoratorIsInvalid;
		byHint(a, "Password").setText("secret");
		int calls = server.requests().size();
		find(a, Button.class, b -> "Log in".contentEquals(b.getText())).performClick();
		idle();
		// With the e-mail empty, Log in makes no call and shows the marker.
		assertEquals(calls, server.requests().size());
		assertNotNull(find(a, ImageView.class, indicator));
		byHint(a, "E-mail").setText("ann@example.org");
		idle();
		assertNull(find(a, ImageView.class, indicator));
	}

	@Test
	public void autocompletePickStoresTheListedObject() throws Exception {
		Activity a = openInputs();
		AutoCompleteTextView city = (AutoCompleteTextView) byHint(a, "City");
		// Focus and text come first, then settle lets the suggestions load, and only then is the
		// dropdown shown.
		city.requestFocus();
		city.setText("Ber");
		settle();
		city.showDropDown();
		city.onCommitCompletion(new CompletionInfo(0, 0, null)); // the first suggestion is tapped
		JSONObject berlin = new JSONObject("{\"label\":\"Berlin\",\"value\":\"BER\"}");
		// The whole listed object, with its label and value, is stored, not just the typed text.
		assertEquals(berlin.toString(), user(a).getJSONObject("city").toString());
		byHint(a, "Full name").setText("Ann Lee"); // the view's required field
		assertEquals(berlin.toString(), send(a, "Next").getJSONObject("city").toString());
	}

	@Test
	public void textInputSelectTakesTheSelectionActivityChoice() throws Exception {
		Activity a = openInputs();
		// The select button starts an activity for a result. popup starts it, and close hands back
		// the second row's choice.
		find(a, ImageButton.class, b -> b.getId() == R.id.buttonTextSelect).performClick();
		Activity selection = popup(a);
		shadowOf(find(selection, ListView.class, l -> true)).performItemClick(1);
		close(a, selection);
		assertEquals("Good morning", byHint(a, "Greeting").getText().toString());
		assertEquals("Good morning", user(a).getString("greeting"));
		byHint(a, "Full name").setText("Ann Lee"); // the view's required field
		assertEquals("Good morning", send(a, "Next").getString("greeting"));
	}

	@Test
	public void dropdownStoresTheChosenOption() throws Exception {
		Activity a = openInputs();
		// Index 2 of the spinner's options is the blue one.
		find(a, Spinner.class, s -> true).setSelection(2);
		settle();
		assertEquals("blue", user(a).getJSONObject("color").getString("value"));
		byHint(a, "Full name").setText("Ann Lee"); // the view's required field
		assertEquals("blue", send(a, "Next").getJSONObject("color").getString("value"));
	}

	@Test
	public void singleSelectBoxStoresTheTappedItem() throws Exception {
		Activity a = openInputs();
		ListView sizes = find(a, ListView.class, l -> true);
		settle();
		assertEquals("Large\nL", sizes.getAdapter().getItem(0)); // sorted by label
		// Rows are built by hand: first index 1, which has an image, then its row is reused for
		// index 0, which must hide the image it took over.
		View small = sizes.getAdapter().getView(1, null, sizes); // Small shows its image
		View reused = sizes.getAdapter().getView(0, small, sizes); // Large, which has none, reuses its row
		assertEquals(View.GONE, reused.findViewById(R.id.imageView).getVisibility());
		shadowOf(sizes).performItemClick(1);
		assertEquals("S", user(a).getJSONObject("size").getString("value"));
		ListView countries = find(a, ListView.class, l -> l != sizes);
		assertEquals(2, countries.getAdapter().getCount()); // the null entry is left out
		assertEquals("Portugal", countries.getAdapter().getItem(0)); // show_value false: the label only
		shadowOf(countries).performItemClick(0);
		assertEquals("PT", user(a).getJSONObject("country").getString("value"));
		byHint(a, "Full name").setText("Ann Lee"); // the view's required field
		JSONObject sent = send(a, "Next");
		assertEquals("S", sent.getJSONObject("size").getString("value"));
		assertEquals("PT", sent.getJSONObject("country").getString("value"));
	}

	@Test
	public void togglesStoreTheirStateAndFamiliesActAsRadios() throws Exception {
		Activity a = choices();
		assertNull(find(a, TextView.class, t -> "We write once a month.".contentEquals(t.getText())));
		((View) byText(a, "Send me news").getParent().getParent()).performClick();
		assertNotNull(find(a, TextView.class, t -> "We write once a month.".contentEquals(t.getText())));
		// Turning Pro on turns Basic off, because toggles in one family act as radio buttons.
		ToggleButton pro = toggle(a, "Pro plan");
		pro.performClick();
		settle();
		assertFalse(toggle(a, "Basic plan").isChecked());
		pro.performClick(); // a single-mode toggle cannot be turned off
		assertTrue(pro.isChecked());
		JSONObject out = ((FlowActivity) a).getPipeline().getOut();
		assertEquals(true, out.get("plan_pro"));
		assertEquals(false, out.get("plan_basic"));
		// The newsletter flag travels inside user, while the plan toggles sit at the top of out
		// and are read from the save body itself.
		assertEquals(true, send(a, "Save").get("newsletter"));
		JSONObject sent = lastSave().getJSONObject("out");
		assertEquals(true, sent.get("plan_pro"));
		assertEquals(false, sent.get("plan_basic"));
	}

	@Test
	public void listSelectStoresTheTappedRow() throws Exception {
		Activity a = choices();
		// The plans list is told apart from the friends list by its ArrayAdapter.
		ListView plans = find(a, ListView.class, l -> l.getAdapter() instanceof ArrayAdapter);
		assertEquals(2, plans.getChildCount()); // every row shows in the scrolling view
		shadowOf(plans).performItemClick(1);
		assertEquals("pro", user(a).getJSONObject("plan").getString("url"));
		// The save carries the whole tapped row, including fields other than the url.
		assertEquals("Paid", send(a, "Save").getJSONObject("plan").getString("source"));
	}

	@Test
	public void multipleSelectBoxMergesContactsSearchesAndSelectsAll() throws Exception {
		// The contacts provider is registered before the flow opens, so the device's contact joins
		// the served friends.
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
		Activity a = choices();
		ListView friends = find(a, ListView.class, l -> !(l.getAdapter() instanceof ArrayAdapter));
		assertEquals(3, friends.getAdapter().getCount()); // Ann, Bob and the device's Cid
		// The counter shows the selected count against the total.
		assertNotNull(find(a, TextView.class, t -> "0 selected of 3".contentEquals(t.getText())));
		SearchView search = find(a, SearchView.class, s -> true);
		search.setIconified(false);
		// The query filters the list, and settle applies the filter before the count is checked.
		search.setQuery("cid", false);
		settle();
		assertEquals(1, friends.getAdapter().getCount());
		// The checkbox is clicked on a freshly built view of the one filtered row.
		friends.getAdapter().getView(0, null, friends).findViewById(R.id.checkbox).performClick();
		assertEquals("cid@example.org", user(a).getJSONArray("friends").getJSONObject(0).getString("value"));
		search.setIconified(true); // clears the query
		search.setIconified(true); // closes the search
		settle();
		assertEquals(3, friends.getAdapter().getCount());
		assertNotNull(find(a, TextView.class, t -> "1 selected of 3".contentEquals(t.getText())));
		// Select all, with an item already selected, asks for confirmation in a dialog; confirming
		// selects all three.
		find(a, ImageView.class, v -> v.getId() == R.id.select_all).performClick();
		settle();
		AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // some were selected
		settle();
		assertEquals(3, user(a).getJSONArray("friends").length());
		JSONArray sent = send(a, "Save").getJSONArray("friends");
		assertEquals(3, sent.length());
		assertEquals("Ann", sent.getJSONObject(0).getString("label"));
	}

	@Test
	public void selectCategoryTakesThePopupChoiceAndTypedText() throws Exception {
		Activity a = choices();
		find(a, ImageButton.class, b -> b.getId() == R.id.buttonTextSelect).performClick();
		// The popup is launched by hand, and close returns its result later.
		Activity popup = popup(a); // its screen has a header but no sub header
		assertNotNull(find(popup, TextView.class, t -> "Choose".contentEquals(t.getText())));
		ExpandableListView list = find(popup, ExpandableListView.class, l -> true);
		find(popup, SearchView.class, s -> true).setQuery("kitten", false); // a synonym of Cat
		// idleFor moves the main looper 100 ms ahead so that the search can take effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		// Child 0 is the single open group, so child 1 is its first entry, Cat.
		View cat = list.getChildAt(1);
		assertEquals("Cat", ((TextView) find(cat, TextView.class, t -> t.length() > 0)).getText().toString());
		list.performItemClick(cat, 1, 0);
		close(a, popup);
		// pet is stored as a one-key object mapping the picked name to its id.
		assertEquals("c1", user(a).getJSONObject("pet").getString("Cat"));
		// Typing a name replaces the popup's pick; the stored object becomes that name's entry.
		byHint(a, "Pet or plant").setText("Fern");
		assertEquals("{\"Fern\":\"p1\"}", user(a).getJSONObject("pet").toString());
		assertEquals("{\"Fern\":\"p1\"}", send(a, "Save").getJSONObject("pet").toString());
	}

	@Test
	public void selectCategoryWorksWithoutSynonymNamesScreenAttributesOrIn() throws Exception {
		Activity a = choices();
		assertEquals("Reading", byHint(a, "Hobby").getText().toString()); // no in: the "value" only
		assertEquals("{\"Reading\":\"\"}", user(a).getJSONObject("hobby").toString());
		// Place's select button is the ImageButton inside the parent of the Place field.
		find((View) byHint(a, "Place").getParent(), ImageButton.class, b -> true).performClick();
		Activity popup = popup(a);
		ExpandableListView list = find(popup, ExpandableListView.class, l -> true);
		list.performItemClick(list.getChildAt(2), 2, 0); // the one group is open: Cities, Lisbon, Porto
		close(a, popup);
		JSONObject sent = send(a, "Save");
		assertEquals("{\"Porto\":\"o1\"}", sent.getJSONObject("place").toString());
		assertEquals("{\"Reading\":\"\"}", sent.getJSONObject("hobby").toString());
	}

	@Test
	public void amountSliderSnapsADragToItsJumps() throws Exception {
		Activity a = choices();
		Slider slider = find(a, Slider.class, s -> true);
		// Every touch stays on the slider's vertical middle; only x changes.
		int y = slider.getHeight() / 2;
		// Touches down near the left end before dragging.
		touch(slider, MotionEvent.ACTION_DOWN, 10, y);
		touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() / 2, y);
		assertEquals(55, user(a).getInt("budget"), 1); // midway from min 10 to max 100
		touch(slider, MotionEvent.ACTION_MOVE, 200, y);
		// Progress counts from 0, so the stored value is progress plus the minimum of 10.
		int dragged = slider.getProgress() + 10;
		assertEquals(dragged, user(a).getInt("budget"));
		// The drag must land off the grid of 5s, or the snap on release would show nothing.
		assertNotEquals(0, dragged % 5);
		touch(slider, MotionEvent.ACTION_UP, 200, y);
		// Release rounds to the nearest jump of 5. For example, 23 becomes 25, since 23 / 5 is
		// 4.6, which rounds to 5, times 5.
		int snapped = Math.round(dragged / 5f) * 5;
		assertEquals(snapped, user(a).getInt("budget"));
		assertEquals(snapped, send(a, "Save").getInt("budget"));
	}

	@Test
	public void colorPickerTakesATypedCode() throws Exception {
		Activity a = choices();
		byText(a, "Color").performClick();
		settle();
		// The picker is a DialogFragment found by its tag; the test types a code into it and
		// confirms.
		AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("color_picker")).getDialog();
		((EditText) dialog.findViewById(R.id.edit_text_color_code)).setText("#FF8800");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("#FF8800", user(a).getString("favorite_color"));
		assertEquals("#FF8800", send(a, "Save").getString("favorite_color"));
	}

	@Test
	public void dateTimeChooserTakesTheDialogDateWithTwelveAmAsMidnight() throws Exception {
		Activity a = choices();
		byText(a, "Change").performClick();
		settle();
		View dialog = ((DialogFragment) a.getFragmentManager().findFragmentByTag("date_picker_dialog")).getView();
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2025, Calendar.MARCH, 9);
		((Spinner) dialog.findViewById(R.id.hour)).setSelection(11); // 12
		((Spinner) dialog.findViewById(R.id.ampm)).setSelection(0); // AM
		// Closing applies the chosen date, and 12 AM is read as the start of the day.
		dialog.findViewById(R.id.buttonClose).performClick();
		settle();
		// The expected value is local midnight of that day written in UTC, so it follows the JVM's
		// zone. At UTC+1 it is 2025-03-08 23:00:00.
		Calendar local = Calendar.getInstance();
		local.clear();
		local.set(2025, Calendar.MARCH, 9, 0, 0, 0);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String expected = utc.format(local.getTime());
		assertEquals(expected, user(a).getString("when"));
		assertEquals(expected, send(a, "Save").getString("when"));
	}

	/** Logs in and opens the inputs flow through the app's deep links. */
	static Activity openInputs() {
		// The login link's activity is left to finish, so the flow is opened while logged in.
		Activity login = link("rennevex://action/login?user.email=ann@example.org&user.password=secret");
		waitUntil(login::isFinishing);
		return follow(link("rennevex://action/open?flow_id=inputs"));
	}

	/** The inputs flow's second view, reached with a valid first view. */
	static Activity choices() throws Exception {
		Activity a = openInputs();
		byHint(a, "Full name").setText("Ann Lee");
		send(a, "Next");
		return a;
	}

	static JSONObject user(Activity a) {
		// optJSONObject gives null when out has no user yet.
		return ((FlowActivity) a).getPipeline().getOut().optJSONObject("user");
	}

	/** Clicks a nav button that ends the view and returns "user" of the "save" call it makes. */
	static JSONObject send(Activity a, String button) throws Exception {
		int calls = server.requests().size();
		click(a, button);
		// There must be at least one new request after the click; the last one is then checked to
		// be the save.
		assertTrue("no server call", server.requests().size() > calls);
		return lastSave().getJSONObject("out").getJSONObject("user");
	}

	static JSONObject lastSave() {
		List<StandInServer.Request> requests = server.requests();
		StandInServer.Request last = requests.get(requests.size() - 1);
		// The body's action must be exactly the one-element array ["save"].
		assertEquals("[\"save\"]", last.body().optJSONArray("action").toString());
		return last.body();
	}

	static void click(Activity a, String text) {
		byText(a, text).performClick();
		settle();
		// A further 100 ms of looper time runs work that is delayed after the click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static ToggleButton toggle(Activity a, String text) {
		// The toggle shares a row two levels above its label.
		return find((View) byText(a, text).getParent().getParent(), ToggleButton.class, t -> true);
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal, and no meta state is set.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Starts the popup the activity asked for. */
	static Activity popup(Activity from) {
		// peek leaves the request for a result in the queue, so close can take it later.
		return start(shadowOf(from).peekNextStartedActivityForResult().intent);
	}

	/** Lets the popup close after its delay and hands its result back. */
	static void close(Activity from, Activity popup) {
		// Gives the popup 500 ms of looper time to finish, then hands its result code and intent
		// back to from.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(popup.isFinishing());
		// get takes off the queue the request that popup only peeked at.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(started.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		settle();
	}

	static EditText byHint(Activity a, String hint) {
		// The null check skips fields that have no hint.
		return find(a, EditText.class, t -> t.getHint() != null && hint.contentEquals(t.getHint()));
	}

	static TextView byText(Activity a, String text) {
		return find(a, TextView.class, t -> text.contentEquals(t.getText()));
	}

	static <T extends View> T find(Activity a, Class<T> type, Predicate<T> p) {
		return find(a.getWindow().getDecorView(), type, p);
	}

	/** The first shown view of the type that passes the test, depth first. */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type, Predicate<T> p) {
		// A hidden view and everything under it are skipped, so views are found only while they
		// are shown.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(v) && p.test((T) v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type, p);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The device's contacts: one e-mail address. */
	static class Contacts extends QueryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The columns follow the requested projection, and the one row holds a name and an
			// e-mail address.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {"Cid", "cid@example.org"});
			return cursor;
		}
	}
}
