/*
 * Runs one server-described flow as a pager of views. Flow state is a shared Pipeline of JSON
 * data, taken from the saved bundle, an intent extra, or the app's next pending flow; the same
 * instance is handed to the TaskViewSwitcherAdapter, the action tasks and the dialogs. Component
 * events reach onComponentEvent and are dispatched by exact name or string prefix to navigation,
 * server actions, subflows, dialogs, downloads and sharing. Moving forward takes two steps: "next"
 * or "return_success" records an endActionReason and asks the current view to run its end actions,
 * and the later "view_end_actions_done" broadcast lands in onEndActionsReceiver, which reads that
 * reason to advance the pager or finish with a result. Any RuntimeException during setup, resume
 * or start is logged and handled by shutdownAndRestart.
 */
package com.rennevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.seismic.ShakeDetector;
import com.rennevex.activities.popup.WebviewActivity;
import com.rennevex.adapters.TaskViewSwitcherAdapter;
import com.rennevex.components.BaseComponentElement;
import com.rennevex.components.ViewElement;
import com.rennevex.model.FlowModel;
import com.rennevex.model.StringObjectMap;
import com.rennevex.model.ViewModel;
import com.rennevex.sdk.R;
import com.rennevex.serverprotocol.ActionAsyncTask;
import com.rennevex.serverprotocol.DownloadAsyncTask;
import com.rennevex.serverprotocol.GenericResponseHandler;
import com.rennevex.serverprotocol.GetResourcesThread;
import com.rennevex.serverprotocol.SimpleAsyncTaskInterceptor;
import com.rennevex.util.C;
import com.rennevex.util.Global;
import com.rennevex.util.Globals;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.LoadContactsTask;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.RennevexFlowModule;
import com.rennevex.util.Utils;
import com.rennevex.widgets.ErrorDialog;
import com.rennevex.widgets.ViewSwitcher;

import io.palaima.debugdrawer.DebugDrawer;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ShakeDetector.Listener so that, in debug builds where a detector is created, a shake
 * reaches hearShake.
 */
public class FlowActivity extends BaseDrawerActivity implements ShakeDetector.Listener {

	private static final Logger log = Logger.getLogger(FlowActivity.class);
	/**
	 * Created with the activity and filled in onCreate, so it is never null. It is written to the
	 * saved state as a JSON string and rebuilt from that string on recreation.
	 */
	private Pipeline pipeline = new Pipeline();
	
	private FlowModel flowModel;
	private TaskViewSwitcherAdapter pagerAdapter;
	/**
	 * Records why end actions were requested, because their outcome only arrives later by
	 * broadcast. onEndActionsReceiver singles out SUBFLOW_RETURN_SUCCESS to finish the activity;
	 * every other value, SUBFLOW_RETURN_SUCCESS_AS_NEXT included, takes the advance-to-next-view
	 * path.
	 */
	private enum EndActionReason {
		UNKNOWN,
		NEXT,
		SUBFLOW_RETURN_SUCCESS,
		SUBFLOW_RETURN_SUCCESS_AS_NEXT
	}

	/**
	 * Set just before doEndActions is called and reset to UNKNOWN only after the pager has
	 * actually advanced.
	 */
	private EndActionReason endActionReason = EndActionReason.UNKNOWN;
	
	private ViewSwitcher pager;
	/**
	 * Compared with prefs.getFlowLevel() in onResume: if the stored level is higher than this
	 * value, the activity finishes itself.
	 */
	private int flowLevel = 0;

	/**
	 * Registered for "component_changed" only between onResume and onPause.
	 */
	BroadcastReceiver componentChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onComponentChanged();
		}
	};

	/**
	 * Dispatches on the "event_name" extra. A missing name is ignored silently, and an unknown
	 * name is only logged as a warning.
	 */
	BroadcastReceiver viewActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String eventName = intent.getStringExtra("event_name");
			if (eventName != null) {
				switch (eventName) {
					case "view_begin_actions_done":
						onBeginActionsReceiver(intent);
						break;
					case "view_end_actions_done":
						onEndActionsReceiver(intent);
						break;
					default:
						log.w("nothing to do with view event: " + eventName);
				}
			}
		}
	};

	private DebugDrawer mDebugDrawer;
	private ShakeDetector shakeDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			// The early return still runs the finally block, so the loading indicator is hidden in
			// every case.
			if (isRestartRequired()) {
				return;
			}

			setMainContent(R.layout.flow_container);
			View root = this.viewById(R.id.root);
			pager = viewById(R.id.viewSwitcher);

			int initialViewIndex;
			// On recreation the level, model, view index and pipeline come from the bundle written
			// by onSaveInstanceState. Otherwise the level comes from prefs and the model from the
			// "extra_flow" extra or, failing that, from myApp.
			if (savedInstanceState != null) {

				//restore saved first
				flowLevel = savedInstanceState.getInt("flow_level", 0);
				flowModel = (FlowModel) savedInstanceState.getSerializable("flow_model");
				initialViewIndex = savedInstanceState.getInt("flow_view_index");

				final String pipelineString = savedInstanceState.getString("flow_pipeline");
				pipeline.add(pipelineString);

			} else {

				flowLevel = prefs.getFlowLevel();
				Intent i = getIntent();
				if (i.hasExtra("extra_flow")) {
					flowModel = (FlowModel) i.getSerializableExtra("extra_flow");
				}
				else {
					flowModel = myApp.getAndReleaseNextFlow();
				}

				// A null model from either source throws a NullPointerException here, which the
				// RuntimeException handler below turns into a shutdown and restart.
				initialViewIndex = flowModel.getInitialViewIndex();
				pipeline.add(flowModel.getJson());

			}

			//check if need new theme
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && pipeline.getOut().optString("theme_direction").equals("rtl")) {
				setTheme(R.style.AppBaseRTLTheme);
			}

			final String flowId = flowModel.getName();
			Crashlytics.setString("flow_id", flowId);
			Crashlytics.log("flow_id: " + flowId);

			// set all analytics information
			List<String> analyticsDimensions = flowModel.getAnalyticsDimensions();
			getAnalytics().setAdditionalData(analyticsDimensions);

			//actually handle initial data
			final String passData = getIntent().getStringExtra("extra_passdata");
			pipeline.add(passData);

			log.d("pipeline state: " + pipeline.toJsonString());

			//handle root
			root.setBackgroundColor(Color.WHITE);

			// The adapter gets the same pipeline instance, so views and this activity read and
			// write one shared state.
			pagerAdapter = new TaskViewSwitcherAdapter(this, flowModel, pipeline);
			pager.setAdapter(pagerAdapter);
			pager.setOnViewChangedListener(new ViewSwitcher.OnViewChangedListener() {
				@Override
				public void onViewShown(int position) {
					FlowActivity.this.onViewShown();
				}

				@Override
				public void onBeforeRemoveView(int position) {
					FlowActivity.this.onBeforeRemoveView(position);
				}
			});

			// A non-zero index moves the pager to that view. For index 0 the first view is
			// reported to analytics here directly.
			if (initialViewIndex > 0) {
				pager.setCurrentItem(initialViewIndex);
			} else {
				getAnalytics().reportView(this, pagerAdapter.getItem(0), pipeline);
			}

			//check for "begin_actions"
			fetchBeforeActions();

			// The "left_menu" attribute defaults to true; only an explicit false turns off drawer
			// swiping for the flow.
			boolean flowLeftMenuSwipe = flowModel.getAttributes().getAndCast("left_menu",true);

			if(!flowLeftMenuSwipe)
			{
				setDrawerSwipeEnabled(false);
			}

			// Both objects stay null outside debug builds, which is why every lifecycle method
			// null-checks them.
			if (Global.DEBUG) {
				mDebugDrawer = new DebugDrawer.Builder(this).modules(new RennevexFlowModule(this)).build();
				shakeDetector = new ShakeDetector(this);
			}

		}
		catch (RuntimeException e) {
			Crashlytics.logException(e);
			shutdownAndRestart();
		}
		finally {
			setLoadingVisibility(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putInt("flow_level", flowLevel);
		outState.putSerializable("flow_model", flowModel);
		outState.putString("flow_pipeline", pipeline.toJsonString());

		if (pager != null) {
			int currentItem = pager.getCurrentItem();
			outState.putInt("flow_view_index", currentItem);

			if (pagerAdapter != null) {
				ViewElement viewElement = pagerAdapter.getViewElement(currentItem);
				if (viewElement != null) {
					viewElement.onSaveInstanceState(outState);
				}
			}

		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		flowLevel = savedInstanceState.getInt("flow_level");

		if (pager != null) {
			int currentItem = pager.getCurrentItem();

			if (pagerAdapter != null) {
				ViewElement viewElement = pagerAdapter.getViewElement(currentItem);
				if (viewElement != null) {
					viewElement.onRestoreInstanceState(savedInstanceState);
				}
			}

		}

	}

	/**
	 * Called from the pager listener before a view is removed, so that view's ViewElement gets
	 * onEnd while it is still reachable through the adapter.
	 */
	protected void onBeforeRemoveView(int position) {
		log.d("on before remove view");

		final ViewElement ve = pagerAdapter.getViewElement(position);
		if (ve != null) {
			ve.onEnd();
		}
	}
	
	/**
	 * Runs the flow's begin actions with no source component. On success the adapter is refreshed
	 * so views show data the actions put into the pipeline.
	 */
	private void fetchBeforeActions() {

		log.d("fetch before action");
		
		final String flowId = flowModel.getName();

		ActionAsyncTask.create(getActivity(), flowId, null, pipeline, new GenericResponseHandler(getActivity()) {
			@Override
			public void onSuccess(JSONObject jo) {
				log.d("fetch before action done - success");
				pagerAdapter.notifyDataSetChanged();
			}
		}, flowModel.getBeginActions());
	}

	/**
	 * Drawer swiping is turned off each time a view is shown, so a drawer enabled by a
	 * "slide:view:" event stops being swipeable after navigation. The newly shown view is then
	 * reported to analytics.
	 */
	private void onViewShown() {

		setDrawerSwipeEnabled(false);
		getAnalytics().reportView(this, pagerAdapter.getItem(pager.getCurrentItem()), pipeline);

	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();

			if(shouldRestart()) {
				shutdownAndRestart();
			}
		else {
				registerLocalReceiver(componentChangedReceiver, new IntentFilter("component_changed"));
				registerLocalReceiver(viewActionReceiver, new IntentFilter("view_action_event"));

				// a newer flow level was reached meanwhile, so this flow is stale
				if (flowLevel < prefs.getFlowLevel()) {
					finish();
				}

				if (shakeDetector != null) {
					SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
					shakeDetector.start(sensorManager);
				}
			}
		} catch (RuntimeException e) {
			Crashlytics.logException(e);
			shutdownAndRestart();
		}
	}
	
	@Override
	protected void onPause() {
		if (!isRestartRequired()) {
			unregisterLocalReceiver(componentChangedReceiver);
			unregisterLocalReceiver(viewActionReceiver);
		}

		if (shakeDetector != null) {
			shakeDetector.stop();
		}

		super.onPause();
	}
	
	private void onComponentChanged() {
	}

	/**
	 * May return null; onBackPressed and getErrorAnalyticFields check for that.
	 */
	public ViewElement getCurrentViewElement() {
		return pagerAdapter.getViewElement(pager.getCurrentItem());
	}
	
	@Override
	public void onBackPressed() {

		final ViewElement ve = getCurrentViewElement();

		if (ve == null) {
			setResult(C.RESULT_FAILURE);
			super.onBackPressed();
		}
		else if (ve.isBackEnabled()) {

			if (ve.hasNavButtons() && pager.getCurrentItem() != 0) { //go to the previous view unless this is the first
				pager.prevView();
			}
			else {
				handleFlowBack();
			}

		}

	}
	
	/**
	 * Reads the flow's "back" attribute. For example, "flow: home" becomes the flow name "home",
	 * while a missing value or "exit" finishes with RESULT_FAILURE. Values starting with "in:" or
	 * "out:" are first resolved against the pipeline, and a result without the "flow:" prefix does
	 * nothing.
	 */
	protected void handleFlowBack() {

		String backFlow = null;
		final StringObjectMap attributes = flowModel.getAttributes();
		if (attributes != null) {
			backFlow = attributes.getString("back");
		}

		log.d("handle flow back: " + backFlow);

		if (backFlow == null || "exit".equals(backFlow)) {
			setResult(C.RESULT_FAILURE);
			finish();
		}
		else { //flow name to navigate to
			
			if (backFlow.startsWith("in:") || backFlow.startsWith("out:")) {
				backFlow = Utils.parseAttributeValue(this.getApplicationContext(), backFlow, pipeline);
			}

			if (backFlow.startsWith("flow:")) {
				final String flowName = backFlow.substring("flow:".length()).trim();
				// Back is disabled on the current view before the request, so further back presses
				// are ignored on this view.
				getCurrentViewElement().setBackEnabled(false);

				handleFlowRequest(flowName, null);
			}
		}
		
	}

	
	@Override
	protected void onComponentEvent(String fromComponent, String event, Bundle actionData) {

		if (TextUtils.isEmpty(event)) {
			return;
		}

		if (TextUtils.isEmpty(fromComponent)) {
			log.d("onComponentEvent: " + event);
		}
		else {
			log.d("onComponentEvent: " + event + " (" + fromComponent + ")");
		}

		// Does not finish here; finishing happens in onEndActionsReceiver once the end actions
		// report back.
		if ("return_success".equals(event)) {
			endActionReason = EndActionReason.SUBFLOW_RETURN_SUCCESS;
			getCurrentViewElement().doEndActions();

		}
		else if ("return_failure".equals(event)) {

			// Finishes right away without end actions. The parent receives the
			// "subflow_control.on_failure_view" input so its onActivityResult can move to that
			// view.
			Intent res = new Intent();
			String failureView = (String) pipeline.getIn("subflow_control.on_failure_view");
			res.putExtra("extra_subflow_control", failureView);
			setResult(C.RESULT_FAILURE, res);
			finish();

		}

		else if (event.startsWith("subflow:")) {

			hideKeyboard();

			// For example, "subflow: payment" requests the flow "payment"; an empty name after
			// trimming is only logged.
			String flowName = event.substring("subflow:".length()).trim();
			if (flowName.isEmpty()) {
				log.e("empty subflow!");
			}
			else {
				handleFlowRequest(flowName, actionData, true, pipeline);
			}
		}

		else if (event.startsWith("action:")) {

			hideKeyboard();

			final String actionNames = event.substring("action:".length()).trim();
			// String.split drops trailing empty strings, so the array is empty only for text made
			// of commas alone, such as "action:,,". "action:" gives one empty name, and
			// "action:a,b" gives "a" and "b".
			String[] actions = actionNames.split(",");
			if (actions.length == 0) {
				log.e("empty action!");
			}
			else {
				String flowId = flowModel.getName();

				boolean asyncAction = false;
				// "async_action" in the event data is passed on to the task; it defaults to false
				// when absent or when there is no data.
				if (actionData != null) {
					asyncAction = actionData.getBoolean("async_action", false);
				}

				ActionAsyncTask.create(this, flowId, fromComponent, pipeline, new GenericResponseHandler(this) {

					// The view is refreshed before the error, and failures are reported to
					// analytics.
					@Override
					public void onFail(int errorCode, JSONObject json) {
						rebuildCurrentView();
						showErrorMsg(json, true);
					}

					@Override
					public void onSuccess(JSONObject jsonObject) {
						// A "message" object in a successful response is shown in the same dialog,
						// but without an analytics report.
						rebuildCurrentView();

						if (jsonObject != null) {

							final JSONObject msg = jsonObject.optJSONObject("message");
							if (msg != null) {
								showErrorMsg(msg, false);
							}

						}
					}

					private void rebuildCurrentView() {

						if (pagerAdapter != null) {
							pagerAdapter.notifyDataSetChanged();
						}

					}

					protected void showErrorMsg(JSONObject msg, boolean reportAnalytics) {

						// Shows the dialog on whatever activity is in front when the response
						// arrives, and only if that is a FlowActivity; otherwise nothing is shown.
						// The action names are attached as the "actions" analytics field.
						final Activity currentActivity = myApp.getCurrentActivity();
						if (currentActivity != null && currentActivity instanceof FlowActivity) {
							final FlowActivity flowActivity = (FlowActivity) currentActivity;
							Map<String, String> errorAnalytics = new ArrayMap<>();
							errorAnalytics.put("actions", actionNames);
							flowActivity.showErrorDialog(msg, reportAnalytics,pipeline, errorAnalytics);
						}

					}

				}, asyncAction, actions);
			}
		}

		else if ("next".equals(event)) {
			hideKeyboard();

			// Advancing happens later, in onEndActionsReceiver.
			endActionReason = EndActionReason.NEXT;
			getCurrentViewElement().doEndActions();
		}

		else if ("back".equals(event)) {
			hideKeyboard();

			// Goes through onBackPressed so the same back rules apply.
			onBackPressed();
		}

		else if (event.startsWith("switch_view:")) {
			final String viewName = event.substring("switch_view:".length());
			// A position of -1 means no view has that name, and the event is ignored.
			final int item = pagerAdapter.getPositionByViewName(viewName);
			if (item != -1) {
				pager.setCurrentItem(item);
			}
		}

		else if (event.startsWith("view_pdf:")) {
			final String url =  event.substring("view_pdf:".length());
			log.i("download url to open: " + url);

			downloadAndOpenPdf(url);
		}

		else if ("alert_dialog".equals(event)) {
			// Attributes come from the "extra_attributes" JSON string in the event data.
			final JSONObject attributes = getDataAttributes(actionData);
			showAlertDialog(fromComponent, attributes, actionData);
		}

		else if (event.equals("refresh_view")) {
			pagerAdapter.notifyDataSetChanged();
		}

		else if (event.startsWith("browser:")) {

			// A failure to parse or start a viewer, for example when no app handles the URI, is
			// only logged.
			try {
				final String url = event.substring("browser:".length());
				log.i("url to open: " + url);
				final Uri uri = Uri.parse(url);

				final Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			} catch (Exception e) {
				log.e("Failed to open " + event, e);
			}
		}

		else if (event.startsWith("view_url:")) {

			final String url = event.substring("view_url:".length());

			// Uses REQ_CODE_NEW_SUBFLOW, so the web view's result is handled like a subflow's in
			// onActivityResult.
			final Intent i = new Intent(this, WebviewActivity.class)
					.putExtra("extra_pipeline", pipeline.toJsonString(true))
					.putExtra("extra_url", url);
			startActivityForResult(i, C.REQ_CODE_NEW_SUBFLOW);
		}

		else if (event.equals("facebook_share_link")) {
			final JSONObject attributes = getDataAttributes(actionData);
			facebookShareLink(attributes);
		}

		else if (event.equals("mobile:contact_list.emails")) {

			final JSONObject attributes = getDataAttributes(actionData);
			// The contacts are bound to the pipeline key given by "out", which defaults to
			// "device_contacts".
			final String bindingOut = attributes.optString("out", "device_contacts");

			Utils.execute(new LoadContactsTask(this, pipeline, bindingOut));
		}

		else if (event.startsWith("scrollTo:")) {
			final String componentId = event.substring("scrollTo:".length());
			getCurrentViewElement().scrollTo(componentId);
		}


		else if (event.startsWith("slide:view:")) {
			// The drawer opens and becomes swipeable only when the base class reports it can build
			// a drawer for that view.
			final String viewName = event.substring("slide:view:".length());
			if (!TextUtils.isEmpty(viewName)) {
				final int viewPosition = pagerAdapter.getPositionByViewName(viewName);
				boolean supported = super.createViewDrawer(pagerAdapter.getPipeline(), pagerAdapter.getItem(viewPosition), viewPosition, viewName);
				if (supported) {
					openDrawer();
					setDrawerSwipeEnabled(true);
				}
			}
		}

		else {
			super.onComponentEvent(fromComponent, event, actionData);
		}
	}
	
	/**
	 * Never returns null: an absent bundle, or a null from asJSONObject, yields an empty
	 * JSONObject, so callers can use opt methods without checks.
	 */
	private static JSONObject getDataAttributes(Bundle data) {
		JSONObject result = null;
		
		if (data != null) {
			final String s = data.getString("extra_attributes");
			result = JsonUtils.asJSONObject(s);
		}
		
		if (result == null) {
			result  = new JSONObject();
		}
		
		return result;
	}

	/**
	 * Each of the four attribute values is resolved through the pipeline before use. Any exception
	 * while building or showing the dialog is logged as a warning.
	 */
	private void facebookShareLink(JSONObject attributes) {

		if (attributes == null) {
			log.d("Facebook share link requires attributes");
		}
		else {
			if (!ShareDialog.canShow(ShareLinkContent.class)) {
				log.d("Can't show Facebook share link");
			}
			else {
				try {
					final String contentUrlAttrValue = attributes.optString("content_url");
					final String contentTitleAttrValue = attributes.optString("content_title");
					final String imageUrlAttrValue = attributes.optString("image_url");
					final String contentDescriptionAttrValue = attributes.optString("content_description");

					final String contentUrl = (String) pipeline.getValue(this, contentUrlAttrValue);
					final String contentTitle = (String) pipeline.getValue(this, contentTitleAttrValue);
					final String imageUrl = (String) pipeline.getValue(this, imageUrlAttrValue);
					final String contentDescription = (String) pipeline.getValue(this, contentDescriptionAttrValue);

					Uri imageUri = Uri.parse(imageUrl);
					Uri contentUri = Uri.parse(contentUrl);

					final ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
							.setContentTitle(contentTitle)
							.setContentDescription(contentDescription)
							;
					// An empty resolved string parses to a Uri equal to Uri.EMPTY, so that field
					// is simply left out of the content.
					if (!contentUri.equals(Uri.EMPTY)) {
						builder.setContentUrl(contentUri);
					}
					if (!imageUri.equals(Uri.EMPTY)) {
						builder.setImageUrl(imageUri);
					}

					ShareDialog.show(this, builder.build());

				}
				catch (Exception e) {
					log.w("Exception while trying to share Facebook link", e);
				}
			}
		}
	}

	/**
	 * Turns a server message into the attribute format showAlertDialog reads, with fallback text
	 * "Something went wrong..." and title "Oops!".
	 */
	private void showAlertDialogMessage(JSONObject messageJson) {

		final JSONObject attributes = new JSONObject();

		try {

			attributes.put("text", messageJson.optString("text", "Something went wrong..."));
			String titleString = messageJson.optString("title_text", "Oops!");
			attributes.put("title", titleString);
			if("Warning".equals(titleString))
			{
				attributes.put("show_icon", true);
			}

			JSONArray directivesJSON = messageJson.optJSONArray("directives");

			if(directivesJSON != null)
			{
				JSONObject negativeJSON = null, positiveJSON = null;

				// With exactly two directives the first becomes the negative button and the second
				// the positive one; any other count uses only the first, as positive. For example,
				// [Cancel/close, Retry/action:x] gives a negative "Cancel" with no click_action
				// and a positive "Retry" with "action:x". An empty array gives no buttons.
				if (directivesJSON.length() == 2) {
					negativeJSON = directivesJSON.optJSONObject(0);
					positiveJSON = directivesJSON.optJSONObject(1);
				} else {
					positiveJSON = directivesJSON.optJSONObject(0);
				}

				if (positiveJSON != null) {
					JSONObject positive = new JSONObject();
					positive.put("text", positiveJSON.optString("text", "button"));
					String directive = positiveJSON.optString("directive");
					// "close" leaves click_action unset, so that button only dismisses the dialog.
					if (!"close".equals(directive)) {
						positive.put("click_action", directive);
					}
					attributes.put("positive", positive);
				}

				if (negativeJSON != null) {
					JSONObject negative = new JSONObject();
					negative.put("text", negativeJSON.optString("text","button"));
					String directive = negativeJSON.optString("directive");
					if (!"close".equals(directive)) {
						negative.put("click_action", directive);
					}
					attributes.put("negative", negative);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		showAlertDialog(null, attributes, null);
	}

	/**
	 * Title, text, icon and button fields are resolved through the pipeline. A button's
	 * click_action is fed back into onComponentEvent with the original component and event data,
	 * so a button can trigger any event, such as "next" or "action:x".
	 */
	private void showAlertDialog(final String componentName, JSONObject attributes, final Bundle actionData) {

		final String title = (String) pipeline.getValue(this, attributes.optString("title"));
		final String text = (String) pipeline.getValue(this, attributes.optString("text"));
		final String icon = (String) pipeline.getValue(this, attributes.optString("icon"));
		final JSONObject positiveJson = attributes.optJSONObject("positive");
		final JSONObject negativeJson = attributes.optJSONObject("negative");
		final JSONObject neutralJson = attributes.optJSONObject("neutral");
		final boolean fromHtml = attributes.optBoolean("from_html", false);

		final AlertDialog.Builder builder;
		if (fromHtml) {
			builder = new AlertDialog.Builder(this)
					.setTitle(Html.fromHtml(title))
					.setMessage(Html.fromHtml(text))
			;
		}
		else {
			builder = new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(text)
			;
		}

		if (!TextUtils.isEmpty(icon)) {
			// The icon is looked up by name as a drawable in this package; getIdentifier returns 0
			// when no such resource exists.
			int id = getResources().getIdentifier(icon, "drawable", getPackageName());
			if (id == 0) {
				log.w("alert dialog icon identifier not found: " + icon);
			}
			else {
				builder.setIcon(id);
			}
		}

		if (positiveJson != null) {
			final String buttonText = (String) pipeline.getValue(this, positiveJson.optString("text"));
			final String buttonAction = (String) pipeline.getValue(this, positiveJson.optString("click_action"));

			builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!TextUtils.isEmpty(buttonAction)) {
						onComponentEvent(componentName, buttonAction, actionData);
					}
				}
			});
		}
		if (negativeJson != null) {
			final String buttonText = (String) pipeline.getValue(this, negativeJson.optString("text"));
			final String buttonAction = (String) pipeline.getValue(this, negativeJson.optString("click_action"));

			builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!TextUtils.isEmpty(buttonAction)) {
						onComponentEvent(componentName, buttonAction, actionData);
					}
				}
			});
		}
		if (neutralJson != null) {
			final String buttonText = (String) pipeline.getValue(this, neutralJson.optString("text"));
			final String buttonAction = (String) pipeline.getValue(this, neutralJson.optString("click_action"));

			builder.setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!TextUtils.isEmpty(buttonAction)) {
						onComponentEvent(componentName, buttonAction, actionData);
					}
				}
			});
		}

		builder.show();
	}

	/**
	 * Downloads to "invoice.pdf" in the external storage root, with the loading indicator shown
	 * while the download runs. On success the file opens through ACTION_VIEW with the PDF MIME
	 * type.
	 */
	private void downloadAndOpenPdf(String url) {

		try {
			final File targetFile = new File(Environment.getExternalStorageDirectory(), "invoice.pdf");
			// Captured because inside the interceptor `this` refers to the interceptor, not the
			// activity.
			final FlowActivity activity = this;
			final DownloadAsyncTask downloadTask = DownloadAsyncTask.create(url, targetFile, new SimpleAsyncTaskInterceptor<Boolean>() {
				@Override
				public boolean onPreExecuteStart() {
					setLoadingVisibility(true);
					return super.onPreExecuteStart();
				}

				@Override
				public boolean onPostExecuteEnd(Boolean fileDownloaded) {
					setLoadingVisibility(false);

					String errorMsg = null;
					if (fileDownloaded) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(targetFile), "application/pdf");
							startActivity(intent);
						}
						catch (ActivityNotFoundException e) {
							// Raised when no installed app handles PDF viewing.
							errorMsg = getResources().getString(R.string.no_pdf_reader);
						}
					}
					else {
						errorMsg = getResources().getString(R.string.failed_reading_pdf);
					}

					// The download-failure and no-reader errors share this single dialog.
					if (errorMsg != null) {
						ErrorDialog dialog = new ErrorDialog(activity, null, errorMsg, false);
						dialog.show();
					}


					return super.onPostExecuteEnd(fileDownloaded);
				}
			});
			Utils.execute(downloadTask);

		}
		catch (Exception e) {
			log.e("failed to open pdf", e);
		}

	}
	
	/**
	 * Hides the keyboard using the focused view's window token, or the pager's when nothing has
	 * focus.
	 */
	private void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else {
			imm.hideSoftInputFromWindow(pager.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Any error carried by the broadcast is shown first. The rest runs only when "extra_status" is
	 * STATUS_OK, which is also the default when the extra is missing.
	 */
	private void onEndActionsReceiver(Intent intent) {
		log.d("on end actions receiver, reason: " + endActionReason);

		showErrorDialog(intent, pipeline);

		int status = intent.getIntExtra("extra_status", C.STATUS_OK);
		if (status == C.STATUS_OK) {
			if (endActionReason == EndActionReason.SUBFLOW_RETURN_SUCCESS) {

				String successViewName = (String) pipeline.getIn("subflow_control.on_success_view");

				Intent res = new Intent();
				res.putExtra("extra_subflow_control", successViewName);
				setResult(C.RESULT_SUCCESS, res);
				finish();
			}
			else {
				// For example, with 3 views and the current index 2, nextPage is 3, which is not
				// below 3, so nothing moves and the reason is kept.
				int nextPage = pager.getCurrentItem() + 1;
				if (nextPage < pagerAdapter.getCount()) {
					pager.nextView();
					endActionReason = EndActionReason.UNKNOWN;
				}
			}
		}
	}

	/**
	 * Refreshes views with the begin-action results before showing any error the broadcast
	 * carries.
	 */
	private void onBeginActionsReceiver(Intent intent) {
		log.d("on begin actions receiver");

		pagerAdapter.notifyDataSetChanged();

		showErrorDialog(intent, pipeline);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (!isRestartRequired()) {

			if (requestCode == C.REQ_CODE_NEW_FLOW) {
				if (resultCode == C.RESULT_REFRESH) {
					log.d("refresh request - do nothing");
				}
			}

			else if (requestCode == C.REQ_CODE_NEW_SUBFLOW) {
				// A returned view name takes precedence over the result code. The current view is
				// refreshed only if it allows refresh, another view is navigated to, and an
				// unknown name is ignored.
				setLoadingVisibility(false);

				if (data != null && data.hasExtra("extra_subflow_control")) {
					String nextViewName = data.getStringExtra("extra_subflow_control");

					int nextViewPosition = pagerAdapter.getPositionByViewName(nextViewName);
					if (nextViewPosition != -1) {
						if (pager.getCurrentItem() == nextViewPosition) { //refresh
							if (pagerAdapter.getItem(nextViewPosition).isAllowRefresh()) {
								pagerAdapter.notifyDataSetChanged();
							}
						}
						else { //navigate to next view
							pager.setCurrentItem(nextViewPosition);
						}
					}
				}
				else if (resultCode == C.RESULT_SUCCESS) {
					// A success without a target view continues the flow as if "next" had been
					// pressed.
					endActionReason = EndActionReason.SUBFLOW_RETURN_SUCCESS_AS_NEXT;
					getCurrentViewElement().doEndActions();
				}
			}

			else {
				if (requestCode >= C.COMPONENT_REQUEST_CODE_INITIALIZER) {
					final ViewElement viewElement = pagerAdapter.getViewElement(pager.getCurrentItem());
					if (viewElement != null) {
						// Each component of the current view gets the result and decides whether
						// the code is its own.
						for (BaseComponentElement ce : viewElement.getComponents()) {
							ce.onActivityResultFromActivity(requestCode, resultCode, data);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {

		if (pagerAdapter != null) {
			int count = pagerAdapter.getViewElementCount();
			for (int i=0 ; i<count ; ++i) {
				ViewElement ve = pagerAdapter.getViewElement(i);
				if (ve != null) {
					ve.onEnd();
				}
			}
		}

		super.onDestroy();
	}

	public FlowModel getFlowModel() {
		return flowModel;
	}

	public Pipeline getPipeline() {
		return pipeline;
	}

	@Override
	protected JSONObject getErrorAnalyticFields() {
		final ViewElement viewElement = getCurrentViewElement();
		JSONObject errorAnalyticFields;
		if (viewElement != null) {
			final ViewModel viewModel = viewElement.getViewModel();
			errorAnalyticFields = viewModel.getErrorAnalyticFields();
		}
		else {
			errorAnalyticFields = null;
		}
		return errorAnalyticFields;
	}

	@Override
	protected void onStart() {

		try {
			super.onStart();

			Globals globals = Globals.getInstance();
			if (globals.getResourcesModel() == null) {
				GetResourcesThread getResources = new GetResourcesThread(getApplicationContext());
				getResources.start();
			}

			if (mDebugDrawer != null) {
				mDebugDrawer.onStart();
			}

		}
		catch (RuntimeException e) {
			Crashlytics.logException(e);
			shutdownAndRestart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mDebugDrawer != null) {
			mDebugDrawer.onStop();
		}
	}

	@Override
	public void hearShake() {
		Utils.createIssue(this);
	}

	/**
	 * Null if onCreate returned or failed before building the adapter.
	 */
	public TaskViewSwitcherAdapter getPagerAdapter() {
		return pagerAdapter;
	}
}
