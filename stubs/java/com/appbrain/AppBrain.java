package com.appbrain;

import android.content.Context;

/**
 * Stand-in for the AppBrain SDK: an ad service that can't be had here; starting it does nothing.
 */
public class AppBrain {

    public static void initApp(Context context) {
    }
}
