package com.rennevex.serverprotocol;

import android.content.Context;
import android.os.AsyncTask;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.FlowModel;
import com.rennevex.util.Pipeline;

import org.json.JSONObject;

/**
 * Fetches a flow from the server; the interceptor gets the FlowModel, or null on failure, when the
 * activity also shows the server's message (or the generic error when there is none).
 */
public class FlowAsyncTask extends AsyncTask<Void, Void, FlowModel> {
	private final BaseActivity activity;
	private final String flowName;
	private final Pipeline pipeline;
	private final AsyncTaskInterceptor<FlowModel> interceptor;

	/**
	 * Kept from doInBackground for the error dialog. AsyncTask makes it visible to onPostExecute.
	 */
	private JSONObject response;

	private FlowAsyncTask(BaseActivity activity, String flowName, Pipeline pipeline, AsyncTaskInterceptor<FlowModel> interceptor) {
		this.activity = activity;
		this.flowName = flowName;
		this.pipeline = pipeline;
		this.interceptor = interceptor;
	}

	/**
	 * Only creates the task; the caller must execute it.
	 */
	public static FlowAsyncTask create(BaseActivity activity, String flowName, Pipeline pipeline, AsyncTaskInterceptor<FlowModel> interceptor) {
		return new FlowAsyncTask(activity, flowName, pipeline, interceptor);
	}

	/**
	 * Returns null when the response is not OK or has no "flow" object.
	 */
	public static FlowModel getFlow(Context context, String flowName, Pipeline pipeline) {
		// The server call runs on the calling thread.
		return toFlow(ServerAPI.getFlow(context, flowName, pipeline));
	}

	private static FlowModel toFlow(JSONObject jsonResponse) {
		if (ServerAPI.isResponseOK(jsonResponse)) {
			JSONObject jsonFlow = jsonResponse.optJSONObject("flow");
			if (jsonFlow != null) {
				return new FlowModel(jsonFlow);
			}
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		interceptor.onPreExecuteStart();
		interceptor.onPreExecuteEnd();
	}

	@Override
	protected FlowModel doInBackground(Void... params) {
		// Uses the application context, not the activity, for the background call.
		response = ServerAPI.getFlow(activity.getApplicationContext(), flowName, pipeline);
		return toFlow(response);
	}

	@Override
	protected void onPostExecute(FlowModel flow) {
		interceptor.onPostExecuteStart(flow);
		interceptor.onPostExecuteEnd(flow);
		// The dialog follows the interceptor hooks. With no response it gets a null message.
		if (flow == null) {
			activity.showErrorDialog(response != null ? response.optJSONObject("message") : null, true, null, null);
		}
	}
}
