/*
 * Loads images into Android views, either from a network URL through one lazily built Picasso
 * instance backed by OkHttp, or from a "mobile:" URL that names a resource packaged with the app
 * and is resolved at once. Most loaders first return early on an empty URL, then check for the
 * prefix, and only otherwise start an asynchronous Picasso request. The button, text, background
 * and bitmap loaders load into a detached ImageView and copy its drawable out in the success
 * callback. The static Picasso field is created by the first getPicasso call and reused by every
 * later request. State-aware loaders combine several images into one StateListDrawable, either for
 * a CompoundButton or, through ImageStatesLoader, for an ImageView once every state has reported.
 * toThumb only rewrites URLs and loads nothing.
 */
package com.rennevex.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.rennevex.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ImageFetcher {
    private final static Logger log = Logger.getLogger(ImageFetcher.class);
    
    /**
     * Marks a URL that names a packaged resource rather than a network address; getMobileDrawable
     * parses the text that follows it.
     */
    public final static String MOBILE_PREFIX = "mobile:";

    /**
     * Receives the outcome of getBitmap: the requested URL, whether the load worked, and the
     * bitmap, which is null on failure.
     */
    public interface FutureBitmap {
        void onBitmapLoaded(String url, boolean wasSuccessful, Bitmap loadedBitmap);
    }

    
    /**
     * Fills one shared StateListDrawable as each of the two images arrives, so for a moment the
     * button may show only one state. An empty URL leaves that state without an image.
     */
    public static void getAsyncButton(
            final Context context,
            String buttonUrl,
            String buttonCheckedUrl,
            final CompoundButton button) {
        
        final StateListDrawable listDrawable = new StateListDrawable();
        
        // A negated attribute means the state must be absent, so the first set matches unchecked
        // and the second checked; because the two sets can never both match, the order in which
        // the loads finish does not change which image shows.
        getAsyncButtonHelper(context, new int[]{-android.R.attr.state_checked}, buttonUrl, button, listDrawable);
        getAsyncButtonHelper(context, new int[]{android.R.attr.state_checked}, buttonCheckedUrl, button, listDrawable);
    }
    
    private static void getAsyncButtonHelper(final Context context, final int[] stateSet, final String url, final CompoundButton button, final StateListDrawable listDrawable) {
        if (!TextUtils.isEmpty(url)) {
            if (isMobileDrawable(url)) {
                Drawable mobileDrawable = getMobileDrawable(context, url);
                if (mobileDrawable != null) {
                    setToggleDrawable(mobileDrawable, listDrawable, stateSet, button);
                }
                
            } else {
                final Picasso picasso = getPicasso(context);
                // The image is loaded into a detached ImageView that is never displayed; onSuccess
                // reads the finished drawable back out of it.
                final ImageView imageView = new ImageView(context);
                
                picasso.load(url).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Drawable drawable = imageView.getDrawable();
                        setToggleDrawable(drawable, listDrawable, stateSet, button);
                    }
    
                    @Override
                    public void onError() {
                        // A failed load adds nothing to the state list, so that state shows
                        // whatever the button falls back to.
                        log.e("failed to load image - " + url);
                    }
                });
            }
        }
    }

    /**
     * Re-sets the button drawable after every addition so the button picks up each state as it
     * arrives. The minimum size follows the drawable added last, so with two images of different
     * sizes the later load decides.
     */
    private static void setToggleDrawable(Drawable drawable, final StateListDrawable listDrawable, final int[] stateSet, final CompoundButton button) {
        listDrawable.addState(stateSet, drawable);
        button.setButtonDrawable(listDrawable);
        button.setMinHeight(drawable.getIntrinsicHeight());
        button.setMinWidth(drawable.getIntrinsicWidth());
    }


    public static void getAsyncTextViewDrawable(Context context, final String url, final TextView textView,
            final DrawablePosition drawablePosition) {

        if (!TextUtils.isEmpty(url)) {
            log.d("async TextViewDrawable: " + url);

            if (isMobileDrawable(url)) {
                Drawable mobileDrawable = getMobileDrawable(context, url);
                if (mobileDrawable != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(mobileDrawable, null, null, null);
                }

            } else {
                Picasso picasso = getPicasso(context);
                final ImageView imageView = new ImageView(context);
                picasso.load(url).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        log.d("async TextViewDrawable onImageFetched");
                        Drawable d = imageView.getDrawable();
                        // Intrinsic bounds keep the drawable at its natural size, and the other
                        // three slots are passed null, so any earlier compound drawable on the
                        // TextView is cleared.
                        switch (drawablePosition) {
                        case LEFT:
                            textView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                            break;
                        case RIGHT:
                            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                            break;
                        case TOP:
                            textView.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
                            break;
                        case BOTTOM:
                            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, d);
                            break;
                        }
                    }

                    // A failed load leaves the TextView's current drawables as they were.
                    @Override
                    public void onError() {
                    }
                });
            }
        }
    }

    /**
     * Returns the same instance on every call after the first, so the context passed later has no
     * effect. The OkHttp client allows 15 seconds to connect and 20 seconds per read or write
     * before the request fails into onError; debug indicators are turned off.
     */
    public static Picasso getPicasso(Context context) {
        if (picasso == null) {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(15, TimeUnit.SECONDS);
            client.setReadTimeout(20, TimeUnit.SECONDS);
            client.setWriteTimeout(20, TimeUnit.SECONDS);
            picasso = new Picasso.Builder(context).downloader(new OkHttpDownloader(client)).indicatorsEnabled(false).build();
        }
        return picasso;
    }
    
    /**
     * The single Picasso instance shared by every loader; null until getPicasso first runs.
     */
    private static Picasso picasso;

    /**
     * Keeps Picasso's default fade-in and reports no outcome; a resource that cannot be found
     * leaves the view unchanged.
     */
    public static void getAsyncImageViewDrawable(Context context, String url, ImageView imageView) {
        if (!TextUtils.isEmpty(url)) {
            if (isMobileDrawable(url)) {
                Drawable mobileDrawable = getMobileDrawable(context, url);
                if (mobileDrawable != null) {
                    imageView.setImageDrawable(mobileDrawable);
                }
            } else {
                final Picasso picasso = getPicasso(context);
                picasso.load(url).into(imageView);
            }
        }
    }


    /**
     * Called once per request with whether the image reached the ImageView. For mobile: URLs it is
     * called before the loader returns; for network URLs it is called later from Picasso's
     * callback on the main thread.
     */
    public interface FutureImage {
        void onImageLoaded(String url, boolean wasSuccessful);
    }

    
    /**
     * Delegates to the five-argument form with no listener and no transformation.
     */
    public static void getAsyncImageView(Context context, String url, ImageView imageView) {
        getAsyncImageView(context, url, imageView, null, null);
    }

    public static void getAsyncImageView(Context context, String url, ImageView imageView, Transformation transform) {
        getAsyncImageView(context, url, imageView, null, transform);
    }
    
    /**
     * Works like the five-argument form without a transformation, but turns off Picasso's fade-in
     * through noFade.
     */
    public static void getAsyncImageView(Context context, final String url, final ImageView imageView,
            final FutureImage future) {

        if (!TextUtils.isEmpty(url)) {
            log.d("async: " + url);

            if (isMobileDrawable(url)) {
                Drawable mobileDrawable = getMobileDrawable(context, url);
                boolean wasSuccessful = mobileDrawable != null;
                if (wasSuccessful) {
                    imageView.setImageDrawable(mobileDrawable);
                }
                if (future != null) {
                    future.onImageLoaded(url, wasSuccessful);
                }
            } else {
                Picasso picasso = getPicasso(context);
                RequestCreator creator = picasso.load(url).noFade();
                if (future == null) {
                    creator.into(imageView);
                } else {
                    creator.into(imageView, new Callback() {
    
                        @Override
                        public void onSuccess() {
                            future.onImageLoaded(url, true);
                        }
    
                        @Override
                        public void onError() {
                            future.onImageLoaded(url, false);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * An empty URL returns without touching the view or calling future. A null transformation
     * loads the image unchanged, and a null future uses the plain into, so no Callback is created.
     */
    public static void getAsyncImageView(Context context, final String url, final ImageView imageView,
            final FutureImage future, final Transformation transformation) {

        if (!TextUtils.isEmpty(url)) {
            log.d("async: " + url);

            if (isMobileDrawable(url)) {
                Drawable mobileDrawable = getMobileDrawable(context, url);
                boolean wasSuccessful = mobileDrawable != null;
                if (wasSuccessful) {
                    imageView.setImageDrawable(mobileDrawable);
                }
                if (future != null) {
                    future.onImageLoaded(url, wasSuccessful);
                }
            } else {
                final Picasso picasso = getPicasso(context);
                final RequestCreator creator;
                if (transformation != null) {
                    creator = picasso.load(url).transform(transformation);
                } else {
                    creator = picasso.load(url);
                }
                
                if (future == null) {
                    creator.into(imageView);
                } else {
                    creator.into(imageView, new Callback() {
    
                        @Override
                        public void onSuccess() {
                            future.onImageLoaded(url, true);
                        }
    
                        @Override
                        public void onError() {
                            future.onImageLoaded(url, false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Splits mobile:<type>.<name> at the first dot after the prefix and looks the name up in this
     * app's package. For "mobile:raw.intro" the dot is found at 10, just past the 7-character
     * prefix, giving type "raw" and name "intro". "mobile:logo" has no dot and defaults to type
     * "drawable", name "logo". A trailing dot leaves an empty name. getIdentifier returns 0 when
     * nothing matches, which gives null and an error log.
     */
    private static Drawable getMobileDrawable(Context context, String url) {
        Drawable toReturn = null;
        final int prefixLength = MOBILE_PREFIX.length();
        String type;
        String path;
        // The search starts after the prefix, so the colon and prefix letters never count as the
        // separator.
        int index = url.indexOf(".", prefixLength);
        if (index == -1) {
            type = "drawable";
            path = url.substring(prefixLength);
        } else {
            type = url.substring(prefixLength, index);
            path = index + 1 < url.length() ? url.substring(index + 1) : "";
        }
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(path, type, context.getPackageName());

        if (resourceId == 0) {
            log.e("mobile drawable identifier not found: " + url);
        } else {
            toReturn = resources.getDrawable(resourceId);
        }
        return toReturn;
    }

    /**
     * A null URL counts as a network URL here; callers have already rejected empty ones.
     */
    private static boolean isMobileDrawable(String url) {
        return url != null && url.startsWith(MOBILE_PREFIX);
    }


    public static String toThumb(String inputUrl, int width, int height) {
        return TextUtils.isEmpty(inputUrl) ? null
                : inputUrl.replaceFirst("media/", "thumbs/") + "__o=thumb__w=" + width + "__h=" + height;
    }
    
    /**
     * Always returns a new list, empty for a null input; entries keep their order, and null or
     * empty ones map to null.
     */
    public static List<String> toThumb(List<String> inputUrls, int width, int height) {
        ArrayList<String> returnUrls = new ArrayList<String>();
        if (inputUrls != null) {
            returnUrls.ensureCapacity(inputUrls.size());
            for (String url : inputUrls) {
                returnUrls.add(toThumb(url, width, height));
            }
        }
        return returnUrls;
    }

    /**
     * No mobile: check is made here, so every non-empty URL goes to Picasso. On success the
     * drawable that Picasso set is cast to BitmapDrawable to reach its bitmap. An empty URL means
     * future is never called.
     */
    public static void getBitmap(Context context, final String url, final FutureBitmap future) {
        if (!TextUtils.isEmpty(url)) {
            Picasso picasso = getPicasso(context);
            final ImageView imageView = new ImageView(context);
            picasso.load(url).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    future.onBitmapLoaded(url, true, bitmap);
                }

                @Override
                public void onError() {
                    future.onBitmapLoaded(url, false, null);
                }
            });
        }
    }

    /**
     * Applies the image as the view's background through DeprecateUtils. A failed network load, or
     * a resource that cannot be found, leaves the old background in place.
     */
    public static void getAsyncBackground(final Context context, String backgroundUrl, final View backgroundView) {
        
        if (!TextUtils.isEmpty(backgroundUrl)) {
            if (isMobileDrawable(backgroundUrl)) {
                Drawable mobileDrawable = getMobileDrawable(context, backgroundUrl);
                if (mobileDrawable != null) {
                    DeprecateUtils.setBackground(backgroundView, mobileDrawable);
                }
                
            } else {
                Picasso picasso = getPicasso(context);
                final ImageView imageView = new ImageView(context);
                picasso.load(backgroundUrl).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Drawable drawable = imageView.getDrawable();
                        DeprecateUtils.setBackground(backgroundView, drawable);
                    }
    
                    @Override
                    public void onError() {
                    }
                });
            }
        }
    }

    /**
     * Loads urls[i] for states[i] and shows all of them as one StateListDrawable only after every
     * state has finished.
     */
    public static void getAsyncImageView(BaseActivity baseActivity, int[][] states, String[] urls, ImageView imageView) {
        ImageStatesLoader imageLoader = new ImageStatesLoader(baseActivity, states, urls, imageView, null);
        imageLoader.loadStates();
    }

    public static void getAsyncImageView(BaseActivity baseActivity, int[][] states, String[] urls, ImageView imageView, Transformation transformation) {
        ImageStatesLoader imageLoader = new ImageStatesLoader(baseActivity, states, urls, imageView, transformation);
        imageLoader.loadStates();
    }

    /**
     * Collects one bitmap per state set and publishes them together. completed counts finished
     * loads, whether they succeeded or failed, and setStateListDrawable runs once it reaches the
     * number of states.
     */
    private static class ImageStatesLoader{
        private Bitmap[] bitmaps;
        private Target[] targets;
        private ImageView imageView;
        private Context context;
        private final int[][] states;
        private final String[] urls;
        private int completed;
        private Transformation transformation;
        
        public ImageStatesLoader(Context context, int[][] states, String[] urls, ImageView imageView, Transformation transformation) {
            this.context = context;
            this.states = states;
            this.urls = urls;
            // The targets are kept in a field because Picasso holds Target objects only weakly;
            // without these references a request could be dropped before it reports.
            this.targets = new Target[states.length];
            this.bitmaps = new Bitmap[states.length];
            this.imageView = imageView;
            this.completed = 0;
            this.transformation = transformation;
            
            for (int i = 0 ; i < states.length; i++) {
                final int index = i;
                targets[i] = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        updateBitmap(index, bitmap);
                    }
                    
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        updateBitmap(index, null);
                    }
                };
            }
            // Tagging the view with this loader keeps the loader, and so its targets, reachable
            // for as long as the view is; setStateListDrawable clears the tag again.
            imageView.setTag(this);
        }
        
        /**
         * Picasso calls targets on the main thread, so the counter is only changed there. A
         * failure stores null and still counts, so one bad URL does not hold back the others; its
         * state simply gets no image.
         */
        private void updateBitmap(int index, Bitmap bitmap) {
            bitmaps[index] = bitmap;
            completed++;
            if (completed == bitmaps.length) {
                setStateListDrawable();
            }
        }
        
        /**
         * States are added in array order, and a StateListDrawable uses the first set that
         * matches, so a broad set such as an empty one placed early hides the sets after it.
         */
        private void setStateListDrawable() {
            StateListDrawable stateListDrawable = new StateListDrawable();
            for (int i = 0; i < bitmaps.length; i++) {
                Bitmap b = bitmaps[i];
                if (b != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), b);
                    stateListDrawable.addState(states[i], drawable);
                }
            }
            
            imageView.setImageDrawable(stateListDrawable);
            imageView.setTag(null);
        }

        /**
         * Starts every request at once, each reporting through targets[i]; both loops stop at the
         * shorter of urls and states.
         */
        public void loadStates() {
            Picasso picasso = ImageFetcher.getPicasso(context);
            if (transformation != null) {
                for (int i = 0; i < Math.min(urls.length, states.length); i++) {
                    picasso.load(urls[i]).transform(transformation).into(targets[i]);
                }
            } else {
                for (int i = 0; i < Math.min(urls.length, states.length); i++) {
                    picasso.load(urls[i]).into(targets[i]);
                }
            }
            
        }
        
    }
    
}
