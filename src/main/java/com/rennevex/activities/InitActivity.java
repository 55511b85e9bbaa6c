/*
 * Entry screen that decides what the app opens first. onCreate checks the stored server URL and
 * picks the splash or loading layout. It then derives requestedAction and requestedActionParams
 * from push extras, shared plain text or an action link, before starting a background task. The
 * task loads resources and resolves a flow name from preferences or the server. onPostExecute then
 * starts that flow, runs the requested action, or shows a connection error. The two action fields
 * must be set before the task is executed, because both task methods read them.
 */
package com.rennevex.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.rennevex.model.FlowModel;
import com.rennevex.model.ResourcesModel;
import com.rennevex.sdk.R;
import com.rennevex.serverprotocol.ActionAsyncTask;
import com.rennevex.serverprotocol.FlowAsyncTask;
import com.rennevex.serverprotocol.GenericResponseHandler;
import com.rennevex.serverprotocol.HttpUtils;
import com.rennevex.serverprotocol.ServerAPI;
import com.rennevex.util.C;
import com.rennevex.util.GcmIntentService;
import com.rennevex.util.Globals;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Prefs;
import com.rennevex.util.Utils;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

/**
 * Should be the main activity in the application.
 * It is launched according to the launch intent.
 */
@SuppressWarnings("deprecation")
public class InitActivity extends BaseActivity {
	private static final Logger log = Logger.getLogger(InitActivity.class);
	
	/**
	 * Path prefix that marks an http link as an action request; for /action/foo the action becomes
	 * foo.
	 */
	private static final String ACTION_PATH = "/action/";
	
	/**
	 * Action to run when no flow is resolved. A link overrides push or share values, and the field
	 * stays null when nothing asks for an action.
	 */
	private String requestedAction;
	private ArrayList<Pair<String, String>> requestedActionParams;
	
	private Prefs prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = new Prefs(getActivity());
		
		// check if server change
		checkServerChange();
		
		Intent inIntent = getIntent();
		String scheme = inIntent.getScheme();
		
		String rennevexIntentScheme = getString(R.string.rennevex_intent_scheme);
		
		Bundle extras = getIntent().getExtras();
		GcmIntentService.dismissNotification(getApplicationContext(), extras);
		
		// The splash layout and a reset flow level are used when the scheme is anything but the
		// custom one, or when this is the task's root. A custom-scheme link into a running task
		// only shows the loading layout.
		if (!rennevexIntentScheme.equals(scheme) || isTaskRoot()) {
			setContentView(R.layout.activity_splash);
			
			prefs.resetFlowLevel();
		} else {
			setContentView(R.layout.layout_loading);
		}

		// The extra_avoid_root_check extra skips the push, share and root handling below; links
		// are still parsed afterwards.
		boolean avoid = inIntent.getBooleanExtra("extra_avoid_root_check", false);
		if (!avoid) {
			// full restart
			String pushAction = inIntent.getStringExtra("action");
			if (!TextUtils.isEmpty(pushAction)) {
				requestedAction = pushAction;
				requestedActionParams = new ArrayList<Pair<String, String>>();
				if (extras != null) {
					// Every extra is copied, including the action key itself, which runNextAction
					// later drops; Bundle.getString yields null for a value that isn't a String.
					for (String key : extras.keySet()) {
						requestedActionParams.add(Pair.create(key, extras.getString(key)));
					}
				}
			} else {
				// sharing another text
				String action = inIntent.getAction();
				if (Intent.ACTION_SEND.equals(action) && inIntent.getType() != null) {
					String sType = inIntent.getType();
					if ("text/plain".equals(sType)) {
						String sharedText = inIntent.getStringExtra(Intent.EXTRA_TEXT);
						// Example: sharing plain text hi gives action direct/direct_flow_and_task
						// with params flow_id=sharing_external and text=hi.
						requestedAction = "direct/direct_flow_and_task";
						requestedActionParams = new ArrayList<Pair<String, String>>();
						requestedActionParams.add(Pair.create("flow_id", "sharing_external"));
						requestedActionParams.add(Pair.create("text", sharedText));
					}
				} else if (!rennevexIntentScheme.equals(scheme) && !"http".equals(scheme)) {
					// Any other launch that isn't the task root closes at once, unless the
					// BaseActivity version of shouldRestart asks for a restart. It is reached
					// through super because this class's own override returns false.
					if (!isTaskRoot() && !super.shouldRestart()) {
						finish();
						return;
					}
				}
			}
		}
		
		Uri data = inIntent.getData();
		
		// a link may request an action directly
		if (rennevexIntentScheme.equals(scheme) && "action".equals(data.getHost())) {
			// Here the path keeps its leading slash, so a custom-scheme link to action/pay?x=1
			// gives /pay with params [(x,1)].
			requestedAction = data.getPath();
			requestedActionParams = extractUriParams(data);
		} else if ("http".equals(scheme)) {
			String path = data.getPath();
			if (!TextUtils.isEmpty(path) && path.startsWith(ACTION_PATH)) {
				// Only the part after /action/ is kept, so an http link with path /action/pay
				// gives pay.
				requestedAction = path.substring(ACTION_PATH.length());
				requestedActionParams = extractUriParams(data);
			}
		}
		
		final Context applicationContext = getApplicationContext();

		AsyncTask<Void, Void, FlowModel> asyncTask = new AsyncTask<Void, Void, FlowModel>() {
			
			@Override
			protected FlowModel doInBackground(Void... params) {
				FlowModel flowModel = null;
				// get initial flow description
				ResourcesModel resourcesModel = ServerAPI.getResources(applicationContext);
				// Stored in Globals before any check, even when the version is 0 and no flow is
				// fetched.
				Globals.getInstance().setResourcesModel(resourcesModel);
				
				// A general version of 0 skips the flow lookup and returns null, so onPostExecute
				// runs the requested action or shows the connection error.
				if (resourcesModel.generalVersion != 0) {
					if (resourcesModel.generalVersion != prefs.getTasksResourceVersion()) {
						// must clean resource since they were changed
						Utils.cleanImageCache(getApplicationContext());
						prefs.setTasksResourcesVersion(resourcesModel.generalVersion);
					}
					
					// A stored initial.flow name takes precedence over both the server's initial
					// flow and any requested action.
					String flowName = prefs.get("initial.flow", null);
					Pipeline initialFlowPipeline = null;
					if (TextUtils.isEmpty(flowName)) {
						// there is no special flow to go to, so bring initial
						if (requestedAction == null) {
							boolean firstActivation = prefs.getFirstActivation();
							log.d("request initial flow, firstActivation: " + firstActivation);
							
							JSONObject initFlow = ServerAPI.getInitialFlow(applicationContext, firstActivation);
							if (ServerAPI.isResponseOK(initFlow)) {
								flowName = initFlow.optString("flow", null);
								JSONObject passData = initFlow.optJSONObject("pass_data");
								if (passData != null) {
									initialFlowPipeline = new Pipeline(passData.toString());
								}
							} // else - UNEXPECTED
						}
						
						if (TextUtils.isEmpty(flowName)) {
							// there is no initial flow
							return flowModel;
						}
					}
					
					flowModel = FlowAsyncTask.getFlow(applicationContext, flowName, initialFlowPipeline);
				}
				
				return flowModel;
			}
			
			@Override
			protected void onPostExecute(FlowModel flow) {
				// A null flow covers version 0, no initial flow and a failed server reply alike.
				if (flow == null) {
					if (requestedAction != null) {
						runNextAction(requestedAction, requestedActionParams);
					} else {
						Intent intent = new Intent("component_event");
						intent.putExtra("event_name", "restart");
						showConnectionError(intent, true);
					}
				} else {
					log.d("start flow activity");
					prefs.setActivated();
					Utils.startFlowActivity(getActivity(), flow, C.REQ_CODE_NEW_FLOW);
				}
			}
		};
		
		Utils.execute(asyncTask);
	}
	
	/**
	 * Collects one pair per distinct query parameter name. Uri.getQueryParameter returns the first
	 * value, so ?a=1&a=2 yields only (a,1).
	 */
	private ArrayList<Pair<String, String>> extractUriParams(Uri uri) {
		ArrayList<Pair<String, String>> uriParams = new ArrayList<Pair<String, String>>();
		Set<String> parameters = Utils.getQueryParameterNames(uri);
		for (String key : parameters) {
			String value = uri.getQueryParameter(key);
			uriParams.add(Pair.create(key, value));
		}
		return uriParams;
	}
	
	/**
	 * Without a stored token the _noauth variant is requested, so pay becomes pay_noauth. The
	 * action key is skipped because it names the action rather than a parameter. Both outcomes
	 * finish this activity, onFail after the base handler's own handling.
	 */
	private void runNextAction(String requestedAction, ArrayList<Pair<String, String>> parameters) {
		String token = Prefs.getToken(getActivity());
		String action = requestedAction;
		if (token == null) {
			action += "_noauth"; // no token - use the non authenticated action
		}
		Pipeline pipeline = new Pipeline();
		for (Pair<String, String> nv : parameters) {
			if (!nv.first.equals("action")) {
				log.d("FLOW:KEY: " + nv.toString());
				pipeline.addOut(nv.first, nv.second);
			}
		}
		ActionAsyncTask.create(this, null, null, pipeline, new GenericResponseHandler(this){
			@Override
			public void onSuccess(JSONObject json) {
				InitActivity.this.finish();
			}
			@Override
			public void onFail(int status, JSONObject msg) {
				super.onFail(status, msg);
				InitActivity.this.finish();
			}
		}, action);
	}

	/**
	 * Runs before any other preference access in onCreate. The first launch records the server
	 * URL, and a different URL later clears all preferences, so the reads that follow in onCreate
	 * see the cleared state.
	 */
	private void checkServerChange() {
		// handle server change: check if server url was changed. clear all prefs if it is
		String server = prefs.get("current.server.url", null);
		if (server == null) {
			log.d("store server url");
			prefs.put("current.server.url", HttpUtils.getServerUrl(this));
		} else if (!server.equals(HttpUtils.getServerUrl(this))) {
			// server url has changed clear all preferences
			log.d("server url mismatch - clear all preferences");
			prefs.removeAll();
		} // else - same server url.
	}
	
	@Override
	protected boolean shouldRestart() {
		return false;
	}
	
	private void selectServer() {
		setContentView(R.layout.layout_select_server);
		
		final EditText serverEdit = (EditText) findViewById(R.id.server_edit);
		final EditText portEdit = (EditText) findViewById(R.id.port_edit);
		Button connectButton = (Button) findViewById(R.id.connect_button);
		final EditText initialFlow = (EditText) findViewById(R.id.initial_flow);
		
		String currentServerUrl = HttpUtils.getServerUrl(this);
		if (!TextUtils.isEmpty(currentServerUrl)) {
			Uri currentUri = Uri.parse(currentServerUrl);
			serverEdit.setText(currentUri.getHost());
			int currentPort = currentUri.getPort();
			if (currentPort != -1) {
				portEdit.setText(String.valueOf(currentPort));
			}
		}
		
		connectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String server = serverEdit.getText().toString();
				if (!TextUtils.isEmpty(server)) {
					String serverUrl;
					String port = portEdit.getText().toString();
					if (TextUtils.isEmpty(port)) {
						serverUrl = "http://" + server + "/app/ApiV2/";
					} else {
						serverUrl = "http://" + server + ":" + port + "/app/ApiV2/";
					}
					
					String initialFlowName = initialFlow.getText().toString();
					if (TextUtils.isEmpty(initialFlowName)) {
						prefs.remove("initial.flow");
					} else {
						prefs.put("initial.flow", initialFlowName);
					}
					
					prefs.setServerUrl(serverUrl);
					
					restart();
				}
			}
		});
	}
}
