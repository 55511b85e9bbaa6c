/*
 * Robolectric tests that drive the media flow's components inside a real FlowActivity, against a
 * local HTTP server that one static field holds for the whole class. Each test calls open, which
 * logs in and opens the flow through deep links, then switches to one view with the same local
 * broadcast that components send. The tests then act as the user or as other apps would, by
 * clicking views, feeding activity results or calling the web view client. They check what lands
 * in the pipeline's out values, which activities start and which dialogs or toasts appear, and
 * check uploads end to end by reading back, with served, the URL the app put in out.
 */
package com.rennevex.components;

import static com.rennevex.standin.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.Spinner;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.facebook.share.widget.ShareDialog;
import com.rennevex.activities.FlowActivity;
import com.rennevex.activities.popup.ImageZoomActivity;
import com.rennevex.activities.popup.WebviewActivity;
import com.rennevex.sdk.R;
import com.rennevex.standin.AppLauncher.QueryProvider;
import com.rennevex.standin.StandInServer;
import com.rennevex.util.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The media flow's components: webview, image_select, video_record, video/article_select, webview_slider, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaComponentsTest {
	/**
	 * Page on the local server that the web, slider, article and share components point at;
	 * several tests compare loaded URLs, view tags and shared links with it.
	 */
	private static final String PAGE = "http://127.0.0.1:8087/static/page.html";
	/**
	 * Started once before the first test and stopped after the last, so all tests share one
	 * server.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		// Must be up before any test runs, because open logs in through it and the pages, images
		// and uploads all come from it.
		server = StandInServer.start(PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Logs in and opens the flow through the app's deep links, then shows the named view. */
	static FlowActivity open(String flow, String view) {
		// The login link's activity finishes itself once login is done; waiting for that before
		// following the open link makes the flow start with the login already applied.
		Activity init = link("rennevex://action/login?user.email=ann@example.org&user.password=secret");
		waitUntil(init::isFinishing);
		// follow hands back the activity the deep link started, which for an open link is the
		// flow's FlowActivity.
		FlowActivity a = (FlowActivity) follow(link("rennevex://action/open?flow_id=" + flow));
		// Without the settle that follows, the switch_view event would still be queued and the
		// caller would find the flow's initial view instead of the named one.
		a.sendLocalBroadcast(new Intent("component_event").putExtra("event_name", "switch_view:" + view));
		settle();
		return a;
	}

	/**
	 * Writes a 40 by 30 single-colour JPEG into the given file and returns that same file, so a
	 * test can fill the path a camera app was given, or build a gallery pick, in one expression.
	 */
	static File picture(File file) throws Exception {
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF1E88E5);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/**
	 * Opens a real HTTP connection to the local server and reads the whole body, so a test can
	 * compare uploaded bytes with what the server now serves.
	 */
	static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Sends a down and an up at point (5, 5), 50 ms apart, straight to the view's touch handling
	 * instead of performClick, since the slider reacts to touches; the 500 ms idle then runs
	 * anything the touch posted with a delay.
	 */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void webviewPageEndsItsStepThroughWebviewFinished() {
		FlowActivity a = open("media", "web");
		WebView web = a.findViewById(R.id.webview);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		// The view stays invalid until the page reports that it is done, so the flow cannot move
		// on by itself.
		assertFalse(a.getCurrentViewElement().isValid());
		// Calling the client's URL override plays the page navigating to the finish link: status=1
		// accepts it, coupon lands in out under its own name, and directive=next moves on to the
		// pictures view.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rennevex://webviewFinished?status=1&coupon=WELCOME&directive=next");
		settle();
		assertEquals("WELCOME", a.getPipeline().getOut("coupon"));
		assertEquals("pictures", a.getCurrentViewElement().getViewModel().getName());
	}

	@Test
	public void webviewStatusAndHostRules() {
		FlowActivity a = open("media", "web");
		WebView web = a.findViewById(R.id.webview);
		// With status=0 the finish link is refused: nothing from its query reaches out and the
		// view stays invalid.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rennevex://webviewFinished?status=0&coupon=NO");
		assertNull(a.getPipeline().getOut("coupon"));
		assertFalse(a.getCurrentViewElement().isValid());
		// disable_external_navigation: touches go to pages of rennevex_hosts only
		View.OnTouchListener touch = shadowOf(web).getOnTouchListener();
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
		assertFalse(touch.onTouch(web, down));
		web.loadUrl("http://example.org/");
		assertTrue(touch.onTouch(web, down));
		// disable_internal_navigation alone: touches go to pages of other hosts only
		a.sendLocalBroadcast(new Intent("component_event").putExtra("event_name", "switch_view:terms"));
		settle();
		WebView terms = a.findViewById(R.id.webview);
		touch = shadowOf(terms).getOnTouchListener();
		// The terms view works the other way round: on the local page the touch is swallowed, and
		// on example.org it passes.
		assertTrue(touch.onTouch(terms, down));
		terms.loadUrl("http://example.org/");
		assertFalse(touch.onTouch(terms, down));
	}

	@Test
	public void webviewPhoneLinkWithoutAnAppKeepsThePage() {
		FlowActivity a = open("media", "web");
		WebView web = a.findViewById(R.id.webview);
		// With checkActivities(true), Robolectric throws when no activity resolves an intent, as
		// on a device with no dialler.
		shadowOf(a.getApplication()).checkActivities(true); // no app takes tel: links
		// True means the web view does not load the tel: link itself; the component has to absorb
		// the failed start and stay on PAGE.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+15550100"));
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void imageSelectCameraPictureIsCroppedUploadedAndPutFirst() throws Exception {
		FlowActivity a = open("media", "pictures");
		a.findViewById(R.id.takePic).performClick();
		// The camera intent carries EXTRA_OUTPUT, a file Uri for the camera app to write to, so
		// the test writes the picture there and returns OK with no data, as camera apps do.
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// The result opens a crop screen; going back from it returns to the flow and leads to the
		// upload.
		Activity crop = follow(a);
		back(crop, a);
		// The upload finishes asynchronously, so the test polls until the avatar URL appears in
		// out.
		waitUntil(() -> a.getPipeline().getOut("user.avatar") != null);
		String url = a.getPipeline().getOut("user.avatar");
		byte[] jpeg = served(url);
		// JPEG data begins with bytes 0xFF 0xD8; read little-endian here, jpeg[0] gives the low
		// byte 0xFF and jpeg[1] shifted by 8 gives 0xD800, together 0xD8FF, so the server holds a
		// JPEG.
		assertEquals(0xD8FF, (jpeg[0] & 0xFF) | (jpeg[1] & 0xFF) << 8);
		GridView grid = a.findViewById(R.id.gallery);
		// The group held three images before, so four means the upload joined the grid.
		assertEquals(4, grid.getAdapter().getCount());
		settle();
		assertEquals(4, grid.getChildCount()); // the second row is laid out in the view's ScrollView too
		// Position 1 is now the first of the original images and position 0 the new upload, which
		// shows it was put first.
		grid.performItemClick(null, 1, 1);
		assertEquals("http://127.0.0.1:8087/static/red.png", a.getPipeline().getOut("user.avatar"));
		grid.performItemClick(null, 0, 0);
		assertEquals(url, a.getPipeline().getOut("user.avatar"));
	}

	@Test
	public void imageSelectGalleryUploadWithoutTokenFails() throws Exception {
		FlowActivity a = open("media", "pictures");
		// Removing the stored token right after login makes the upload fail.
		new Prefs(a).remove(Prefs.KEY_TOKEN);
		a.findViewById(R.id.openGalley).performClick();
		Intent gallery = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData()); // the user's own photos
		File picked = picture(new File(a.getCacheDir(), "picked.jpg"));
		// A gallery app returns the picked image as the result's data Uri; here it is a file Uri
		// in the cache directory.
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The same crop step as for the camera runs before the upload.
		back(follow(a), a);
		// The failed upload shows this toast and leaves out and the grid unchanged, still three
		// images.
		waitUntil(() -> "Failed to post image to server!".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(a.getPipeline().getOut("user.avatar"));
		assertEquals(3, ((GridView) a.findViewById(R.id.gallery)).getAdapter().getCount());
	}

	@Test
	public void imageSelectShowsTheChosenGroup() {
		FlowActivity a = open("media", "pictures");
		((Spinner) a.findViewById(R.id.spinner)).setSelection(1);
		// Changing the spinner only posts the change, so settle lets the grid switch to the second
		// group, which holds one image.
		settle();
		assertEquals(1, ((GridView) a.findViewById(R.id.gallery)).getAdapter().getCount());
	}

	@Test
	public void imageSelectZoomShowsTheImage() {
		FlowActivity a = open("media", "pictures");
		GridView grid = a.findViewById(R.id.gallery);
		// getChildAt works because open's settle already laid the grid out; the third child is the
		// blue image, and its zoom button starts the popup with that image's URL.
		grid.getChildAt(2).findViewById(R.id.zoom).performClick();
		Activity zoom = follow(a);
		assertTrue(zoom instanceof ImageZoomActivity);
		assertEquals("http://127.0.0.1:8087/static/blue.png", zoom.getIntent().getStringExtra("extra_url"));
	}

	@Test
	public void videoRecordUploadsTheRecordingAndPutsItsUrlInOut() throws Exception {
		FlowActivity a = open("media", "pictures");
		// Recording needs the camera feature and an app that resolves ACTION_VIDEO_CAPTURE; both
		// are set up here, while videoRecordChecksCameraAndLimits leaves them out and gets the
		// Camera Required dialog.
		PackageManager pm = a.getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo cameraApp = new ResolveInfo();
		cameraApp.activityInfo = new ActivityInfo();
		cameraApp.activityInfo.packageName = "camera";
		cameraApp.activityInfo.name = "camera.Video";
		shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), cameraApp);
		a.findViewById(R.id.recordVideo).performClick();
		Intent camera = shadowOf(a).getNextStartedActivity();
		// The intent caps recordings at 10 seconds and 5,000,000 bytes.
		assertEquals(10, camera.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
		assertEquals(5000000, camera.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null); // camera apps that return no video
		// An empty result intent is ignored like a null one, and neither sets out.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertNull(a.getPipeline().getOut("user.video"));
		File video = new File(a.getCacheDir(), "clip.mp4");
		// The file's content is compared later with what the server serves, so any bytes will do
		// as the video.
		java.nio.file.Files.write(video.toPath(), "a short clip".getBytes());
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		// The upload is asynchronous, hence the wait.
		waitUntil(() -> a.getPipeline().getOut("user.video") != null);
		JSONObject out = a.getPipeline().getOut("user.video");
		// Out holds a JSON object with the picked Uri as video_uri and, as url, a server address
		// that returns the same bytes.
		assertEquals(Uri.fromFile(video).toString(), out.getString("video_uri"));
		assertEquals("a short clip", new String(served(out.getString("url"))));
	}

	@Test
	public void videoRecordChecksCameraAndLimits() throws Exception {
		FlowActivity a = open("media", "pictures");
		// No camera feature or app is registered in this test, so the click only shows the dialog.
		a.findViewById(R.id.recordVideo).performClick();
		assertEquals("Camera Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		File longClip = new File(a.getCacheDir(), "long.mp4");
		java.nio.file.Files.write(longClip.toPath(), "long".getBytes());
		// Registers a 65000 ms duration for this path with the shadow retriever, so the component
		// reads the clip as too long.
		ShadowMediaMetadataRetriever.addMetadata(longClip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		File bigClip = new File(a.getCacheDir(), "big.mp4");
		try (RandomAccessFile f = new RandomAccessFile(bigClip, "rw")) {
			// One byte more than the 5,000,000 bytes the camera intent allowed; setLength makes
			// the file that large without writing data.
			f.setLength(5000001);
		}
		// Each clip is paired by index with the dialog title it must raise.
		String[] titles = {"Video is too long", "Video is too big"};
		File[] clips = {longClip, bigClip};
		// The video component's gallery button shares its id with the image component's, so it is
		// looked up from the record button's parent to get the one beside it.
		View pick = ((View) a.findViewById(R.id.recordVideo).getParent()).findViewById(R.id.openGalley);
		for (int i = 0; i < 2; i++) {
			pick.performClick();
			Intent gallery = shadowOf(a).getNextStartedActivity();
			shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clips[i])));
			settle();
			assertEquals(titles[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}
		// picks from a documents app, whose rows give no file path, and of a video no longer in the media store
		Robolectric.setupContentProvider(Picks.class, "documents");
		Robolectric.setupContentProvider(Picks.class, "media");
		// Each Uri is fed as a gallery result and settled; neither may crash or set out.
		for (String picked : new String[] {"content://documents/video/1", "content://media/external/video/media/7"}) {
			pick.performClick();
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
			settle();
		}
		// None of the four picks, two over the limits and two with no usable path, puts a video in
		// out.
		assertNull(a.getPipeline().getOut("user.video"));
	}

	/** Rows of the "documents" app name the file only; the "media" store has no row. */
	public static class Picks extends QueryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Projection, selection and sort order are ignored; the authority alone, as registered
			// in the test, picks the column and whether a row comes back.
			boolean documents = "documents".equals(uri.getAuthority());
			// documents gives one row naming clip.mp4 under DISPLAY_NAME; media gives an empty
			// cursor with the DATA column, so its lookup finds no file.
			MatrixCursor rows = new MatrixCursor(new String[] {documents ? OpenableColumns.DISPLAY_NAME : MediaStore.Video.VideoColumns.DATA});
			if (documents) rows.addRow(new Object[] {"clip.mp4"});
			return rows;
		}
	}

	@Test
	public void videoSelectOpensTheVideoApp() {
		FlowActivity a = open("media", "more");
		// The row's tag is its link, and the value of its v parameter, intro, is what the started
		// view intent's data carries after the scheme.
		a.getWindow().getDecorView().findViewWithTag(PAGE + "?v=intro").performClick();
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("vnd.youtube:intro", video.getDataString());
	}

	@Test
	public void articleSelectOpensTheArticleInTheWebPopupOnce() {
		FlowActivity a = open("media", "more");
		View row = a.getWindow().getDecorView().findViewWithTag(PAGE);
		row.performClick();
		// A second quick click must not open a second popup.
		row.performClick();
		Activity popup = follow(a);
		assertTrue(popup instanceof WebviewActivity);
		assertEquals(PAGE, popup.getIntent().getStringExtra("extra_url"));
		// After the popup is taken, nothing else was started, so the second click had no effect.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void webviewSliderShowsThePagesAndATapPicksOne() {
		FlowActivity a = open("media", "more");
		// The first page's web view is found inside the pager and has loaded PAGE.
		WebView first = a.findViewById(R.id.pager).findViewById(R.id.webview);
		assertEquals(PAGE, shadowOf(first).getLastLoadedUrl());
		// A tap on a page stores that page's URL in out under user.page.
		tap(first);
		assertEquals(PAGE, a.getPipeline().getOut("user.page"));
		// Slider pages accept the same finish link as the web component, so seen=yes lands in out.
		shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, "rennevex://webviewFinished?status=1&seen=yes");
		assertEquals("yes", a.getPipeline().getOut("seen"));
		// swipe_delay turns the pages while they are shown, and no more once the screen is left
		ViewPager pager = a.findViewById(R.id.pager);
		int page = pager.getCurrentItem();
		// The pager turns on its own after swipe_delay, so the test waits for any change of page.
		waitUntil(() -> pager.getCurrentItem() != page);
		a.sendLocalBroadcast(new Intent("component_event").putExtra("event_name", "switch_view:web"));
		settle();
		// After the switch away the position is recorded and must stay fixed through four more
		// settles, which shows the timer stops once the view is left.
		int left = pager.getCurrentItem();
		for (int i = 0; i < 4; i++) {
			settle();
			assertEquals(left, pager.getCurrentItem());
		}
	}

	@Test
	public void facebookShareButtonSharesTheLink() {
		FlowActivity a = open("media", "more");
		// SHARED is static and keeps entries between tests, so it is cleared first and its first
		// entry is then this click's content.
		ShareDialog.SHARED.clear();
		// The share button is found by type anywhere under the decor view.
		find(a.getWindow().getDecorView(), v -> v instanceof ShareButton).performClick();
		ShareLinkContent shared = (ShareLinkContent) ShareDialog.SHARED.get(0);
		// The link content carries PAGE as its URL and the page's title as its title.
		assertEquals(PAGE, shared.getContentUrl().toString());
		assertEquals("Stand-in page", shared.getContentTitle());
		assertNull(shared.getImageUrl()); // the button serves no image_url
	}
}
