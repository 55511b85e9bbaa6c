package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookException: the sign-in service can't be had here; the
 * stand-in login never fails, so nothing raises it.
 */
public class FacebookException extends RuntimeException {
}
