package com.facebook;

/**
 * Stand-in for the Facebook SDK's GraphResponse: the Graph service can't be had here; a
 * stand-in answer carries no error.
 */
public class GraphResponse {

    public FacebookRequestError getError() {
        return null;
    }
}
