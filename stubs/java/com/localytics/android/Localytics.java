package com.localytics.android;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Localytics SDK: a push/analytics service that can't be had here; nothing is
 * sent, and the install id is a random id kept in memory for the life of the process.
 */
public class Localytics {
    private static final String installId = UUID.randomUUID().toString();

    public static void setLoggingEnabled(boolean enabled) {
    }

    public static void registerPush(String senderId) {
    }

    public static void setCustomerId(String customerId) {
    }

    public static void setCustomDimension(int dimension, String value) {
    }

    public static void tagScreen(String screen) {
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
    }

    public static String getInstallId() {
        return installId;
    }
}
