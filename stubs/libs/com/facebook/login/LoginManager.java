/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook login is not part of this build): a
 * login opens the Facebook login screen (action "com.facebook.sdk.LOGIN") for a result, which the
 * CallbackManager hands to the registered callback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public class LoginManager {

    public static final int REQUEST_CODE = 64206;
    public static final String LOGIN_ACTION = "com.facebook.sdk.LOGIN";

    private static LoginManager instance;
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new IdentityHashMap<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public FacebookCallback<LoginResult> callbackFor(CallbackManager callbackManager) {
        return callbacks.get(callbackManager);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
