/*
 * Feeds a debug-drawer panel with live diagnostics from a FlowActivity: the current flow and view
 * names, the analytics entity and last event, the server host, and a summary of the last HTTP
 * response. onCreateView inflates the panel, binds its TextViews to fields, wires the tap actions
 * and then calls refresh, which the drawer also triggers through onRefreshView. refresh reads the
 * activity and the static debug state in HttpUtils each time, so the panel shows whatever the last
 * request left there. Tapping a value copies it, opens the formatted response, or offers to reset
 * the stored server URL.
 */
package com.rennevex.util;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rennevex.activities.FlowActivity;
import com.rennevex.components.ViewElement;
import com.rennevex.model.FlowModel;
import com.rennevex.model.ViewModel;
import com.rennevex.sdk.R;
import com.rennevex.serverprotocol.HttpUtils;
import com.rennevex.serverprotocol.ServerAPI;

import io.palaima.debugdrawer.module.DrawerModule;

import org.json.JSONException;
import org.json.JSONObject;

public class RennevexFlowModule implements DrawerModule {

    /**
     * Serves both as the data source read on every refresh and as the Context for dialogs, toasts
     * and the clipboard.
     */
    private final FlowActivity flowActivity;

	public RennevexFlowModule(FlowActivity flowActivity) {
        this.flowActivity = flowActivity;
    }

	@Override public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {

        View view = layoutInflater.inflate(R.layout.debug_drawer_flow_activity, viewGroup, false);
        
        flowNameTextView = (TextView) view.findViewById(R.id.flow_name);
        viewNameTextView = (TextView) view.findViewById(R.id.view_name);

        analyticsEventTextView = (TextView) view.findViewById(R.id.analytics_event_name);
        entityIdTextView = (TextView) view.findViewById(R.id.entity_id);
        entityBusinessTextView = (TextView) view.findViewById(R.id.entity_business);

        serverUrlTextView = (TextView) view.findViewById(R.id.server_url);
        lastResponseTextView = (TextView) view.findViewById(R.id.last_response);
        lastResponseIdTextView = (TextView) view.findViewById(R.id.last_response_id);

        // One stateless listener instance is shared by the two id fields; it copies whichever
        // TextView was tapped.
        CopyTextViewToClipboard copyTextViewToClipboard = new CopyTextViewToClipboard();

        entityIdTextView.setOnClickListener(copyTextViewToClipboard);
        // Reads the debug response state when tapped, not at refresh time, so the dialog can show
        // a newer response than the summary text beside it.
        lastResponseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Context context = flowActivity;
                String body = HttpUtils.getDebugLastResponseBody();
                int code = HttpUtils.getDebugLastResponseCode();

                if (TextUtils.isEmpty(body)) {

                    Toast.makeText(context, "Response has no body (code " + code + ")", Toast.LENGTH_LONG).show();

                } else {

                    String message = body;
                    try {
                        // Objects are re-indented two spaces per level; a body that is not a JSON
                        // object, such as an array or plain text, throws and is shown raw.
                        message = new JSONObject(body).toString(2);
                    } catch (JSONException e) {
                        // leave message as is
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setTitle("Server Response (" + code + ")")
                            .setMessage(message)
                            .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                    // The message TextView is looked up only after show(), once the dialog's
                    // content exists; the null check covers a layout without that id.
                    TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                    if (messageText != null) {
                        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                    }

                }
            }
        });
        lastResponseIdTextView.setOnClickListener(copyTextViewToClipboard);

        // Fills the views at once so the panel is not blank before the first onRefreshView.
        refresh();

        return view;
    }

    /**
     * Relies on the TextView fields assigned in onCreateView; calling it before that would
     * dereference null fields.
     */
    @Override public void onRefreshView() {
        refresh();
    }

    @Override public void onStart() {

    }

    @Override public void onStop() {

    }

    private TextView flowNameTextView;
    private TextView viewNameTextView;
    private TextView analyticsEventTextView;
    private TextView entityIdTextView;
    private TextView entityBusinessTextView;
    private TextView serverUrlTextView;
    private TextView lastResponseTextView;
    private TextView lastResponseIdTextView;

    /**
     * A null flow model, view element or view model leaves the matching name empty instead of
     * failing.
     */
    private void refresh() {

        String flowName = "";
        String viewName = "";

        FlowModel flowModel = this.flowActivity.getFlowModel();
        if (flowModel != null) {
            flowName = flowModel.getName();
            ViewElement current = this.flowActivity.getCurrentViewElement();
            if (current != null) {
                ViewModel view = current.getViewModel();
                if (view != null) {
                    viewName = view.getName();
                }
            }
        }

        String serverUrl = HttpUtils.getServerUrl(this.flowActivity);

        Uri uri = Uri.parse(serverUrl);
        String serverDisplay = (uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());

        String lastResponseDisplay = formatLastResponseAndSetCallId();

        String entityId = "";
        String entityBusiness = "";
        String analyticsEvent = "";

        // Missing analytics or null values fall back to empty strings, so setText always receives
        // text.
        AnalyticsWrapper analytics = this.flowActivity.getAnalytics();
        if (analytics != null) {

            String _entityId = analytics.getEntityId();
            if (_entityId != null) {
                entityId = _entityId;
            }

            String _entityBusiness = analytics.getBusinessName();
            if (_entityBusiness != null) {
                entityBusiness = _entityBusiness;
            }

            String _analyticsEvent = analytics.getLastReportedTag();
            if (! TextUtils.isEmpty(_analyticsEvent)) {
                analyticsEvent = _analyticsEvent;
            }
        }

        // Set again on each refresh, replacing the previous listener.
        serverUrlTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new AlertDialog.Builder(flowActivity)
                        .setMessage("Reset Server Settings?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Only the stored preference is cleared; the panel keeps showing
                                // the old host until the next refresh.
                                new Prefs(flowActivity).setServerUrl("");
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });

        flowNameTextView.setText(flowName);
        viewNameTextView.setText(viewName);
        analyticsEventTextView.setText(analyticsEvent);
        entityIdTextView.setText(entityId);
        entityBusinessTextView.setText(entityBusiness);
        serverUrlTextView.setText(serverDisplay);
        lastResponseTextView.setText(lastResponseDisplay);
    }

    /**
     * Builds the status text and fills the call id view in one pass. For example, code 200 with a
     * JSON body accepted by ServerAPI.isResponseOK gives "success / 200", code 200 with plain text
     * gives "not JSON / 200", and code 404 with a body gives "not ok / 404".
     */
    private String formatLastResponseAndSetCallId() {

        /** Results will be one of:
         *      "empty / [code]"     body --> null or empty
         *      "not ok / [code]"    !(200 <= code < 300)
         *      "not JSON / [code]"  JSON.parse(body) --> FAILURE
         *      "failure / [code]"   ServerAPI.isResponseOK(body) --> false
         *      "success / [code]"   ServerAPI.isResponseOK(body) --> true
         */

        int code = HttpUtils.getDebugLastResponseCode();
        String body = HttpUtils.getDebugLastResponseBody();
        String result = "";

        String callId = "";
        // Emptiness is checked before the status code, so an empty body reports "empty" for every
        // code, errors included.
        if (TextUtils.isEmpty(body)) {
            result = "empty";
        } else if (code >= 200 && code < 300) {
            try {
                JSONObject response = new JSONObject(body);
                boolean isOk = ServerAPI.isResponseOK(response);
                result = isOk ? "success" : "failure";
                // optString yields an empty string when the key is absent.
                callId = response.optString("api_calls_id");
            } catch (JSONException e) {
                result = "not JSON";
            }
        } else {
            result = "not ok";
        }

        // Written on every call, so any outcome other than parsed JSON clears the previously shown
        // id.
        lastResponseIdTextView.setText(callId);
        result += " / " + String.valueOf(code);
        return result;
    }

	/**
	 * Copies the text the tapped view currently shows; the cast below means it must only be
	 * attached to TextViews.
	 */
	private class CopyTextViewToClipboard implements View.OnClickListener {
        @Override public void onClick(View v) {
            Context context = flowActivity;
            TextView tv = (TextView) v;
            String data = tv.getText().toString();

            // Gets a handle to the clipboard service.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText("label", data);

            // Set the clipboard's primary clip.
            clipboard.setPrimaryClip(clip);

            Toast.makeText(context, "Copied!", Toast.LENGTH_LONG).show();
		}
	}
}
