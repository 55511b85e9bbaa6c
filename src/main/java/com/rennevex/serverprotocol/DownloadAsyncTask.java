/*
 * Asynchronous task that saves a URL to a file through HttpUtils and brackets the work with
 * interceptor hooks; create only builds the task, so the caller must execute it.
 */
package com.rennevex.serverprotocol;

import android.os.AsyncTask;

import java.io.File;

/**
 * Downloads a URL into a file; the interceptor gets true when the file was written.
 */
public class DownloadAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private final String url;
	private final File targetFile;
	private final AsyncTaskInterceptor<Boolean> interceptor;

	private DownloadAsyncTask(String url, File targetFile, AsyncTaskInterceptor<Boolean> interceptor) {
		this.url = url;
		this.targetFile = targetFile;
		this.interceptor = interceptor;
	}

	public static DownloadAsyncTask create(String url, File targetFile, AsyncTaskInterceptor<Boolean> interceptor) {
		return new DownloadAsyncTask(url, targetFile, interceptor);
	}

	@Override
	protected void onPreExecute() {
		// The start and end hooks run back to back, and their boolean returns are not used.
		interceptor.onPreExecuteStart();
		interceptor.onPreExecuteEnd();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return HttpUtils.getExternalAsFile(url, targetFile);
	}

	@Override
	protected void onPostExecute(Boolean fileDownloaded) {
		interceptor.onPostExecuteStart(fileDownloaded);
		interceptor.onPostExecuteEnd(fileDownloaded);
	}
}
