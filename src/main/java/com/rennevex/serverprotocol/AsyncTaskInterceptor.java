package com.rennevex.serverprotocol;

/**
 * Hooks called at the start and end of an async task's onPreExecute and onPostExecute.
 */
public interface AsyncTaskInterceptor<T> {

	/**
	 * The tasks in this package ignore every returned boolean.
	 */
	boolean onPreExecuteStart();

	boolean onPreExecuteEnd();

	boolean onPostExecuteStart(T response);

	boolean onPostExecuteEnd(T response);
}
