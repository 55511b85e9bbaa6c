package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics: the crash reporting service can't be had here; keys, logs and
 * exceptions are dropped and never throw, while crash() still crashes the app on purpose.
 */
public class Crashlytics extends Kit {
    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        return instance;
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }

    public static void setString(String key, String value) {
    }

    public static void log(String msg) {
    }

    public static void log(int priority, String tag, String msg) {
    }

    public static void logException(Throwable throwable) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static class Builder {

        /**
         * The core is ignored here, while the SDK builds Crashlytics with it.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return instance;
        }
    }
}
