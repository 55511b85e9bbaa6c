/*
 * Handles a referral broadcast by passing it first to the Localytics and AppBrain receivers and
 * then storing its "referrer" extra in Prefs. A missing or empty referrer removes any earlier
 * stored id, so the stored value always matches the latest broadcast.
 */
package com.rennevex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.appbrain.ReferrerReceiver;

public class ReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	  com.localytics.android.ReferralReceiver localyticsReceiver = new   com.localytics.android.ReferralReceiver();
    	  localyticsReceiver.onReceive(context, intent);

    	ReferrerReceiver appbrainReceiver = new  ReferrerReceiver();
    	appbrainReceiver.onReceive(context, intent);
    	
    	Prefs prefs = new Prefs(context);
        String referralId = intent.getStringExtra("referrer");
        if (TextUtils.isEmpty(referralId))
            prefs.remove(Prefs.KEY_REFERRER_ID);
        else
            prefs.put(Prefs.KEY_REFERRER_ID, referralId);
    }

}
