/*
 * Stand-in for the phone that hosts the app: Robolectric plays the device. It starts the stand-in
 * server, launches the app from its manifest's launcher intent (the real Application and InitActivity),
 * follows the activities it starts, prints the texts of the first flow's screen and saves a screenshot
 * to target/screen.png. Its helpers also serve the tests, which drive the app the same way.
 * Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.rennevex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	public static final int PORT = 8087;

	// the controller of each started activity, so that it can be paused and resumed as the system would
	private static final Map<Activity, ActivityController<Activity>> CONTROLLERS = new WeakHashMap<>();

	@Test
	public void launch() throws Exception {
		StandInServer server = StandInServer.start(PORT);
		try {
			Activity flow = startFromLauncher();
			System.out.println("Screen of " + flow.getClass().getSimpleName() + ":");
			for (String text : visibleTexts(flow)) {
				System.out.println("  " + text);
			}
			screenshot(flow, "target/screen.png");
			System.out.println("Screenshot: target/screen.png");
		} finally {
			server.stop();
		}
	}

	/** Starts the launcher activity as a phone's launcher would and returns the activity it hands on to. */
	public static Activity startFromLauncher() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity init = start(launch);
		return follow(init);
	}

	/** Opens a deep link in InitActivity, as the system does for the app's link schemes. */
	public static Activity link(String uri) {
		return start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(RuntimeEnvironment.getApplication(),
				"com.rennevex.activities.InitActivity"));
	}

	/** Creates and resumes the activity that the intent names, as the system would. */
	public static Activity start(Intent intent) {
		endEarlierTests();
		try {
			@SuppressWarnings("unchecked")
			Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
			CONTROLLERS.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends the activities an earlier test left: EventBus and LocalBroadcastManager outlive a test, so
	 * they would still take this test's events.
	 */
	private static void endEarlierTests() {
		for (Map.Entry<Activity, ActivityController<Activity>> e : new ArrayList<>(CONTROLLERS.entrySet())) {
			if (e.getKey().getApplication() != RuntimeEnvironment.getApplication()) {
				CONTROLLERS.remove(e.getKey());
				try {
					if (!e.getKey().isDestroyed()) {
						e.getValue().pause().stop().destroy();
					}
				} catch (IllegalStateException windowOfAnEndedLooper) {
					// onDestroy has run; only its window, made on the earlier test's looper, stays
				}
			}
		}
	}

	/**
	 * Waits until the activity starts another one, then starts that one and lets it settle. As the
	 * system does, the first one is paused meanwhile and stopped after (destroyed if it finished).
	 */
	public static Activity follow(Activity from) {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		ActivityController<Activity> controller = CONTROLLERS.get(from);
		controller.pause();
		Activity started = start(next[0]);
		controller.stop();
		if (from.isFinishing()) {
			controller.destroy();
		}
		settle();
		return started;
	}

	/**
	 * Waits until the activity that follow() started from the other one finishes, then ends it and
	 * hands its result to the other one, which comes back to the front.
	 */
	public static void back(Activity finished, Activity to) {
		waitUntil(finished::isFinishing);
		CONTROLLERS.get(finished).pause();
		ActivityController<Activity> controller = CONTROLLERS.get(to);
		controller.restart();
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		controller.resume();
		CONTROLLERS.get(finished).stop().destroy();
		settle();
	}

	/** Runs the main looper while background work (server calls) goes on, until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		// Unlike a device, which would simply go on waiting, a condition that does not hold within
		// 15 seconds fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		idle();
	}

	/** Lets the started background work finish and the main looper handle what it posted. */
	public static void settle() {
		// A device runs posted work as it arrives. Here the looper is idled 25 times, 20 ms apart,
		// for about half a second, and work posted after that waits for the next idle.
		for (int i = 0; i < 25; i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The first view, depth first, that the test accepts. */
	public static View find(View view, Predicate<View> test) {
		if (test.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A provider of the phone's that only answers queries: each test gives its rows. */
	public abstract static class QueryProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
