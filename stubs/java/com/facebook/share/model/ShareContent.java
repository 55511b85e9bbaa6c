package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's ShareContent: the share service can't be had here; the base
 * type of what can be shared.
 */
public abstract class ShareContent {
}
