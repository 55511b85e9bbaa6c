package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit: the crash reporting service can't be had here; only the type that
 * Fabric.with takes.
 */
public abstract class Kit {
}
