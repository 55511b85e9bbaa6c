package com.rennevex.serverprotocol;

/**
 * HTTP status code and body of a server POST; code stays 0 and the body null when the request threw.
 */
public class HttpCodeJsonResponse {
	public int code;
	public String jsonResponse;

	public boolean isSuccessful() {
		// Only 2xx succeeds, so the 0 left by a request that threw counts as failure.
		return code >= 200 && code < 300;
	}
}
