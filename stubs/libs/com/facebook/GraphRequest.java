/*
 * Stand-in for the Facebook SDK's GraphRequest (Facebook login is not part of this build): a
 * "me" request answers, on the main thread, with the token's user id as "id".
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers with no network call and ignores the parameters, so only "id" is filled, unlike the
     * SDK, which fetches the requested fields from the Graph API.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = new JSONObject();
            try {
                if (accessToken != null && accessToken.getUserId() != null) {
                    me.put("id", accessToken.getUserId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onCompleted(me, new GraphResponse(me));
        });
    }
}
