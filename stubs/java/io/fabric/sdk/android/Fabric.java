package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric: the crash reporting service can't be had here; starting it with its kits
 * does nothing.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
