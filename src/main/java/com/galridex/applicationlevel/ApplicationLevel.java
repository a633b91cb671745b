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

    // ---- store and purchase ----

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
                        int status = connection.getResponseCode();
                        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                        byte[] body = in == null ? new byte[0] : IOUtils.toByteArray(in);
                        if (status >= 400) {
                            throw new VolleyError(new NetworkResponse(status, body, new HashMap<String, String>(), false));
                        }
                        return new NetworkResponse(status, body, new HashMap<String, String>(), false);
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
}
