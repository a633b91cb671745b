package com.galridex.reader.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.galridex.learn.reader.R;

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
        details.put("user_id", getUserId());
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

    public String getDownloadedBooksBasePath(String productType) {
        String path = get(KEY_DOWNLOAD_PATH + productType);
        if (path.isEmpty()) {
            File base = context.getExternalFilesDir(null);
            path = new File(base != null ? base : context.getFilesDir(), productType).getAbsolutePath();
        }
        return path;
    }

    // ---- store and purchase ----

    private static final String KEY_COUNTRY_CODE = "countryCode";
    private static final String KEY_DOWNLOADED_COURSES = "downloadedCourses";
    private static final String KEY_STORE_GUIDE = "storeGuidePending";
    private static final String KEY_ORDER_DATA = "orderData";

    /** Whether store prices are per country (the org's countryPricing flag). */
    public boolean isCountryCodeRequired() {
        return getBooleanFromOrgByTag("countryPricing");
    }

    /** The user's country code for store prices, e.g. "IN"; null when none is known. */
    public String getCountryCode() {
        String code = get(KEY_COUNTRY_CODE);
        return code.isEmpty() ? null : code;
    }

    public void setCountryCode(String countryCode) {
        put(KEY_COUNTRY_CODE, countryCode);
    }

    /** The org's currency symbol; empty when the org names none (callers then use R.string.currency_symbol). */
    public String getCurrencySymbol() {
        return getOrganizationInfoByString("currencySymbol");
    }

    /** Comma-separated ids of the courses downloaded on this device. */
    public String getDownloadedCoursesIdList() {
        return get(KEY_DOWNLOADED_COURSES);
    }

    public boolean hasStoreCourses() {
        return getBooleanFromOrgByTag("hasStoreCourses");
    }

    /** The org JSON as stored, as text. */
    public String getOrganization() {
        return prefs.getString(KEY_ORG_JSON, "{}");
    }

    public String getOrgAlias() {
        return getOrganizationInfoByString("alias");
    }

    public boolean isCoursePlatform() {
        return getBooleanFromOrgByTag("isCoursePlatform");
    }

    /** True until the store guide has been shown once on this device. */
    public boolean isUserGuideShownOnStore() {
        return prefs.getBoolean(KEY_STORE_GUIDE, true);
    }

    public void updateUserGuideFlagForStore(boolean pending) {
        prefs.edit().putBoolean(KEY_STORE_GUIDE, pending).apply();
    }

    /** A field of the logged-in user's JSON as text, "" when absent. */
    public String getUserInfoByStringKey(String key) {
        return getJson(KEY_USER_JSON).optString(key, "");
    }

    public void saveUserInPrefs(String userJson) {
        setUserJson(userJson);
    }

    /** The payment gateway the org checks out with (its paymentGateway setting). */
    public String getPaymentGateway() {
        String gateway = getOrganizationInfoByString("paymentGateway");
        return gateway.isEmpty() ? "ccavenue" : gateway;
    }

    /** The host of the app's server, as the payment page is loaded from it. */
    public String getApiDomain() {
        return "courses.example";
    }
}
