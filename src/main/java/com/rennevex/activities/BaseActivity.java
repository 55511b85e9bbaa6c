/*
 * Base for the app's activities. onCreate sets up crash reporting, analytics, a Facebook callback
 * manager and a local "shutdown" receiver. onResume and onPause register and unregister both the
 * EventBus subscription and the "component_event" receiver. Component events arriving by either
 * route end in onComponentEvent, which handles "crash", "logout" and "flow:<name>" events; a flow
 * event runs a FlowAsyncTask and starts the flow's activity with the result. A counter-based
 * loading overlay, looked up in onStart, stays up until every show call is matched by a hide.
 * Error and connection dialogs are raised here too, with error reports sent to analytics before
 * the dialog.
 */
package com.rennevex.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.rennevex.events.ComponentMessageEvent;
import com.rennevex.model.FlowModel;
import com.rennevex.model.ResourcesModel;
import com.rennevex.sdk.R;
import com.rennevex.sdk.RennevexBaseApplication;
import com.rennevex.serverprotocol.FlowAsyncTask;
import com.rennevex.serverprotocol.HttpUtils;
import com.rennevex.serverprotocol.SimpleAsyncTaskInterceptor;
import com.rennevex.util.AnalyticsWrapper;
import com.rennevex.util.C;
import com.rennevex.util.Globals;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Prefs;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;
import com.rennevex.widgets.ErrorDialog;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseActivity extends FragmentActivity {

    private final static Logger log = Logger.getLogger(BaseActivity.class);
    private View viewLoading;
    private TextView viewLoadingText;
    private ViewUtils viewUtils;
    /**
     * Both receivers reach the activity only through a WeakReference, so a receiver still held by
     * LocalBroadcastManager does not by itself keep a finished activity reachable.
     */
    private final ComponentEventReceiver componentEventReceiver = new ComponentEventReceiver(this);
    private final ShutdownEventReceiver shutdownEventReceiver = new ShutdownEventReceiver(this);
    /**
     * Backs runDelayedOnUI; onDestroy removes every callback and message still pending on it.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so one instance is shared by every BaseActivity and replaced each time any of them
     * runs onCreate; getAnalytics returns whichever was built last.
     */
    private static AnalyticsWrapper analytics;
    protected RennevexBaseApplication myApp;

    /**
     * Set true in onStart and onResume, and false in onPause, onStop and onDestroy;
     * showConnectionError checks it to skip dialogs on an activity that is no longer in front.
     */
    protected boolean isActive = false;

    public boolean isActive() {
        return isActive;
    }

    /**
     * Number of setLoadingVisibility(true) calls not yet matched by a false call; the overlay is
     * visible only while this is above zero, and it is clamped so it never goes below zero.
     */
    private int loadingAccessCounter = 0;
    /**
     * Set by shouldRestart's checks or when showConnectionError skips its dialog; onCreate resets
     * it to false.
     */
    private boolean isRestartRequired = false;
    private CallbackManager facebookCallbackManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (RennevexBaseApplication) this.getApplication();
        // Set up Crash Reporting
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        // Crash reporting is started through Fabric with the Crashlytics core explicitly enabled,
        // on every activity creation.
        Fabric.with(this, new Crashlytics.Builder().core(core).build());
        Prefs prefs = new Prefs(getApplicationContext());

        // When a half token is stored, it is attached to later crash reports under the key
        // halftoken; nothing is set when it is null.
        String token = prefs.getHalfToken();
        if(token != null) {
            Crashlytics.setString("halftoken", token);
        }

        log.d("create activity:" + this.getClass().getName());

        analytics = new AnalyticsWrapper(this.myApp, prefs, this.getResources());

        facebookCallbackManager = CallbackManager.Factory.create();

        isRestartRequired = false;
        // requestWindowFeature must run before any content view is set, which is why it stays
        // here, ahead of the setContentView calls that subclasses make after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // add shutdown intent handler
        this.registerLocalReceiver(shutdownEventReceiver, new IntentFilter("shutdown"));
        this.viewUtils = new ViewUtils(getApplicationContext());

        RennevexBaseApplication app = (RennevexBaseApplication) this.getApplication();
        // Called only for its side effect; the returned value is discarded.
        app.getAppTracker();

        // Restores the shared Globals state that onSaveInstanceState wrote into this same bundle;
        // on a fresh start the bundle is null and nothing is restored.
        if(savedInstanceState != null) {
            Globals.getInstance().onRestoreInstance(savedInstanceState);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        log.d("on restore instance state!");
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        log.d("on save instance state!");
        // Globals writes its own state into the activity's bundle, and that state is read back in
        // onCreate rather than in onRestoreInstanceState.
        Globals.getInstance().onSaveInstanceState(outState);
    }

    public ViewUtils getViewUtils() {
        return this.viewUtils;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls, including the one in restart(),
        // see the newest intent instead of the one the activity was created with.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.d("on start");
        this.isActive = true;
        // The overlay is looked up in onStart rather than onCreate because subclasses set their
        // layout after super.onCreate returns. An activity without an overlayLockActivity view
        // leaves both fields null, and setLoadingVisibility then does nothing.
        viewLoading = viewById(R.id.overlayLockActivity);
        if (viewLoading != null) {
            viewLoadingText = (TextView) viewLoading.findViewById(R.id.text);
        } else {
            viewLoadingText = null;
        }

        GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStart(this);

    }

    protected boolean isRestartRequired(){
        return this.isRestartRequired;
    }

    /**
     * Returns true when the server URL saved as current.server.url differs from
     * HttpUtils.getServerUrl, or when Globals has no resources model or its specific part is null
     * or empty. A missing saved URL counts as a first load and skips the URL check. Example: saved
     * "A" with current "B" gives true, even if the model is present. The answer is also stored so
     * that isRestartRequired returns it.
     */
    protected boolean shouldRestart(){
        isRestartRequired = false;

        if(isRestartRequired == false) {
            String previousServerUrl = new Prefs(getApplicationContext()).get("current.server.url", null);
            if ( previousServerUrl != null) { // application already been loaded once
                if(!previousServerUrl.equals(HttpUtils.getServerUrl(this.getApplicationContext()))) {
                    isRestartRequired = true;
                }
            }
        }

        if(isRestartRequired == false) {
            ResourcesModel rm = Globals.getInstance().getResourcesModel();
            if (rm == null || rm.specific == null || rm.specific.length() == 0) {
                log.w("resource model null on global");
                isRestartRequired = true;
            }
        }
        if(isRestartRequired) {
            log.d("should restart: true");
        } else {
            log.d("should restart: false");
        }
        return isRestartRequired;
    }

    /**
     * Finishes this activity and starts InitActivity so initialization runs again.
     */
    protected void shutdownAndRestart() {
        finish();
        startActivity(new Intent(getApplicationContext(), InitActivity.class));
    }

    @Override
    protected void onStop() {
        isActive = false;
        GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStop(this);

        super.onStop();
    }

    /**
     * Fallback for clickHandler calls that a subclass does not handle; it only logs. The view's
     * resource name is logged when the id is positive, and a warning is logged otherwise, for
     * example for View.NO_ID, which is -1.
     */
    public void clickHandler(View view) {
        int id = view.getId();
        if (id > 0) {
            log.d("missing clickHandler implementation for " + getResources().getResourceName(id));
        } else {
            log.w("missing clickHandler implementation for unknown id");
        }
    }

    /**
     * The cast is unchecked because of generic erasure, so a wrong target type fails with
     * ClassCastException at the caller's assignment, not inside this method.
     */
    public <T> T viewById(int res) {
        return (T) findViewById(res);
    }

    public BaseActivity getActivity() {
        return this;
    }


    public final void setLoadingVisibility(boolean visibility) {
        setLoadingVisibility(visibility, null);
    }

    /**
     * Reference-counted: each true call increments loadingAccessCounter, and only the step from 0
     * to 1 shows the overlay; each false call decrements, and only reaching 0 hides it. Example:
     * true, true, false leaves the count at 1 with the overlay still shown, and a second false
     * hides it. The message text is updated on every call, even when the visibility itself does
     * not change.
     */
    public final void setLoadingVisibility(boolean visibility, String msg) {

        if (viewLoading != null) {
            log.d("request to loading visibility " + visibility + ", access count:" + loadingAccessCounter);

            if (visibility) {
                if (viewLoadingText != null) {
                    // An empty or null message hides the text view while the overlay itself still
                    // shows.
                    if (TextUtils.isEmpty(msg)) {
                        viewLoadingText.setText("");
                        viewLoadingText.setVisibility(View.INVISIBLE);
                    } else {
                        viewLoadingText.setText(msg);
                        viewLoadingText.setVisibility(View.VISIBLE);
                    }
                }

                loadingAccessCounter++;
                if (loadingAccessCounter > 1) {
                    return;
                }

            } else {
                if (viewLoadingText != null) {
                    viewLoadingText.setText("");
                    viewLoadingText.setVisibility(View.INVISIBLE);
                }

                loadingAccessCounter--;
                // A false call at zero stays at zero, so an extra hide cannot make a later show
                // call fail to display the overlay.
                if (loadingAccessCounter < 0) {
                    loadingAccessCounter = 0;
                }

                if (loadingAccessCounter > 0) {
                    return;
                }
            }

            log.d("change loading view visibility: " + visibility);
            if (visibility) {
                viewLoading.setVisibility(View.VISIBLE);
            } else {
                viewLoading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this as the application's current activity; clearReferences undoes this in onPause
        // and onDestroy, but only while it still points at this activity.
        myApp.setCurrentActivity(this);
        this.isActive = true;
        // The isRegistered check keeps EventBus from throwing when the same subscriber registers a
        // second time, for example on a resume that was not preceded by a pause here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        AppEventsLogger.activateApp(getApplicationContext());

        // The component_event receiver lives only between onResume and onPause, so broadcast
        // component events reach only the activity in front. The shutdown receiver instead stays
        // from onCreate to onDestroy, so activities in the background also finish.
        registerLocalReceiver(componentEventReceiver, new IntentFilter("component_event"));
    }


    @Override
    protected void onPause() {


        clearReferences();

        this.isActive = false;

        log.d("update last access time");
        Prefs p = new Prefs(this.getApplicationContext());
        // The last access time is written on every pause, before EventBus and the component
        // receiver are detached.
        p.updateLastAccessTime();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        AppEventsLogger.deactivateApp(getApplicationContext());

        unregisterLocalReceiver(componentEventReceiver);

        super.onPause();

    }

    @Override
    protected void onDestroy() {
        clearReferences();

        // Drops every pending runDelayedOnUI task so that none of them runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        // UNREGISTER HANDLERS
        unregisterLocalReceiver(shutdownEventReceiver);
        this.isActive = false;
        super.onDestroy();
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    public void sendLocalBroadcast(Intent message) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(message);
    }

    /**
     * @return boolean: true when the current activity should ignore a "shutdown" event instead of finishing. False otherwise.
     */
    protected boolean shouldIgnoreShutdownEvent() {
        return false;
    }

    /**
     * Dispatches component events. "crash" forces a crash through Crashlytics. "logout" signs out
     * of Facebook, reports Logout, calls Prefs.logout and restarts at InitActivity in a new task.
     * "flow:<name>" starts a flow. Example: the event "flow: checkout " becomes the flow name
     * "checkout" after substring and trim, while a bare "flow:" is only logged. Unknown events are
     * ignored here; subclasses override this method and pass the rest to super.
     */
    protected void onComponentEvent(String componentName, String event, Bundle data) {
        if (!TextUtils.isEmpty(event)) {
            if("crash".equals(event)) {
                Crashlytics.getInstance().crash();
            } else if (event.equals("logout")) {
                try {
                    // The Facebook logout is wrapped so that a failure there does not stop the
                    // remaining logout steps.
                    LoginManager.getInstance().logOut();
                } catch(Exception e) {
                    log.e("No facebook session was found...");
                }

                getAnalytics().simpleReport("Logout", null);

                // restart the application to init state
                new Prefs(getApplicationContext()).logout();

                final Intent intent = new Intent(this, InitActivity.class)
                        .putExtra("extra_avoid_root_check", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (event.startsWith("flow:")) {
                if (event.equals("flow:")) {
                    log.e("empty flow!");
                } else {
                    String flowName = event.substring("flow:".length()).trim();
                    handleFlowRequest(flowName, data);
                }
            }
        }
    }

    protected void handleFlowRequest(String flowName, Bundle data) {
        handleFlowRequest(flowName, data, false, null);
    }

    /**
     * Builds a Pipeline from the bundle's extra_pipeline, appends extra_passdata, and runs a
     * FlowAsyncTask for flowName. A null bundle becomes an empty one, so both extras read as null.
     * On a non-null FlowModel, a top-level request starts the flow activity with REQ_CODE_NEW_FLOW
     * and the pass data. A subflow uses REQ_CODE_NEW_SUBFLOW with currentPipeline serialized as
     * JSON, so currentPipeline must not be null when subflow is true.
     */
    protected void handleFlowRequest(String flowName, Bundle data, final boolean subflow, final Pipeline currentPipeline) {
        if (TextUtils.isEmpty(flowName)) {
            log.e("empty flow!");
        } else {
            if (data == null) {
                data = new Bundle();
            }
            String rootPipeline = data.getString("extra_pipeline");
            final String passData = data.getString("extra_passdata");
            Pipeline pipeline = new Pipeline(rootPipeline);
            pipeline.add(passData);

            // data is reassigned above, so it is not effectively final; the anonymous interceptor
            // needs this final copy to read it.
            final Bundle internalData = data;
            FlowAsyncTask asyncTask = FlowAsyncTask.create(getActivity(), flowName, pipeline, new SimpleAsyncTaskInterceptor<FlowModel>() {
                @Override
                public boolean onPreExecuteStart() {
                    // Paired with the setLoadingVisibility(false) in the finally block below,
                    // which keeps the overlay counter balanced even when starting the flow
                    // activity throws.
                    setLoadingVisibility(true);
                    return super.onPreExecuteStart();
                }

                @Override
                public boolean onPostExecuteEnd(FlowModel flowModel) {
                    try {
                        if (flowModel != null) {
                            if (!subflow) {
                                String reportTag = internalData.getString("extra_report_tag");
                                String analyticsFields = internalData.getString("extra_analytics_fields");
                                // containsKey decides the path, so a report-tag key present with a
                                // null value still forwards both reporting extras in a bundle.
                                if (internalData.containsKey("extra_report_tag")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("extra_report_tag", reportTag);
                                    bundle.putString("extra_analytics_fields", analyticsFields);
                                    // start activity with flow result
                                    Utils.startFlowActivity(getActivity(), flowModel, C.REQ_CODE_NEW_FLOW, passData, bundle);
                                } else {
                                    // start activity with flow result
                                    Utils.startFlowActivity(getActivity(), flowModel, C.REQ_CODE_NEW_FLOW, passData);
                                }
                            } else {
                                Utils.startFlowActivity(getActivity(), flowModel, C.REQ_CODE_NEW_SUBFLOW, currentPipeline.toJsonString());
                            }
                        }
                        return super.onPostExecuteEnd(flowModel);
                    } finally {
                        setLoadingVisibility(false);
                    }
                }
            });
            Utils.execute(asyncTask);
        }
    }

    /**
     * handle Runnable runs on UI thread
     *
     * @param run         - the runnable task
     * @param delayMillis - running delay
     */
    public void runDelayedOnUI(Runnable run, long delayMillis) {
        // Tasks posted here are removed in onDestroy, so a task whose delay outlasts the activity
        // never runs.
        this.handler.postDelayed(run, delayMillis);
    }

    /**
     * Finishes this activity, then starts it again with its current intent, which onNewIntent
     * keeps up to date.
     */
    public void restart() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * When the activity is inactive or finishing, no dialog is shown and only isRestartRequired is
     * set. Otherwise a non-cancelable ErrorDialog shows the internet_down string and receives
     * intent and closeActivity.
     */
    public void showConnectionError(final Intent intent, final boolean closeActivity) {
        if (!isActive || isFinishing()) {
            this.isRestartRequired = true;
            log.d("show connection error skipped, activity gone!");
        } else {
            String message = getResources().getString(R.string.internet_down);
            final ErrorDialog dialog = new ErrorDialog(this, intent, message, closeActivity);
            dialog.setCancelable(false);
            dialog.show();
        }

    }

    /**
     * Extracts the error message, actions and flow name from the intent and shows an error dialog.
     */
    public void showErrorDialog(Intent data, Pipeline pipeline) {
        // Nothing is shown when extra_message is missing or JsonUtils.asJSONObject yields null for
        // it. Non-empty extra_actions and extra_flow_name are added to the analytics under the
        // keys actions and flow_name, and this path always reports to analytics.
        String msg = data.getStringExtra("extra_message");
        if (msg != null) {
            JSONObject jsonObject = JsonUtils.asJSONObject(msg);
            if (jsonObject != null) {
                Map<String, String> additionalErrorAnalytics = new ArrayMap<>();
                String actions = data.getStringExtra("extra_actions");
                if (!TextUtils.isEmpty(actions)) {
                    additionalErrorAnalytics.put("actions", actions);
                }
                String flow = data.getStringExtra("extra_flow_name");
                if (!TextUtils.isEmpty(flow)) {
                    additionalErrorAnalytics.put("flow_name", flow);
                }
                showErrorDialog(jsonObject, true, pipeline, additionalErrorAnalytics);
            }
        }
    }

    /**
     * show an error dialog
     *
     * @param msg                      the error message
     * @param logToAnalytics           whether the error is reported to analytics
     * @param pipeline                 is a pipeline for custom handling
     * @param additionalErrorAnalytics extra attributes added to the analytics report
     */
    public void showErrorDialog(final JSONObject msg, final boolean logToAnalytics, Pipeline pipeline, Map<String, String> additionalErrorAnalytics) {

        // Report fields are merged in order: Message, then the parsed getErrorAnalyticFields, then
        // additionalErrorAnalytics. A later source overwrites an earlier one on the same key. A
        // message without a text field reports Message as -1.
        if (logToAnalytics) {
            ArrayMap<String, String> analyticReports = new ArrayMap<>();
            if (msg != null) {
                String messageText = msg.optString("text", "-1");
                analyticReports.put("Message", messageText);
            }

            JSONObject analytics = this.getErrorAnalyticFields();
            if (analytics != null) {
                Map<String, String> fields = AnalyticsWrapper.parseAnalytics(getApplicationContext(), analytics, pipeline);
                analyticReports.putAll(fields);
            }

            if (additionalErrorAnalytics != null) {
                analyticReports.putAll(additionalErrorAnalytics);
            }

            this.getAnalytics().simpleReport("error", analyticReports);
        }

        // Analytics is still reported when the dialog is skipped because the activity is
        // finishing.
        if (!isFinishing()) {
            // display the dialog
            final ErrorDialog dialog = new ErrorDialog(this, msg, pipeline);
            dialog.show();
        }
    }

    public AnalyticsWrapper getAnalytics() {
        return this.analytics;
    }

    /**
     * Clears the application's current activity only if it is this one, so a late pause or destroy
     * does not wipe an activity that has since made itself current.
     */
    private void clearReferences() {
        Activity currActivity = myApp.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this)) {
            myApp.setCurrentActivity(null);
        }
    }

    /**
     * Hook for subclasses: a non-null result is parsed by AnalyticsWrapper.parseAnalytics against
     * the pipeline and merged into error reports; null adds no fields.
     */
    protected JSONObject getErrorAnalyticFields() {
        return null;
    }

    /**
     * Finishes the activity on a "shutdown" local broadcast unless shouldIgnoreShutdownEvent asks
     * it to stay. The log line names the receiver's class, not the activity's.
     */
    private static class ShutdownEventReceiver extends BroadcastReceiver {

        private final WeakReference<BaseActivity> mBaseActivity;

        public ShutdownEventReceiver(BaseActivity activity) {

            mBaseActivity = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBaseActivity != null) {
                if (mBaseActivity.get().shouldIgnoreShutdownEvent()) {
                    log.d("ignore shutdown event: " + this.getClass().getName());
                } else {
                    log.d("handle shutdown event: " + this.getClass().getName());
                    mBaseActivity.get().finish();
                }
            }
        }
    }

    /**
     * Unpacks event_component_name, event_name and event_data from a component_event broadcast. It
     * records the first two in Crashlytics as receiverComponentName and receiverEeventName, then
     * hands all three to the activity's onComponentEvent.
     */
    private static class ComponentEventReceiver extends BroadcastReceiver {
        private final WeakReference<BaseActivity> mBaseActivity;

        public ComponentEventReceiver(BaseActivity activity) {
            mBaseActivity = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String componentName = intent.getStringExtra("event_component_name");
            String name = intent.getStringExtra("event_name");
            Bundle data = intent.getBundleExtra("event_data");

            Crashlytics.setString("receiverComponentName", componentName);
            Crashlytics.setString("receiverEeventName", name);

            if (mBaseActivity != null) {
                mBaseActivity.get().onComponentEvent(componentName, name, data);
            }
        }
    }

    public CallbackManager getFacebookCallbackManager() {
        return this.facebookCallbackManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also passed to the Facebook CallbackManager, so Facebook login
        // flows started from any subclass receive their results.
        facebookCallbackManager.onActivityResult(
                requestCode,
                resultCode,
                data
        );
    }

    /**
     * greenrobot EventBus calls this on the main thread for each posted ComponentMessageEvent;
     * this is the in-process counterpart of the component_event broadcast, and both routes end in
     * onComponentEvent.
     */
    public void onEventMainThread(ComponentMessageEvent e) {
        onComponentEvent(e.componentName, e.event, e.data);
    }
}
