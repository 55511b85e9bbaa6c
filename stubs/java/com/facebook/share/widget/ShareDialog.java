package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's ShareDialog: the share service can't be had here; whatever is
 * shown (or shared through a ShareButton) is recorded in SHARED, oldest first.
 */
public class ShareDialog {
    public static final List<ShareContent> SHARED = new ArrayList<>();

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public static void show(Activity activity, ShareContent content) {
        SHARED.add(content);
    }
}
