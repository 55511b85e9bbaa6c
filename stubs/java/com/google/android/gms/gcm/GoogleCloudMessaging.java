package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Cloud Messaging (play-services-gcm, not served on Maven Central): only the
 * classification of a received message, which reads the intent as GCM does.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

    /**
     * The context is unused here, unlike the real GCM, which keeps it for registering and sending.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    /**
     * Null for an intent that is not a received GCM message; otherwise its "message_type" extra,
     * which GCM leaves out for a plain message.
     */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
