package com.galridex.reader.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.galridex.learn.reader.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

/**
 * The app's stored session, in SharedPreferences: the organisation and its settings (the org JSON
 * that the server answers), the logged-in user and its credentials, the device id, course
 * validity (viewing hours) and saved course reports.
 */
public class SessionUtility {

    private static final String PREFS_NAME = "galridex_session";
    private static final String KEY_ORG_ID = "orgId";
    private static final String KEY_ORG_JSON = "orgJson";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_USER_JSON = "userJson";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_PUB_ID = "instituteLoginPubId";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_VALIDITY = "validityJson";
    private static final String KEY_COURSE_REPORTS = "courseReports";
    private static final String KEY_DOWNLOAD_PATH = "downloadPath_";

    private static SessionUtility instance;

    private final Context context;
    private final SharedPreferences prefs;

    private SessionUtility(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SessionUtility getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SessionUtility(context);
        }
        return instance;
    }

    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value == null ? "" : value).apply();
    }

    private JSONObject getJson(String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // ---- organisation ----

    /** The organisation this app is built for, until the server names another. */
    public String getOrgId() {
        return prefs.getString(KEY_ORG_ID, context.getString(R.string.org_id));
    }

    public void setOrgId(String orgId) {
        put(KEY_ORG_ID, orgId);
    }

    public JSONObject getOrgResponseJson() throws JSONException {
        return new JSONObject(prefs.getString(KEY_ORG_JSON, "{}"));
    }

    public void setOrgResponseJson(String orgJson) {
        put(KEY_ORG_JSON, orgJson);
    }

    public boolean getBooleanFromOrgByTag(String tag) {
        return getJson(KEY_ORG_JSON).optBoolean(tag, false);
    }

    public String getOrganizationInfoByString(String key) {
        return getJson(KEY_ORG_JSON).optString(key, "");
    }

    public String getOrgSecondLevelObjectValueByKey(String objectKey, String key) {
        JSONObject object = getJson(KEY_ORG_JSON).optJSONObject(objectKey);
        return object == null ? "" : object.optString(key, "");
    }

    // ---- user ----

    public String getUserId() {
        return get(KEY_USER_ID);
    }

    public void setUserId(String userId) {
        put(KEY_USER_ID, userId);
    }

    public String getAuthToken() {
        return get(KEY_AUTH_TOKEN);
    }

    public void setAuthToken(String authToken) {
        put(KEY_AUTH_TOKEN, authToken);
    }

    public boolean isLoggedIn() {
        return !getUserId().isEmpty() && !getAuthToken().isEmpty();
    }

    /** Keeps the credentials that ApiClient logs in with again when a session times out. */
    public void saveLogin(String email, String password, String phone, String pubId, String userName, String userPhone) {
        prefs.edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_PHONE, userPhone != null && !userPhone.isEmpty() ? userPhone : phone)
                .putString(KEY_PUB_ID, pubId == null ? "" : pubId)
                .putString(KEY_USER_NAME, userName)
                .apply();
    }

    public HashMap<String, Object> getUserDetails() {
        HashMap<String, Object> details = new HashMap<>();
        details.put("email", get(KEY_EMAIL));
        details.put("password", get(KEY_PASSWORD));
        details.put("organisation_id", getOrgId());
        return details;
    }

    public String getInstituteLoginPubId() {
        return get(KEY_PUB_ID);
    }

    public void setUserJson(String userJson) {
        put(KEY_USER_JSON, userJson);
    }

    public boolean getBooleanFromUserJson(String key) {
        return getJson(KEY_USER_JSON).optBoolean(key, false);
    }

    // ---- device ----

    public String getDeviceIdFromPrefs() throws JSONException {
        return new JSONObject(prefs.getString(KEY_DEVICE, "{}")).optString("deviceId", "");
    }

    public void saveDeviceIdInPrefs(String deviceId) {
        try {
            put(KEY_DEVICE, new JSONObject().put("deviceId", deviceId).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- course validity (viewing hours, in seconds) ----

    /** The seconds left on a course, or null when nothing is stored for it. */
    public Integer getTimeRemaining(String courseId) {
        JSONObject entry = getJson(KEY_VALIDITY).optJSONObject(courseId);
        return entry == null ? null : entry.optInt("timeRemaining");
    }

    /** Stores the seconds left on a course; false when they are used up. */
    public boolean updateValidityJson(String courseId, int timeRemaining, boolean offlineOverrideFlag) {
        JSONObject validity = getJson(KEY_VALIDITY);
        try {
            validity.put(courseId, new JSONObject()
                    .put("timeRemaining", timeRemaining)
                    .put("offlineOverrideFlag", offlineOverrideFlag));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put(KEY_VALIDITY, validity.toString());
        return timeRemaining > 0;
    }

    public void removeCourseFromValidityJson(String courseId) {
        JSONObject validity = getJson(KEY_VALIDITY);
        validity.remove(courseId);
        put(KEY_VALIDITY, validity.toString());
    }

    public void saveCourseReportJsonArray(String courseId, JSONObject report) {
        JSONObject reports = getJson(KEY_COURSE_REPORTS);
        try {
            reports.put(courseId, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put(KEY_COURSE_REPORTS, reports.toString());
    }

    // ---- downloads ----

    /**
     * Where downloaded items of a product type are kept: "<base>/<userId>/<id>". Every type but
     * "sdcard" shares the folder saved under "" (DownloadManager's "<external files>/Download");
     * "sdcard" is the folder the user picked, empty until one is picked.
     */
    public String getDownloadedBooksBasePath(String productType) {
        String path = get(KEY_DOWNLOAD_PATH + productType);
        if (path.isEmpty() && "sdcard".equalsIgnoreCase(productType)) {
            return path;
        }
        if (path.isEmpty()) {
            path = get(KEY_DOWNLOAD_PATH);
        }
        if (path.isEmpty()) {
            File base = context.getExternalFilesDir(null);
            path = new File(base != null ? base : context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        return path;
    }

    public void setDownloadedBooksBasePath(String path, String productType) {
        put(KEY_DOWNLOAD_PATH + productType, path);
    }

    // ---- course contents: downloaded courses and their items, reports, analytics ----
    // (the download-list members below are the same as the library's)

    private static final String KEY_DOWNLOADED_COURSES = "downloadedCourses";
    private static final String KEY_COURSE_DOWNLOAD_COUNTS = "courseDownloadCounts";
    private static final String KEY_COURSE_ANALYTICS = "courseAnalytics";
    private static final String KEY_COURSE_PLAYER_GUIDE = "coursePlayerGuidePending";
    private static final String KEY_DOWNLOAD_META = "itemDownloadMeta";
    private static final String KEY_PENDING_ITEM_DOWNLOAD = "pendingItemDownload";
    private static final String KEY_DOWNLOADED_VIDEOS = "downloadedVideoIds";

    /** The ids of the courses downloaded on this device, comma separated ("" when none). */
    public String getDownloadedCoursesIdList() {
        return get(KEY_DOWNLOADED_COURSES);
    }

    public void updateCourseDownLoadList(String courseId) {
        put(KEY_DOWNLOADED_COURSES, addToList(get(KEY_DOWNLOADED_COURSES), courseId));
    }

    public void removeCourseFromDownloadedCourseList(String courseId) {
        put(KEY_DOWNLOADED_COURSES, removeFromList(get(KEY_DOWNLOADED_COURSES), courseId));
    }

    private static String addToList(String list, String id) {
        java.util.List<String> ids = splitList(list);
        if (!ids.contains(id)) {
            ids.add(id);
        }
        return android.text.TextUtils.join(",", ids);
    }

    private static String removeFromList(String list, String id) {
        java.util.List<String> ids = splitList(list);
        ids.remove(id);
        return android.text.TextUtils.join(",", ids);
    }

    private static java.util.List<String> splitList(String list) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String id : list.split("\\s*,\\s*")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The server's list of this user's downloads, [{"courseId", "devices": [{"deviceId",
     * "model"}]}], as the download and remove calls answer it.
     */
    public void saveCourseDownloadCountJson(String downloadedCourses) {
        put(KEY_COURSE_DOWNLOAD_COUNTS, downloadedCourses);
    }

    /** On how many devices the user holds this course. */
    public int getCourseDownloadCountByCourseId(String courseId) {
        JSONArray devices = devicesOf(KEY_COURSE_DOWNLOAD_COUNTS, "courseId", courseId);
        return devices == null ? 0 : devices.length();
    }

    /** True when this device already holds one of the course's download slots. */
    public boolean isCourseDownloadableByDeviceId(String courseId, String deviceId) {
        return hasDevice(devicesOf(KEY_COURSE_DOWNLOAD_COUNTS, "courseId", courseId), deviceId);
    }

    private JSONArray devicesOf(String key, String idField, String id) {
        try {
            JSONArray entries = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null && id.equals(entry.optString(idField))) {
                    return entry.optJSONArray("devices");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean hasDevice(JSONArray devices, String deviceId) {
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device != null && device.optString("deviceId").equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    /** The stored report of a course (as the server's courses/<id>/report/get answers it), or null. */
    public JSONObject getCourseReportJsonObjByCourseId(String courseId) {
        return getJson(KEY_COURSE_REPORTS).optJSONObject(courseId);
    }

    /** True until the course guide has been shown once on this device. */
    public boolean isUserGuideShownOnCoursePlayer() {
        return prefs.getBoolean(KEY_COURSE_PLAYER_GUIDE, true);
    }

    public void updateUserGuideFlagForCoursePlayer(boolean pending) {
        prefs.edit().putBoolean(KEY_COURSE_PLAYER_GUIDE, pending).apply();
    }

    /**
     * Opens a study session of a course for the offline analytics that are uploaded later:
     * {courseId: {"title", "sessions": [{"start", "offline"}]}}.
     */
    public void startCourseAnalyticsSession(String courseId, String title, boolean offline) {
        JSONObject analytics = getJson(KEY_COURSE_ANALYTICS);
        try {
            JSONObject course = analytics.optJSONObject(courseId);
            if (course == null) {
                course = new JSONObject();
                analytics.put(courseId, course);
            }
            course.put("title", title);
            JSONArray sessions = course.optJSONArray("sessions");
            if (sessions == null) {
                sessions = new JSONArray();
                course.put("sessions", sessions);
            }
            sessions.put(new JSONObject().put("start", System.currentTimeMillis()).put("offline", offline));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put(KEY_COURSE_ANALYTICS, analytics.toString());
    }

    /** Course analytics recorded offline and not yet uploaded (a JSON object keyed by course), or "". */
    public String getCourseAnalyticsJson() {
        return get(KEY_COURSE_ANALYTICS);
    }

    /** What a running item download is for (course, item, paths), kept under the item id. */
    public void saveDownloadMetaData(String itemId, String metaJson) {
        JSONObject meta = getJson(KEY_DOWNLOAD_META);
        try {
            meta.put(itemId, metaJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put(KEY_DOWNLOAD_META, meta.toString());
    }

    public String getDownLoadMetaDataByItemId(String itemId) {
        return getJson(KEY_DOWNLOAD_META).optString(itemId, "");
    }

    /** The running item download, {"item_id", "pending_download_id"}, or "". */
    public void savePendingItemDownloadJson(String pending) {
        put(KEY_PENDING_ITEM_DOWNLOAD, pending);
    }

    public String getPendingItemDownloadJson() {
        return get(KEY_PENDING_ITEM_DOWNLOAD);
    }

    /** The ids of the videos downloaded on this device, comma separated. */
    public String getDownloadedVideoIdList() {
        return get(KEY_DOWNLOADED_VIDEOS);
    }

    public void addDownloadedVideoIdList(String videoId) {
        put(KEY_DOWNLOADED_VIDEOS, addToList(get(KEY_DOWNLOADED_VIDEOS), videoId));
    }

    public void removeVideoFromDownloadedVideoIdList(String videoId) {
        put(KEY_DOWNLOADED_VIDEOS, removeFromList(get(KEY_DOWNLOADED_VIDEOS), videoId));
    }
}
