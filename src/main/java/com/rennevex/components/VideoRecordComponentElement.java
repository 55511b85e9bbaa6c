/*
 * Lets the user record a video with a camera app or pick one from the gallery, then checks it
 * against configured size and duration limits, uploads it and shows it in a VideoView. Both
 * buttons start an activity with REQ_CODE, and onActivityResult resolves the returned content URI
 * to a file path before checkAndUploadVideo runs the limit checks and, in an AsyncTask, the upload
 * or, with no_upload set, a fixed response. A response with a "url" stores it in the url field,
 * which isValid relies on, and writes a JSON object with that url and the video URI to the
 * binding-out key; getView reads that object back to show an earlier video. getView must run
 * before setVideoUri, since it assigns videoView and noVideoTextView.
 */
package com.rennevex.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.serverprotocol.ServerAPI;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRecordComponentElement extends BaseComponentElement implements ValidationComponentElementDecorator.Validable {
    private static final Logger log = Logger.getLogger(VideoRecordComponentElement.class);
    /**
     * One request code for both recording and gallery picking, so onActivityResult treats both
     * results alike.
     */
    private static final int REQ_CODE = 1003;
    /**
     * Set only from a successful upload response and cleared on failure; an empty value makes
     * isValid false unless empty is allowed.
     */
    private String url = "";
    private VideoView videoView;
    private TextView noVideoTextView;

    // configuration items
    private final String uploadMessage;
    /**
     * Bytes, compared with the file length; zero or less turns both the check and the capture
     * extra off.
     */
    private final int sizeLimit;
    /**
     * Seconds, compared with the metadata duration and passed to the camera app; zero or less
     * turns it off.
     */
    private final int durationLimit;
    private final boolean autoPlayVideo;
    private final boolean noUpload;
    private final boolean allowEmpty;
    private final String noVideoMessage;

    public VideoRecordComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);

        // Read once here and fixed for the element's life; the defaults switch every option and
        // limit off.
        noUpload = getBooleanComponentAttribute("no_upload", false);
        allowEmpty = getBooleanComponentAttribute("allow_empty", false);
        uploadMessage = getComponentAttribute("upload_message", "");
        sizeLimit = getIntComponentAttribute("size_limit", 0);
        durationLimit = getIntComponentAttribute("duration_limit", 0);
        autoPlayVideo = getBooleanComponentAttribute("auto_play", false);
        noVideoMessage = getComponentAttribute("no_video_message", "");
    }

    @Override
    public View getView(final ViewGroup container) {
        View superView = inflateDefaultLayout();
        ImageButton recordVideoButton = (ImageButton) ViewUtils.viewById(superView, R.id.recordVideo);
        ImageButton openGalleryButton = (ImageButton) ViewUtils.viewById(superView, R.id.openGalley);
        noVideoTextView = (TextView) ViewUtils.viewById(superView, R.id.noVideoText);
        videoView = (VideoView) ViewUtils.viewById(superView, R.id.video);

        // Both default to true, so a button is hidden only when its attribute is explicitly false.
        boolean cameraEnabled = getBooleanComponentAttribute("camera", true);
        boolean chooseOwnEnabled = getBooleanComponentAttribute("choose_own", true);
        // show no video text view
        noVideoTextView.setText(this.noVideoMessage);

        if (cameraEnabled) {

            recordVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordVideo();
                }
            });

            String cameraImageString = getStringComponentAttribute("camera_image");
            if (!TextUtils.isEmpty(cameraImageString)) {
                ViewUtils.populateImageView(context, cameraImageString, recordVideoButton);
            }
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            recordVideoButton.setVisibility(View.INVISIBLE);
        }

        if (chooseOwnEnabled) {
            openGalleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectVideoFromGallery();
                }
            });

            String galleryImageString = getStringComponentAttribute("gallery_image");

            if (!TextUtils.isEmpty(galleryImageString)) {
                ViewUtils.populateImageView(context, galleryImageString, openGalleryButton);
            }
        } else {
            openGalleryButton.setVisibility(View.INVISIBLE);
        }

        MediaController mediaController = new MediaController(context);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        final String videoGravityString = (String) getComponentAttribute("video_gravity");
        if (!TextUtils.isEmpty(videoGravityString)) {
            int gravity = ViewUtils.fromComponentGravityToViewGravity(videoGravityString);
            // Both views need FrameLayout layout parameters, since setFrameLayoutViewGravity casts
            // to them.
            setFrameLayoutViewGravity(gravity, videoView);
            setFrameLayoutViewGravity(gravity, noVideoTextView);
        }

        // Starts from Uri.EMPTY so the no-video message shows unless the pipeline holds a
        // "video_uri" saved earlier by updateBindingOut.
        Uri uri = Uri.EMPTY;
        String bindingOut = getBindingOut();
        if (!TextUtils.isEmpty(bindingOut)) {
            JSONObject videoData = (JSONObject) pipeline.getOut(bindingOut);
            if (videoData != null && videoData.has("video_uri")) {
                uri = Uri.parse(videoData.optString("video_uri"));
            }
        }
        setVideoUri(uri, false);

        return superView;
    }

    private static void setFrameLayoutViewGravity(final int gravity, final View view) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.gravity = gravity;
        view.setLayoutParams(params);
    }

    protected void setVideoUri(Uri uri, boolean autoPlay) {
        videoView.setVideoURI(uri);
        // Uri.EMPTY marks the no-video state: the player is hidden and the message text shown
        // instead.
        if (uri.equals(Uri.EMPTY)) {
            videoView.setVisibility(View.GONE);
            noVideoTextView.setVisibility(View.VISIBLE);
        } else {
            videoView.setVisibility(View.VISIBLE);
            noVideoTextView.setVisibility(View.GONE);

            if (autoPlay) {
                videoView.start();
            } else {
                // Seeking to 1 ms loads a frame without starting playback.
                videoView.seekTo(1);
            }
        }
    }

    @Override
    public boolean isValid() {
        // For example, with allow_empty false the component is valid only after an upload returned
        // a url; with allow_empty true it is always valid.
        return allowEmpty || !TextUtils.isEmpty(url);
    }

    @Override
    protected String[] getTranslateAttributes() {
        return new String[]{"camera_image", "gallery_image", "camera", "choose_own", "upload_message", "duration_limit", "size_limit", "auto_play", "allow_empty", "no_video_message"};
    }

    private void selectVideoFromGallery() {
        // choose an existing video from the gallery
        Intent videoPickerIntent = new Intent(Intent.ACTION_PICK);
        // Any video type is offered in the picker.
        videoPickerIntent.setType("video/*");
        startActivityForResult(videoPickerIntent, REQ_CODE);
    }

    protected void recordVideo() {
        // check for camera hw, display message and exit
        if (!checkCameraHardware()) {
            alertMessageShow("Camera Required", "Camera is required to record a video");
            return;
        }

        // The intent carries the camera choice and only those limits that are above zero.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // request the front-facing camera
        takeVideoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        // Set Video Size Limit
        if (sizeLimit > 0) {
            // camera apps read the size limit as a long
            takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) sizeLimit);
        }
        // Set Video Duration Limit
        if (durationLimit > 0) {
            // EXTRA_DURATION_LIMIT is read in seconds and put as an int.
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
        }
        // resolveActivity returns null when no installed app handles video capture, so the user
        // gets a dialog instead of a failed launch.
        if (takeVideoIntent.resolveActivity(this.context.getPackageManager()) != null) {
            startActivityForResult(takeVideoIntent, REQ_CODE);
        } else {
            alertMessageShow("Cannot Record Video", "No option available for video capture");
        }
    }

    private void alertMessageShow(String title, String msg) {
        // Single OK button that only dismisses; used for every limit and hardware message.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A result without data or with an empty URI is only logged, so an earlier video
                // and url stay as they were.
                Uri videoUri = data != null ? data.getData() : null;

                if (videoUri == null || Uri.EMPTY.equals(videoUri)) {
                    log.w("Empty video URI, skip checks and upload");
                } else {
                    checkAndUploadVideo(videoUri);
                }
            } else {
                // error/cancel - seek video to the start
                if (!TextUtils.isEmpty(url)) {
                    // Only when a video was uploaded before, so the shown video returns to its
                    // first frame.
                    videoView.seekTo(1);
                }
            }
        }
    }

    private void checkAndUploadVideo(final Uri videoUri) {
        final String filename = resolveContentFilename(videoUri);
        // The checks run in order and stop at the first failure: no path means no upload, and a
        // size alert skips the duration check, so at most one alert shows. For example, with
        // size_limit 10000000 a 12 MB file stops at checkSizeLimit.
        if (!TextUtils.isEmpty(filename) && !checkSizeLimit(filename) && !checkDurationLimit(filename)) {
            // The background work gets the application context rather than the activity.
            final Context applicationContext = context.getApplicationContext();
            final AsyncTask<Void, Void, JSONObject> asyncTask =
                    new AsyncTask<Void, Void, JSONObject>() {

                        @Override
                        protected void onPreExecute() {
                            // show progress dialog
                            context.setLoadingVisibility(true, uploadMessage);
                        }

                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject response = null;
                            try {
                                // With no_upload set, a fixed JSON response takes the upload's
                                // place, so the success path runs without a network call.
                                if (noUpload) {
                                    // do not upload, return dummy URL
                                    response = new JSONObject("{ status:1, url: 'http://techslides.com/demos/sample-videos/small.mp4' }");
                                } else {
                                    // actual upload
                                    response = ServerAPI.uploadVideoFile(applicationContext, filename);
                                }
                                if (response != null) {
                                    log.d("video post response: " + response);
                                } else {
                                    log.w("video post response - no response!");
                                }
                            } catch (Exception e) {
                                // Any failure, including the upload throwing, leaves a null
                                // response and leads to the failure branch in onPostExecute.
                                log.e("Failed to upload video to server", e);
                                response = null;
                            }

                            return response;
                        }

                        @Override
                        protected void onPostExecute(JSONObject response) {
                            // dismiss progress dialog
                            context.setLoadingVisibility(false);
                            // Only the presence of "url" decides success; a response without it is
                            // handled as a failure.
                            if (response != null && response.has("url")) {
                                url = response.optString("url");
                                log.d("Video uploaded " + url);
                                // Must follow the url assignment, because updateBindingOut reads
                                // the url field.
                                updateBindingOut(videoUri);
                                log.d("View video " + String.valueOf(videoUri));
                                setVideoUri(videoUri, autoPlayVideo);
                            } else {
                                // On failure the url, the pipeline entry and the shown video are
                                // all cleared, so isValid turns false unless empty is allowed.
                                url = "";
                                updateBindingOut(null);
                                setVideoUri(Uri.EMPTY, false);

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                alertDialog.setTitle("Upload Failed")
                                        .setMessage("Oops, something unexpected happened. Please retry. If the error persists, please try again later.")
                                        .setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setPositiveButton("Retry",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Retry runs the whole sequence again, path
                                                        // resolution and limit checks included.
                                                        checkAndUploadVideo(videoUri);
                                                    }
                                                })
                                        .setNegativeButton("Cancel",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                            }
                        }
                    };
            Utils.execute(asyncTask);
        }
    }

    /**
     * Retrieves video's duration in seconds or -1 if not available.
     *
     * @param filename The absolute path of the video file
     * @return The video's duration in seconds or -1 if not available.
     */
    private long getVideoFileDurationSec(final String filename) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long timeInSecs = -1;
        try {
            retriever.setDataSource(filename);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata value is in milliseconds, e.g. "65400" gives 65 seconds; an unreadable
            // file or a null or unparsable value leaves -1.
            timeInSecs = Long.parseLong(time) / 1000;
        } catch (RuntimeException e) {
            // we do not care
        } finally {
            try {
                // In finally so the retriever is released even when reading the metadata failed.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        return timeInSecs;
    }

    /**
     * Check video duration against {@link #durationLimit}.
     */
    private boolean checkDurationLimit(final String filename) {
        boolean exceeds = false;
        if (durationLimit > 0) {
            long timeInSecs = getVideoFileDurationSec(filename);
            // The first test drops the -1 for an unknown duration. Durations are whole seconds
            // rounded down, so with duration_limit 30 a clip of 30999 ms counts as 30 and passes,
            // while 31000 ms gives 31 and is rejected.
            if (timeInSecs > 0 && timeInSecs > durationLimit) {
                String message = String.format("The video is %d seconds long, which is above the limit of %d seconds.\nPlease record a shorter video.",
                        timeInSecs, durationLimit);
                alertMessageShow("Video is too long", message);
                exceeds = true;
            }
        }
        return exceeds;
    }

    /**
     * Check video file size against {@link #sizeLimit}.
     */
    private boolean checkSizeLimit(final String filename) {
        boolean exceeds = false;
        if (sizeLimit > 0) {
            File file = new File(filename);
            // A path that does not name an existing regular file skips the check. For example,
            // with size_limit 5000000 a file of 6000000 bytes is rejected, and the message shows
            // both sizes formatted for display.
            if (file.exists() && file.isFile() && file.length() > sizeLimit) {
                String fileSize = Formatter.formatFileSize(context, file.length());
                String sizeLimitForDisplay = Formatter.formatFileSize(context, sizeLimit);
                // The duration only adds detail to the message; when it is unknown the shorter
                // text is used.
                long timeInSecs = getVideoFileDurationSec(filename);
                String message;
                if (timeInSecs > 0) {
                    message = String.format("The video file size is %s (%d seconds long), which is above the limit of %s.\nPlease use a shorter video.",
                            fileSize, timeInSecs, sizeLimitForDisplay);
                } else {
                    message = String.format("The video file size is %s, which is above the limit of %s.\nPlease use a shorter video.",
                            fileSize, sizeLimitForDisplay);
                }
                alertMessageShow("Video is too big", message);
                exceeds = true;
            }
        }
        return exceeds;
    }

    private String resolveContentFilename(Uri videoUri) {
        // try to resolve video path
        String filePath;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // A null projection asks for all columns.
            cursor = contentResolver.query(videoUri, null, null, null, null);
            if (cursor == null) {
                // Without a cursor from the resolver the URI's own path is used, as for a file
                // URI.
                filePath = videoUri.getPath();
            } else {
                // The DATA column holds the absolute file path needed by File and
                // MediaMetadataRetriever; without it or a row there is no path, and the upload stops.
                int idx = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                filePath = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }



    /**
     * Always records the current url, even an empty one after a failure; the video URI is added
     * only when given.
     */
    private void updateBindingOut(Uri videoUri) {
        String bindingOut = getBindingOut();
        if (!TextUtils.isEmpty(bindingOut)) {
            JSONObject videoData = new JSONObject();
            try {
                videoData.put("url", url);
                if (videoUri != null) {
                    // The Uri is stored as an object; optString in getView turns it back into its
                    // string form for Uri.parse.
                    videoData.put("video_uri", videoUri);
                }
            } catch (JSONException ignored) {
            }
            // Replaces whatever this component published under the key before.
            pipeline.addOut(bindingOut, videoData);
        }
    }


    /**
     * Check if this device is supporting camera device on hardware
     */
    private boolean checkCameraHardware() {
        // Reports whether the device declares a camera; recordVideo checks it before building the
        // intent.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
