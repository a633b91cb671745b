package com.galridex.reader.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

/** Shared steps of the library tests: a signed-in user1 against the stub server. */
public final class LibraryTestSupport {

    private LibraryTestSupport() {
    }

    /** Signs user1 (or another) in as login would, with the organisation's settings stored. */
    public static StubServer signIn(String userId, String orgSettings) throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        ApplicationLevel app = ApplicationLevel.getInstance();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        // The device's id, as ANDROID_ID gives it on a phone without a telephony id.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "phone-1");
        app.setOrgId("org1");
        app.setUserId(userId);
        app.setSessionId(server.store().createSession(userId));
        JSONObject org = new JSONObject(server.store().organization("org1").toString());
        JSONObject extra = new JSONObject(orgSettings);
        for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            org.put(key, extra.get(key));
        }
        SessionUtility.getInstance(app).setOrgResponseJson(org.toString());
        return server;
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) ApplicationLevel.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** A plain activity holding the fragment, as the library tab would. */
    static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** Idles the main looper until the condition holds (background tasks talk to the server). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * Plays the system's download service for one enqueued request: fetches its URL from the stub
     * server into its destination, marks it done and broadcasts the completion.
     */
    public static int completeDownload(long id) throws Exception {
        Context context = ApplicationLevel.getInstance();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        HttpsURLConnection connection = (HttpsURLConnection) new URL(request.getUri().toString()).openConnection();
        int status = connection.getResponseCode();
        if (status == 200) {
            File destination = new File(request.getDestination().getPath());
            destination.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        request.setStatus(status == 200 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return status;
    }
}
