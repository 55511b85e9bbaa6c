package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookRequestError: the Graph service can't be had here; the
 * stand-in Graph requests never fail, so none is made.
 */
public class FacebookRequestError {
}
