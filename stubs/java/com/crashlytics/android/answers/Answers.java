package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers: the analytics service can't be had here; events are dropped.
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
    }
}
