package com.crashlytics.android.answers;

/**
 * Stand-in for an Answers custom event: the analytics service can't be had here; the event is
 * built but never sent.
 */
public class CustomEvent {

    public CustomEvent(String eventName) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
