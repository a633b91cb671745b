package com.galridex.applicationlevel;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import com.galridex.reader.utility.SessionUtility;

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

    // ---- course contents ----

    private ImageLoader imageLoader;

    /** Volley's image loader for NetworkImageViews, with a small in-memory cache. */
    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            RequestQueue queue = Volley.newRequestQueue(this);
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

    /**
     * The text of a string resource. The key names the same text in the organisation's
     * translations ("localizedStrings" in its settings), which win when they have it.
     */
    public String getLocalizedString(int resId, String key) {
        String localized = localized(key);
        return localized.isEmpty() ? getString(resId) : localized;
    }

    public String getLocalizedText(int resId, String key) {
        return getLocalizedString(resId, key);
    }

    /** As getLocalizedString, formatted with one argument. */
    public String getLocalizedFormattedText(int resId, String key, String arg) {
        String localized = localized(key);
        return localized.isEmpty() ? getString(resId, arg) : String.format(localized, arg);
    }

    private String localized(String key) {
        try {
            org.json.JSONObject strings = session().getOrgResponseJson().optJSONObject("localizedStrings");
            return strings == null ? "" : strings.optString(key, "");
        } catch (org.json.JSONException e) {
            return "";
        }
    }
}
