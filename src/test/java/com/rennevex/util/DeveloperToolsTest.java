/*
 * Tests the developer tools as the application and FlowActivity assemble them, each time on a flow
 * started from the launcher against the local server. The dumpapp helper runs Stetho's Dumper with
 * the flow plug-in and captures its output; the "flow" commands print the model, broadcast
 * component events, dump the state and load a dump back from standard input. The other tests
 * attach the debug drawer module and read its labels, and shake the device through a shadow
 * accelerometer to get an issue report sent through a chooser.
 */
package com.rennevex.util;

import static com.rennevex.standin.AppLauncher.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.Dumper;
import com.rennevex.activities.FlowActivity;
import com.rennevex.sdk.R;
import com.rennevex.standin.StandInServer;
import com.squareup.seismic.ShakeDetector;

import io.palaima.debugdrawer.DebugDrawer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The developer tools (Global.STETHO_ENABLED / Global.DEBUG), built as the Application and FlowActivity build them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeveloperToolsTest {
	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start(PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Runs "dumpapp flow ..." through Stetho's Dumper with the plug-ins RennevexBaseApplication provides. */
	private static String dumpapp(Application app, String stdin, String... args) {
		// Stdin feeds commands that read input, such as flow load; stdout is captured into the
		// returned string, and errors go to System.err.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Dumper(new Stetho.DefaultDumperPluginsBuilder(app).provide(new FlowDumperPlugin(app)).finish())
				.dump(new ByteArrayInputStream(stdin.getBytes()), new PrintStream(out, true), System.err, args);
		return out.toString();
	}

	private static String text(FlowActivity flow, int id) {
		return ((TextView) flow.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search of the view tree for the first TextView whose text equals label exactly;
	 * it clicks that view and stops, and returns false when none matches.
	 */
	private static boolean click(View view, String label) {
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (click(((ViewGroup) view).getChildAt(i), label)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void dumpappFlowPrintsSendsEventsDumpsAndLoads() {
		FlowActivity flow = (FlowActivity) startFromLauncher();
		Application app = flow.getApplication();

		assertTrue(dumpapp(app, "", "flow", "print", "model").contains("\"name\": \"welcome\""));
		// The event command only broadcasts and reports; the view changes once settle lets the
		// broadcast run.
		assertTrue(dumpapp(app, "", "flow", "event", "switch_view:about").contains("Broadcast component event: switch_view:about"));
		settle();
		assertEquals("about", flow.getCurrentViewElement().getViewModel().getName());

		// The dump includes the pipeline's in data, such as the tagline.
		String dump = dumpapp(app, "", "flow", "dump");
		assertTrue(dump.contains("\"tagline\": \"A small flow served by the stand-in server\""));
		// Feeding the dump back through stdin to load starts a new FlowActivity with the same flow
		// and in data.
		dumpapp(app, dump, "flow", "load");
		FlowActivity loaded = (FlowActivity) follow(flow);
		assertEquals("welcome", loaded.getFlowModel().getName());
		assertEquals("A small flow served by the stand-in server", loaded.getPipeline().getIn().optString("tagline"));
	}

	@Test
	public void debugDrawerModuleShowsCurrentFlowViewAndLastResponse() {
		FlowActivity flow = (FlowActivity) startFromLauncher();
		RennevexFlowModule module = new RennevexFlowModule(flow);
		// Building the drawer adds the module's views to the activity, which is why findViewById
		// on the flow finds its labels.
		new DebugDrawer.Builder(flow).modules(module).build();

		assertEquals("welcome", text(flow, R.id.flow_name));
		assertEquals("intro", text(flow, R.id.view_name));
		// The server label shows host and port without a scheme.
		assertEquals("127.0.0.1:8087", text(flow, R.id.server_url));
		// The last response label joins the outcome and the HTTP status code.
		assertEquals("success / 200", text(flow, R.id.last_response));

		click(flow.getWindow().getDecorView(), "Next");
		settle();
		// The labels are refreshed by this call after the view switch.
		module.onRefreshView();
		assertEquals("about", text(flow, R.id.view_name));
	}

	@Test
	public void shakeReportsIssueWithFlowAndPipeline() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered before the activity starts and before
		// ShakeDetector.start, so the detector has a sensor to listen to.
		shadowOf(sensors).addSensor(accelerometer);
		FlowActivity flow = (FlowActivity) startFromLauncher();
		// The flow activity is the detector's listener, so a detected shake reaches it.
		new ShakeDetector(flow).start(sensors);

		// Four readings of 20 on the x axis, 100 ms apart and 300 ms in all; timestamps are in
		// nanoseconds, so 300 ms becomes 300,000,000.
		for (long ms = 0; ms <= 300; ms += 100) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 0, 0})
					.setTimestamp(ms * 1000000).build());
		}
		// The report goes out through a chooser wrapping an intent whose text starts with the flow
		// name and then the pipeline.
		Intent chooser = shadowOf(flow).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String report = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report, report.startsWith("flow: welcome\npipeline: "));
	}
}
