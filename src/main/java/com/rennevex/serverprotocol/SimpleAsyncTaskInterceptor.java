/*
 * A no-op AsyncTaskInterceptor whose four hooks all return false, so subclasses override only the
 * hooks they need.
 */
package com.rennevex.serverprotocol;

public class SimpleAsyncTaskInterceptor<T> implements AsyncTaskInterceptor<T> {

	@Override
	public boolean onPreExecuteStart() {
		return false;
	}

	@Override
	public boolean onPreExecuteEnd() {
		return false;
	}

	@Override
	public boolean onPostExecuteStart(T response) {
		return false;
	}

	@Override
	public boolean onPostExecuteEnd(T response) {
		return false;
	}

}
