package com.rennevex.serverprotocol;

import com.rennevex.activities.BaseActivity;

import org.json.JSONObject;

/**
 * Callback of an ActionAsyncTask. By default a failure shows the server's message (or the generic
 * error when there is none) through the activity.
 */
public abstract class GenericResponseHandler {
	private final BaseActivity activity;

	public GenericResponseHandler(BaseActivity activity) {
		this.activity = activity;
	}

	public abstract void onSuccess(JSONObject response);

	/**
	 * status is not used here. An override that does not call super shows no dialog.
	 */
	public void onFail(int status, JSONObject msg) {
		activity.showErrorDialog(msg, true, null, null);
	}
}
