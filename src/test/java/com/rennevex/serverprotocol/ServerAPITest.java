/*
 * Tests ServerAPI against the local server, whose last(name) gives the JSON body it most recently
 * received for that call. The first test checks the fields a request carries and how stored
 * persistence goes into it. The second checks how the status field is judged and when the token in
 * Prefs changes. The third follows persistence from an answer into Prefs, back into the next
 * request, and away again when an answer empties it.
 */
package com.rennevex.serverprotocol;

import static com.rennevex.standin.AppLauncher.PORT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.DisplayMetrics;

import com.rennevex.sdk.R;
import com.rennevex.standin.StandInServer;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Prefs;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How ServerAPI builds its requests and what it keeps from the answers, seen at the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerAPITest {
	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		// One server for the class; each test reads back what it received.
		server = StandInServer.start(PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void requestCarriesDeviceFieldsParametersAndStoredPersistence() throws Exception {
		Prefs prefs = new Prefs(app());
		// The token is not one the server issued, yet it is still sent exactly as stored.
		prefs.put("token", "tok-unknown");
		// Stored persistence says 3 visits while the pipeline's out says 9; the request carries 3,
		// so the stored value replaces the pipeline's.
		prefs.put("flow.persistence", "{\"visits\":3}");
		Pipeline pipeline = new Pipeline("{\"out\":{\"user\":{\"name\":\"Dana\"},\"persistence\":{\"visits\":9}}}");
		// A null flow id and an empty element name both leave their fields out, and the actions go
		// as a JSON array with quotes kept.
		ServerAPI.callActions(app(), null, "", pipeline, new String[] {"visit", "say \"hi\""});

		JSONObject sent = server.last("callAction");
		assertEquals(app().getString(R.string.app_id), sent.getString("app_id"));
		// app_version is sent as a number, 1.0 for this build.
		assertEquals(1.0, ((Number) sent.get("app_version")).doubleValue(), 0);
		assertEquals("android", sent.getString("os"));
		assertEquals(Locale.getDefault().toString(), sent.getString("lang"));
		DisplayMetrics metrics = app().getResources().getDisplayMetrics();
		// screen_size puts height before width.
		assertEquals(metrics.heightPixels + "x" + metrics.widthPixels, sent.getString("screen_size"));
		assertEquals("tok-unknown", sent.getString("token"));
		assertEquals("say \"hi\"", sent.getJSONArray("action").getString(1));
		assertFalse(sent.has("flow_id"));
		assertFalse(sent.has("element_name"));
		JSONObject out = sent.getJSONObject("out");
		assertEquals("Dana", out.getJSONObject("user").getString("name"));
		assertEquals(3, out.getJSONObject("persistence").getInt("visits"));

		// a build's three-part version name still lets the calls through
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.2.3";
		assertNotNull(ServerAPI.getResourcesWithResponse(app()));
	}

	@Test
	public void statusDecidesSuccessAndOtherFailuresKeepTheToken() throws Exception {
		// Status counts as success even as the string "1"; a missing status or a null answer is a
		// failure.
		assertTrue(ServerAPI.isResponseOK(new JSONObject("{\"status\":\"1\"}")));
		assertFalse(ServerAPI.isResponseOK(new JSONObject("{}")));
		assertFalse(ServerAPI.isResponseOK(null));

		Pipeline credentials = new Pipeline("{\"out\":{\"user\":{\"email\":\"dana@example.com\",\"password\":\"pw\"}}}");
		// A successful login answer carries a token, which ends up in Prefs.
		JSONObject login = ServerAPI.callActions(app(), null, null, credentials, new String[] {"login"});
		String token = login.getString("token");
		assertEquals(token, Prefs.getToken(app()));

		// An unknown flow comes back with error_code 2; FlowAsyncTask turns that into null, and
		// the saved token stays.
		JSONObject missing = ServerAPI.getFlow(app(), "nowhere", null);
		assertEquals(2, missing.getInt("error_code"));
		assertNull(FlowAsyncTask.getFlow(app(), "nowhere", null));
		assertEquals(token, Prefs.getToken(app()));
	}

	@Test
	public void persistenceIsStoredSentBackAndClearedByAnEmptyOne() throws Exception {
		Prefs prefs = new Prefs(app());
		// After the visit action, flow.persistence holds visits 1 from the answer.
		ServerAPI.callActions(app(), "welcome", null, new Pipeline(), new String[] {"visit"});
		assertEquals(1, new JSONObject(prefs.get("flow.persistence", null)).getInt("visits"));

		ServerAPI.getResources(app());
		// getResources sends the stored persistence back under out.persistence and leaves it
		// stored.
		assertEquals(1, server.last("getResources").getJSONObject("out").getJSONObject("persistence").getInt("visits"));
		assertNotNull(prefs.get("flow.persistence", null));

		// After forget, the stored key is gone, and the next request carries no out object at all.
		ServerAPI.callActions(app(), "welcome", null, new Pipeline(), new String[] {"forget"});
		assertNull(prefs.get("flow.persistence", null));
		ServerAPI.getResources(app());
		assertFalse(server.last("getResources").has("out"));
	}
}
