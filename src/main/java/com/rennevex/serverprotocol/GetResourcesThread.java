package com.rennevex.serverprotocol;

import android.content.Context;

import com.rennevex.model.ResourcesModel;
import com.rennevex.util.Globals;

import org.json.JSONObject;

/**
 * Reloads the resources model into Globals; a failed call keeps the current model.
 */
public class GetResourcesThread extends Thread {
	private final Context context;

	/**
	 * Held for the whole run of the thread, so the application context is expected.
	 */
	public GetResourcesThread(Context applicationContext) {
		this.context = applicationContext;
	}

	@Override
	public void run() {
		JSONObject response = ServerAPI.getResourcesWithResponse(context);
		if (ServerAPI.isResponseOK(response)) {
			// The model is replaced only on an OK response, from this worker thread.
			Globals.getInstance().setResourcesModel(new ResourcesModel(response));
		}
	}
}
