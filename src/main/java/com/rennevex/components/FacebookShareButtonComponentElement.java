/*
 * Configures the Facebook SDK ShareButton from component attributes. A non-empty "value" replaces
 * the button text, and "type" decides what is shared. Only "share_link" builds content; any other
 * type is logged and leaves the button without share content. Link content always takes the title
 * and description as given, while the content and image URLs are set only when their attributes
 * are non-empty.
 */
package com.rennevex.components;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.ViewUtils;

public class FacebookShareButtonComponentElement extends BaseComponentElement {
    private static final Logger log = Logger.getLogger(FacebookShareButtonComponentElement.class);

    public FacebookShareButtonComponentElement(BaseActivity context, ComponentModel componentModel, Pipeline pipeline) {
        super(context, componentModel, pipeline);
    }

    @Override
    public View getView(ViewGroup parent) {
        View v = inflateDefaultLayout();
        ShareButton button = ViewUtils.viewById(v, R.id.button);

        String text = getStringComponentAttribute("value");
        if (!TextUtils.isEmpty(text)) {
            button.setText(text);
        }

        ShareContent shareContent = null;

        // The type defaults to "share_link" when the attribute is missing.
        String type = getComponentAttribute("type", "share_link");

        switch (type) {
            case "share_link":
                shareContent = buildShareLinkContent();
                break;

            default:
                log.d("facebook share button with unknown content type: " + type);
        }

        if (shareContent != null) {
            button.setShareContent(shareContent);
        }

        return v;
    }

    private ShareLinkContent buildShareLinkContent() {
        String contentUrlAttrValue = getComponentAttribute("content_url");
        String contentTitle = getComponentAttribute("content_title");
        String imageUrlAttrValue = getComponentAttribute("image_url");
        String contentDescription = getComponentAttribute("content_description");

        // A missing "image_url" or "content_url" is read as an empty string.
        Uri imageUri = Uri.parse(imageUrlAttrValue != null ? imageUrlAttrValue : "");
        Uri contentUri = Uri.parse(contentUrlAttrValue != null ? contentUrlAttrValue : "");

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setContentTitle(contentTitle)
                .setContentDescription(contentDescription);

        // Uri.equals compares string forms and Uri.parse("") equals Uri.EMPTY, so an absent or
        // empty URL is never set on the builder.
        if (!contentUri.equals(Uri.EMPTY)) {
            builder.setContentUrl(contentUri);
        }

        if (!imageUri.equals(Uri.EMPTY)) {
            builder.setImageUrl(imageUri);
        }

        return builder.build();
    }

    @Override
    protected String[] getTranslateAttributes() {
        return new String[] {
                "value",
                "type",
                "content_url",
                "content_title",
                "image_url",
                "content_description"
        };
    }

}
