/*
 * Stand-in for the Facebook SDK's CallbackManager (Facebook login is not part of this build). It
 * hands the result of the login screen that LoginManager started to the registered callback:
 * RESULT_OK with "access_token" and "user_id" extras is a success, an "error" extra an error, and
 * anything else a cancel.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                private FacebookCallback<LoginResult> callback;

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode != LoginManager.REQUEST_CODE) {
                        return false;
                    }
                    FacebookCallback<LoginResult> cb = callback != null ? callback : LoginManager.getInstance().callbackFor(this);
                    if (cb == null) {
                        return true;
                    }
                    if (data != null && data.hasExtra("error")) {
                        cb.onError(new FacebookException(data.getStringExtra("error")));
                    } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
                        cb.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"))));
                    } else {
                        cb.onCancel();
                    }
                    return true;
                }
            };
        }
    }
}
