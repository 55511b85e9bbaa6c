/*
 * Base for elements that run an action when clicked. The constructor reads the action attributes
 * once. onClick passes to doSpecifiedActions, which validates the element if asked to, reports
 * analytics and chooses the click or slide action. It then builds an action bundle that also
 * updates the pipeline. The action is either posted at once as a ComponentMessageEvent or posted
 * after the component's server-side click actions succeed through ActionAsyncTask. Subclasses can
 * change clickActionAttr, actionData and the analytics prefix before calling onClick here.
 */
package com.rennevex.components;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.rennevex.activities.BaseActivity;
import com.rennevex.events.ComponentMessageEvent;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.serverprotocol.ActionAsyncTask;
import com.rennevex.serverprotocol.GenericResponseHandler;
import com.rennevex.serverprotocol.GetResourcesThread;
import com.rennevex.util.Globals;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public abstract class ClickableComponentElement extends BaseComponentElement implements View.OnClickListener {

    /**
     * Raw attribute text, parsed against the pipeline only when a click happens; subclasses may
     * replace it before delegating a click.
     */
    protected String clickActionAttr = null;
    protected String slideActionAttr = null;
    /**
     * Passed into the action bundle; subclasses can swap it through setActionData.
     */
    protected JSONObject actionData = null;
    /**
     * When true, a click goes ahead only if validateViewElement returns true.
     */
    private final boolean validator;
    private boolean asyncAction;

    //used for detection of analytics.
    private String specificAttrPrefix;

    public ClickableComponentElement(BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);
        this.slideActionAttr = getComponentAttribute("slide_action");
        this.clickActionAttr = getComponentAttribute("click_action");
        this.actionData = getComponentAttribute("action_data");
        this.validator = getComponentAttribute("validator", false);
        this.asyncAction = getComponentAttribute("async_action",false);
    }

    @Override
    public void onClick(final View v) {
        doSpecifiedActions(v);
    }


    public void doSpecifiedActions(final View v) {
        // With validator off, no validation runs. With it on, a failing validation drops the click
        // before analytics or any action.
        if (!this.validator || (this.validator && validateViewElement())) {
            reportAnalytics();
            // The attribute is parsed anew on every click and kept as it is, so a later click reads
            // the pipeline's value of then.
            String action = parseAttributeValue(this.clickActionAttr);
            //check to see if action to perform needs to be changed for swipe
            if (!TextUtils.isEmpty(this.slideActionAttr)) {
                // A set slide_action replaces the click action on every component except top_bar.
                // On top_bar it does so only when the clicked view is the button, so a tap
                // elsewhere on the bar keeps click_action.
                boolean isTopBar = getComponent().getName().equals("top_bar");
                boolean isButton = v.getId() == R.id.button;
                if (!isTopBar || isButton) {
                    action = parseAttributeValue(this.slideActionAttr);
                }
            }
            final String clickAction = action;
            // An empty action ends the click here; analytics has already been reported.
            if (!TextUtils.isEmpty(clickAction)) {

                //before click actions we need to ensure that the resources are loaded.
                if (Globals.getInstance().getResourcesModel() == null) {
                    GetResourcesThread resourcesThread = new GetResourcesThread(context.getApplicationContext());
                    resourcesThread.start();
                }
                // clean_pipeline defaults to true when the attribute is absent.
                boolean cleanPipeline = (Boolean) getComponentAttribute("clean_pipeline", true);
                final Bundle data = Utils.getActionBundleAndUpdatePipeline(
                        pipeline,
                        clickAction,
                        cleanPipeline,
                        this.actionData,
                        context);

                // Only presence is checked: report_end_flow set to false still adds the report
                // fields, provided the view model has analytic fields.
                Boolean reportEndFlow = getComponentAttribute("report_end_flow");
                if (reportEndFlow != null) {
                    JSONObject analyticsFields = getViewElement().getViewModel().getAnalyticFields();
                    if (analyticsFields != null) {
                        data.putString("extra_report_tag", "Pressed continue marketing");
                        data.putString("extra_analytics_fields",
                                Utils.getParsedAttributes(this.context, analyticsFields, pipeline).toString());
                    }
                }

                boolean asyncAction = getBooleanComponentAttribute("async_action",false);
                // The flag travels both in the bundle and, further down, to ActionAsyncTask.
                data.putBoolean("async_action",asyncAction);
                // scrollTo: actions are posted straight away, skipping server click actions and
                // leaving the view enabled.
                if (clickAction.startsWith("scrollTo:")) {
                    ComponentMessageEvent messageEvent = new ComponentMessageEvent(component.getName(), clickAction, data);
                    EventBus.getDefault().post(messageEvent);
                } else {
                    // The view is disabled to block repeat clicks while actions run; each branch
                    // below re-enables it, at once or in onSuccess or onFail.
                    v.setEnabled(false);
                    if (this.component.getClickActions().size() == 0) {
                        if (!TextUtils.isEmpty(clickAction)) {
                            ComponentMessageEvent messageEvent = new ComponentMessageEvent(this.component.getName(), clickAction, data);
                            EventBus.getDefault().post(messageEvent);
                        }
                        v.setEnabled(true);
                    } else {
                        // The flow name and element name identify which server click actions the
                        // task runs, together with the component's click action list.
                        String flowId = component.getViewModel().getFlowModel().getName();
                        String elementName = component.getName();
                        ActionAsyncTask.create(context, flowId, elementName, pipeline,
                                new GenericResponseHandler(context) {
                                    @Override
                                    public void onSuccess(JSONObject jo) {
                                        // Posts the action of this click, even if another click
                                        // came in between.
                                        ComponentMessageEvent messageEvent = new ComponentMessageEvent(component.getName(), clickAction, data);
                                        EventBus.getDefault().post(messageEvent);
                                        v.setEnabled(true);
                                    }

                                    @Override
                                    public void onFail(int status, JSONObject jo) {
                                        // On failure no event is posted; the base handler deals
                                        // with the failure and the view becomes clickable again.
                                        super.onFail(status, jo);
                                        v.setEnabled(true);
                                    }
                                },
                                component.getClickActions(), asyncAction);
                    }
                }
            }
        }
    }

    /**
     * Chooses the analytics attribute names from the prefix. With no prefix they are
     * click_action_event and click_action_analytics; a prefix of swipe gives swipe_action_event
     * and swipe_action_analytics.
     */
    protected void reportAnalytics() {
        String clickActionEventAttr;
        String clickActionAnalyticsAttr;
        if (specificAttrPrefix == null) {
            clickActionEventAttr = "click_action_event";
            clickActionAnalyticsAttr = "click_action_analytics";
        } else {
            clickActionEventAttr = specificAttrPrefix + "_action_event";
            clickActionAnalyticsAttr = specificAttrPrefix + "_action_analytics";
        }

        reportComponentAnalytics(clickActionEventAttr, clickActionAnalyticsAttr);
    }

    protected void setActionData(JSONObject jsonObject) {
        this.actionData = jsonObject;
    }

    /**
     * The listener is attached only when a click action exists, so elements without one leave
     * clicks to other views.
     */
    protected void setViewClickListener(View view) {
        if (!TextUtils.isEmpty(clickActionAttr)) {
            view.setOnClickListener(this);
        }
    }

    public String getSpecificAttrPrefix() {
        return specificAttrPrefix;
    }

    /**
     * Takes effect on the next reportAnalytics call, that is, the next click.
     */
    public void setSpecificAttrPrefix(String specificAttrPrefix) {
        this.specificAttrPrefix = specificAttrPrefix;
    }
}
