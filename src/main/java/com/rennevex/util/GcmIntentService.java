package com.rennevex.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Only regular GCM messages carrying a "wb" extra become notifications. Send-error and deleted
 * notices are dropped.
 */
public class GcmIntentService extends IntentService {

    private static final String NOTIFICATION_TAG = "wb";

    private static final String INTENT_EXTRA_NOTIFICATION_ID = "extra_notification_id";

    private static final Logger log = Logger.getLogger(GcmIntentService.class);

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty() && messageType != null) {   // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            switch (messageType) {
                case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
                    // Do nothing
                    break;
                case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
                    // Do nothing
                    break;
                case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
                    // If it's a regular GCM message send a notification.
                    sendNotification(extras);
                    log.i("Received: " + extras.toString());
                    break;
            }
        }
    }

    private void sendNotification(Bundle extras) {
        // Only the marker's presence is checked; its value is not used.
        String wbString = extras.getString("wb");
        if (wbString == null) {
            log.w("Ignoring message that aren't from Rennevex");
            return;
        }

        // Strip the marker before building the notification
        extras.remove("wb");

        ViewUtils.notify(this, NOTIFICATION_TAG, INTENT_EXTRA_NOTIFICATION_ID, extras);
    }

    /**
     * Cancels a notification posted by notify(), using the same tag and the id stored as a string
     * extra. A null bundle or missing id does nothing, and a non-numeric id is logged.
     */
    public static void dismissNotification(Context ctx, Bundle extra) {
        if (extra != null) {
            String id = extra.getString(INTENT_EXTRA_NOTIFICATION_ID);
            if (id != null) {
                try {
                    int notificationId = Integer.parseInt(id);
                    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(NOTIFICATION_TAG, notificationId);
                } catch (NumberFormatException e) {
                    log.e("Failed to parse and cancel notification id", e);
                }
            }
        }
    }
}
