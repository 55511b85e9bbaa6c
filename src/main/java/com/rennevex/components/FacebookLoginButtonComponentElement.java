/*
 * Runs a Facebook login from a custom button and stores the results in the pipeline. The
 * constructor reads the read and publish permission lists and the requested profile fields from
 * attributes, and registers login callbacks with the activity's callback manager. A click logs in
 * with the publish permissions if any are configured, otherwise with the read permissions. On
 * success it stores the method, the token and the granted and declined permissions, then requests
 * the user's profile with the configured fields. A returned profile is stored as "facebook_info"
 * and the button's actions run on the UI thread.
 */
package com.rennevex.components;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.rennevex.activities.BaseActivity;
import com.rennevex.model.ComponentModel;
import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.JsonUtils;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookLoginButtonComponentElement extends ClickableComponentElement {
    public static final String FACEBOOK = "facebook";
    private static final Logger log = Logger.getLogger(FacebookLoginButtonComponentElement.class);

    private LinearLayout button;
    
    /**
     * Each list falls back to an empty list when its attribute is absent, so the later isEmpty and
     * join calls never get null.
     */
    protected List<String> readPermissions;
    protected List<String> publishPermissions;
    protected List<String> dataFields;

    private String facebookIconUrl;

    public FacebookLoginButtonComponentElement(final BaseActivity context, ComponentModel component, Pipeline pipeline) {
        super(context, component, pipeline);

        // The "permissions" attribute is required, because optJSONArray is called on it without a
        // null check.
        JSONObject permissionsObject = getComponentAttribute("permissions");

        JSONArray readJson = permissionsObject.optJSONArray("read");
        JSONArray publishJson = permissionsObject.optJSONArray("publish");
        JSONArray facebookInfoJson = getComponentAttribute("facebook_info");

        if (readJson != null)
            this.readPermissions = JsonUtils.arrayToStringList(readJson);
        else
            this.readPermissions = Collections.emptyList();

        if (publishJson != null)
            this.publishPermissions = JsonUtils.arrayToStringList(publishJson);
        else
            this.publishPermissions = Collections.emptyList();

        if (facebookInfoJson != null)
            this.dataFields = JsonUtils.arrayToStringList(facebookInfoJson);
        else
            this.dataFields = Collections.emptyList();

        this.facebookIconUrl = getComponentAttribute("icon");

        // Success is moved to the UI thread before it touches the pipeline and starts the profile
        // request; cancel and error are handled on the thread that delivers them.
        LoginManager.getInstance().registerCallback(context.getFacebookCallbackManager(),
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onFacebookLoginSuccess(loginResult);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        onFacebookLoginCancel();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        onFacebookLoginError(e);
                    }
                });
    }

	@Override
	public View getView(ViewGroup parent) {
        View v = inflateDefaultLayout();

        button = ViewUtils.viewById(v,R.id.button);
        TextView textView = ViewUtils.viewById(button,R.id.text);
        ImageView facebookIcon = ViewUtils.viewById(button,R.id.facebook_icon);

        String textValue = getStringComponentAttribute("value");
        textView.setText(textValue);
        ImageFetcher.getAsyncImageView(context,facebookIconUrl,facebookIcon);

        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) facebookIcon.getLayoutParams();
            // In RTL layouts a start margin of 15 pixels separates the icon from the text.
            params.setMarginStart(15);
            facebookIcon.setLayoutParams(params);
        }

        // The cast requires "text_size" to be stored as a floating-point number.
        double textSize = (Double)(getComponentAttribute("text_size"));
        String textColorValue = getComponentAttribute("text_color");
        int textColor = ViewUtils.parseColor(textColorValue);
        String textStyle = getComponentAttribute("text_style");

        textView.setTextSize(ViewUtils.fromComponentTextSizeToSP(context,textSize));
        textView.setTextColor(textColor);
        ViewUtils.applyTextViewStyle(textView,textStyle);

        button.setOnClickListener(this);

        String gravityValue = getStringComponentAttribute("gravity");
        int gravity = ViewUtils.fromComponentGravityToViewGravity(gravityValue);

        button.setGravity(gravity);

        // The button starts disabled; onComponentChanged is where it gets enabled.
        button.setEnabled(false);

        return v;
	}

    @Override
    public void onClick(View v) {
        // The identity hash tells several element instances apart in the log.
        log.d("CLICKED!!! " + System.identityHashCode(this));

        // Publish permissions take priority: if both lists are set, only the publish permissions
        // are requested.
        if (!publishPermissions.isEmpty()) {
            LoginManager.getInstance().logInWithPublishPermissions(context, publishPermissions);
        }
        else {
            LoginManager.getInstance().logInWithReadPermissions(context, readPermissions);
        }
    }

    @Override
    protected void onComponentChanged() {
        super.onComponentChanged();

        // Enables the login button that getView left disabled.
        button.setEnabled(true);
    }

    @Override
    protected String[] getTranslateAttributes() {
        return new String[] { "icon" };
    }

    private void onFacebookLoginError(FacebookException e) {
        log.e("LOGIN - ERROR: " + e.getMessage(), e);
        Utils.showToast(context, e.getMessage());
    }

    private void onFacebookLoginCancel() {
        log.d("LOGIN - CANCEL");
        Utils.showToast(context, "Facebook request canceled");
    }

    private void onFacebookLoginSuccess(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        log.d("LOGIN SUCCESS " + accessToken.toString());
        log.d("LOGIN user id " + accessToken.getUserId());

        // The keys "method", "facebook_token", "facebook_permissions" and
        // "facebook_declined_permissions" are set before the profile request, so they stay in the
        // pipeline even if that request fails.
        pipeline.addOut("method", "facebook");
        pipeline.addOut("facebook_token", accessToken.getToken());

        Set<String> permissions = accessToken.getPermissions();
        log.d("permissions: " + permissions);
        log.d("declined permissions: " + accessToken.getDeclinedPermissions());

        JSONArray permissionsJson = new JSONArray(permissions);
        pipeline.addOut("facebook_permissions", permissionsJson);
        JSONArray declinedPermissionsJson = new JSONArray(accessToken.getDeclinedPermissions());
        pipeline.addOut("facebook_declined_permissions", declinedPermissionsJson);

        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                onFacebookMeRequestCompleted(jsonObject, graphResponse);
            }
        });

        Bundle parameters = new Bundle();
        // Fields are sent comma-joined, so ["id","name","email"] becomes "id,name,email"; an empty
        // list sends an empty string.
        parameters.putString("fields", TextUtils.join(",", dataFields));
        request.setParameters(parameters);
        request.executeAsync();
    }

    private static List<String> getMissing(Set<String> permissions, List<String> requested) {
        List<String> result = new ArrayList<>();
        for (String s : requested) {
            if (!permissions.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Errors and empty results are only logged, so no "facebook_info" is stored and no actions
     * run.
     */
    private void onFacebookMeRequestCompleted(final JSONObject jsonObject, GraphResponse graphResponse) {
        FacebookRequestError error = graphResponse.getError();
        if (error != null) {
            log.e("Me request error: " + error.toString());
        }
        else if (jsonObject == null) {
            log.e("Me request without result");
        }
        else {
            log.d("Me request result: " + jsonObject);

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The profile is stored before the actions run, so those actions can read it
                    // from the pipeline.
                    pipeline.addOut("facebook_info", jsonObject);
                    doSpecifiedActions(button);
                }
            });
        }
    }
}
