package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.share.model.ShareContent;

/**
 * Stand-in for the Facebook SDK's ShareButton: the share service can't be had here; a button
 * that, when clicked, records its content in ShareDialog.SHARED.
 */
public class ShareButton extends Button {
    private ShareContent shareContent;

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShareContent(ShareContent shareContent) {
        this.shareContent = shareContent;
    }

    @Override
    public boolean performClick() {
        if (shareContent != null) {
            ShareDialog.SHARED.add(shareContent);
        }
        return super.performClick();
    }
}
