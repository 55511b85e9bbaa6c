package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger: the app events service can't be had here;
 * activation is not reported.
 */
public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
