/*
 * Asynchronous task that runs a list of named server actions for a flow element and hands the
 * outcome to a GenericResponseHandler on the UI thread. The create overloads default asyncAction
 * to false, turn a list into an array and start the task on the parallel pool through
 * Utils.execute. The loading overlay is shown in onPreExecute and hidden in onPostExecute under
 * the same flag, so each show is paired with a hide.
 */
package com.rennevex.serverprotocol;

import android.os.AsyncTask;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.FlowModel;
import com.rennevex.util.C;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;

import java.util.List;

import org.json.JSONObject;

/**
 * Runs server actions off the UI thread. A successful response is merged into the pipeline, a flow
 * it carries is started, then the handler gets onSuccess; a failure or no answer goes to onFail.
 * With no actions the handler gets onSuccess(null) without a server call.
 */
public class ActionAsyncTask extends AsyncTask<Void, Void, JSONObject> {
	private final BaseActivity activity;
	private final String flowId;
	private final String elementName;
	private final Pipeline pipeline;
	private final GenericResponseHandler handler;
	private final boolean asyncAction;
	private final String[] actions;

	private ActionAsyncTask(BaseActivity activity, String flowId, String elementName, Pipeline pipeline,
			GenericResponseHandler handler, boolean asyncAction, String[] actions) {
		this.activity = activity;
		this.flowId = flowId;
		this.elementName = elementName;
		this.pipeline = pipeline;
		this.handler = handler;
		this.asyncAction = asyncAction;
		this.actions = actions;
	}

	public static void create(BaseActivity activity, String flowId, String elementName, Pipeline pipeline,
			GenericResponseHandler handler, List<String> actions) {
		create(activity, flowId, elementName, pipeline, handler, actions, false);
	}

	public static void create(BaseActivity activity, String flowId, String elementName, Pipeline pipeline,
			GenericResponseHandler handler, List<String> actions, boolean asyncAction) {
		// toArray(new String[0]) keeps list order, so actions reach the server in the order given.
		create(activity, flowId, elementName, pipeline, handler, asyncAction, actions.toArray(new String[0]));
	}

	public static void create(BaseActivity activity, String flowId, String elementName, Pipeline pipeline,
			GenericResponseHandler handler, String... actions) {
		create(activity, flowId, elementName, pipeline, handler, false, actions);
	}

	/**
	 * asyncAction true runs without the blocking loading overlay.
	 */
	public static void create(BaseActivity activity, String flowId, String elementName, Pipeline pipeline,
			GenericResponseHandler handler, boolean asyncAction, String... actions) {
		Utils.execute(new ActionAsyncTask(activity, flowId, elementName, pipeline, handler, asyncAction, actions));
	}

	@Override
	protected void onPreExecute() {
		if (!asyncAction) {
			activity.setLoadingVisibility(true);
		}
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		// No actions means no request; onPostExecute checks the same length first, so this null is
		// not read as a failed call.
		if (actions.length == 0) {
			return null;
		}
		return ServerAPI.callActions(activity, flowId, elementName, pipeline, actions);
	}

	@Override
	protected void onPostExecute(JSONObject response) {
		if (!asyncAction) {
			activity.setLoadingVisibility(false);
		}

		if (actions.length == 0) {
			handler.onSuccess(null);
		} else if (ServerAPI.isResponseOK(response)) {
			// The response enters the pipeline before a new flow starts and before onSuccess, so
			// both see its data.
			pipeline.add(response);
			JSONObject flow = response.optJSONObject("flow");
			if (flow != null) {
				Utils.startFlowActivity(activity, new FlowModel(flow), C.REQ_CODE_NEW_FLOW);
			}
			handler.onSuccess(response);
		} else if (response == null) {
			// No response at all is reported as status -1 with no message, which the default
			// onFail turns into the generic error.
			handler.onFail(-1, null);
		} else {
			// A missing error_code gives 0 through optInt.
			handler.onFail(response.optInt("error_code"), response.optJSONObject("message"));
		}
	}
}
