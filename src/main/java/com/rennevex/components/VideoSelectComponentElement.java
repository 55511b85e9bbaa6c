/*
 * Shows a selectable list of videos and opens the one tapped: each item's tag holds a URL, and a
 * URL with a "v" query parameter is handed to the YouTube app through the vnd.youtube scheme,
 * while any other URL, or a failed YouTube launch, is opened with a plain view intent.
 */
package com.rennevex.components;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.util.Pipeline;

public class VideoSelectComponentElement extends ListSelectComponentElement implements ValidationComponentElementDecorator.Validable {

    public VideoSelectComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);
    }

    @Override
    public View getView(final ViewGroup container) {
        View view = super.getView(container);

        // Attached after super.getView has built the list.
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pull video from tag
                String url = (String) v.getTag();
                Uri videoUri = Uri.parse(url);
                // For example, a tag whose query contains v=abc123 becomes vnd.youtube:abc123.
                String videoId = videoUri.getQueryParameter("v");
                try {
                    if (!TextUtils.isEmpty(videoId)) {
                        // uri includes video id, so start youtube
                        Uri uri = Uri.parse("vnd.youtube:" + videoId);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.putExtra("VIDEO_ID", videoId);
                        context.startActivity(intent);
                        return;
                    }
                } catch (Exception ignored) {
                }
                // start activity for supplied uri
                context.startActivity(new Intent(Intent.ACTION_VIEW, videoUri));
            }
        });

        return view;
    }
}
