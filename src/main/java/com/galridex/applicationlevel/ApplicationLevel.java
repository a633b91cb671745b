package com.galridex.applicationlevel;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONObject;

/**
 * The app's Application: one instance for the process, reached through getInstance(). The
 * organisation, user and session ids live in SessionUtility, so a logged-in user stays logged in
 * across starts. The user id is read with getUserId_2(): Context already has a getUserId().
 */
public class ApplicationLevel extends Application {

    private static ApplicationLevel instance;

    public static ApplicationLevel getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    private SessionUtility session() {
        return SessionUtility.getInstance(this);
    }

    public String getOrgId() {
        return session().getOrgId();
    }

    public void setOrgId(String orgId) {
        session().setOrgId(orgId);
    }

    public String getUserId_2() {
        return session().getUserId();
    }

    public void setUserId(String userId) {
        session().setUserId(userId);
    }

    public String getSessionId() {
        return session().getAuthToken();
    }

    public void setSessionId(String sessionId) {
        session().setAuthToken(sessionId);
    }

    /** The string of a resource id; the fallback when the id is not a string of this app. */
    public String getResourceString(int resId, String fallback) {
        try {
            return getString(resId);
        } catch (android.content.res.Resources.NotFoundException e) {
            return fallback;
        }
    }
    /** The org's secure mode (its "secureMode" setting): screens then block screenshots and recording. */
    public boolean isSecureModeEnabled() {
        return session().getBooleanFromOrgByTag("secureMode");
    }

    // ---- store and purchase, assessments ----

    private ImageLoader imageLoader;

    /** Volley's image loader for NetworkImageViews, with a small in-memory cache. */
    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // A plain HttpURLConnection network: this Volley's own stacks need Apache HttpClient,
            // which the platform no longer has.
            RequestQueue queue = new RequestQueue(new NoCache(), new Network() {
                @Override
                public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                        InputStream in = null;
                        try {
                            int status = connection.getResponseCode();
                            in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                            byte[] body = in == null ? new byte[0] : IOUtils.toByteArray(in);
                            if (status >= 400) {
                                throw new VolleyError(new NetworkResponse(status, body, new HashMap<String, String>(), false));
                            }
                            return new NetworkResponse(status, body, new HashMap<String, String>(), false);
                        } finally {
                            IOUtils.closeQuietly(in);
                            connection.disconnect();
                        }
                    } catch (IOException e) {
                        throw new VolleyError(e);
                    }
                }
            });
            queue.start();
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);
            imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public String getAuthToken() {
        return getSessionId();
    }

    /** The string resource formatted with the arguments; the key names it for localisation. */
    public String getFormattedResourceString(int resId, String key, Object... args) {
        return getString(resId, args);
    }
    /** As getLocalizedString, formatted with one argument. */
    public String getLocalizedFormattedText(int resId, String key, String arg) {
        return getFormattedString(resId, key, arg);
    }

    // ---- device (as ApiClient sends it) ----

    public String getAppVersion() {
        return Utility.getAppVersion(this);
    }

    public String getDeviceName() {
        return Utility.getDeviceName();
    }

    public String getOsVersion() {
        return Utility.getOsVersion();
    }

    // ---- the logged-in user, as the login screens store it ----

    public void setAuthToken(String authToken) {
        session().setAuthToken(authToken);
    }

    /** The login screens' other name for the auth token. */
    public void setUserToken(String userToken) {
        setAuthToken(userToken);
    }

    public void setSessionToken(String sessionToken) {
        session().putValue("sessionToken", sessionToken);
    }

    public void setUserType(String userType) {
        session().putValue("userType", userType);
    }

    public void setUserRoles(String userRoles) {
        session().putValue("userRoles", userRoles);
    }

    public void setUserName(String userName) {
        session().setUserValue("fname", userName);
    }

    public void setUserPhone(String userPhone) {
        session().setUserValue("phone", userPhone);
    }

    public void setUserEmail(String userEmail) {
        if (userEmail != null) {
            session().setUserEmail(userEmail);
        }
    }

    /** The org's analytics switch (login settings "analyticsEnabled"). */
    public boolean isAnalyticsEnabled() {
        return session().getConfigBoolean("analyticsEnabled", false);
    }

    public boolean isSegmentEnabled() {
        return isAnalyticsEnabled();
    }

    /** The org's web address, e.g. "https://courses.example". */
    public String getBaseUrl() {
        return session().getBaseUrl();
    }

    // ---- localized labels ----

    /**
     * The label for key: the org's own wording when its settings carry a "labels" object with
     * that key, else the app's string resource id.
     */
    public String getLocalizedString(int id, String key) {
        try {
            JSONObject labels = session().getOrgResponseJson().optJSONObject("labels");
            if (labels != null && key != null && labels.has(key)) {
                return labels.optString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getResources().getString(id);
    }

    /** The newer screens' name for getLocalizedString. */
    public String getLabel(int id, String key) {
        return getLocalizedString(id, key);
    }

    public String getLocalizedText(int id, String key) {
        return getLocalizedString(id, key);
    }

    public String getString(int id, String key) {
        return getLocalizedString(id, key);
    }

    /** The label for key with arg put in its place holder. */
    public String getFormattedString(int id, String key, String arg) {
        return String.format(getLocalizedString(id, key), arg);
    }

    public String getFormattedText(int id, String key, String arg) {
        return getFormattedString(id, key, arg);
    }

    public String getSpString(int id, String key, String arg) {
        return getFormattedString(id, key, arg);
    }

    // ==== home (HomeActivity) ====
    private volatile int discussionNotificationCount;

    /**
     * Fetches, in the background, how many discussion notifications the logged-in user has
     * not read (GET discussions/notificationCount); getDiscussionNotificationCount() holds it.
     */
    public void fetchDiscussionNotificationAndBadgeCount() {
        if (!session().isLoggedIn()) {
            return;
        }
        new Thread(() -> {
            try {
                com.galridex.reader.network.ServiceResponse response =
                        com.galridex.reader.network.ApiClient.doGetRequest("discussions/notificationCount", new java.util.HashMap<>());
                if (response != null && response.getStatusCode() == 200) {
                    discussionNotificationCount = new org.json.JSONObject(response.getResponse()).optInt("count", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "discussion-count").start();
    }

    public int getDiscussionNotificationCount() {
        return discussionNotificationCount;
    }
    // ==== end home ====

    // ==== live classes ====
    /** The organization's "blockScreenshot" setting: when on, screens of paid content set FLAG_SECURE. */
    public boolean isScreenshotBlocked() {
        return session().getConfigBoolean("blockScreenshot", false);
    }
    // ==== end live classes ====
    // ==== community ====
    /** The label for key with arg in its place holder; a null arg leaves it empty. */
    public String getFormattedLabel(int id, String key, String arg) {
        return String.format(getLocalizedString(id, key), arg == null ? "" : arg);
    }
    // ==== end community ====
}
