package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager: the sign-in service can't be had here; a login
 * succeeds at once with a local token carrying the requested permissions, delivered as the SDK
 * does, as an activity result through the CallbackManager last registered. The user id is
 * GraphRequest.ME's "id" when a test set one.
 */
public class LoginManager {
    static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    private CallbackManager callbackManager;
    private AccessToken pending;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new LoginResult(pending));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    /**
     * The activity is ignored here, while the SDK starts its login screen from it.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        pending = null;
    }

    private void logIn(Collection<String> permissions) {
        Object id = GraphRequest.ME.get("id");
        pending = new AccessToken("local-token", id != null ? id.toString() : "local-user", permissions);
        final CallbackManager manager = callbackManager;
        new Handler(Looper.getMainLooper()).post(() -> manager.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null));
    }
}
