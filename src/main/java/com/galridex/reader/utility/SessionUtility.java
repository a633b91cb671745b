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

    /** Sets one field of the JSON object stored under a preference key. */
    private void putInJson(String prefKey, String name, Object value) {
        JSONObject object = getJson(prefKey);
        try {
            object.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put(prefKey, object.toString());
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
        putInJson(KEY_COURSE_REPORTS, courseId, report);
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

    // ---- store and purchase ----

    private static final String KEY_STORE_GUIDE = "storeGuidePending";
    private static final String KEY_ORDER_DATA = "orderData";

    /** Whether store prices are per country (the org's countryPricing flag). */
    public boolean isCountryCodeRequired() {
        return getBooleanFromOrgByTag("countryPricing");
    }

    /** The org's currency symbol; empty when the org names none (callers then use R.string.currency_symbol). */
    public String getCurrencySymbol() {
        return getOrganizationInfoByString("currencySymbol");
    }

    public boolean hasStoreCourses() {
        return getBooleanFromOrgByTag("hasStoreCourses");
    }

    /** The org JSON as stored, as text. */
    public String getOrganization() {
        return prefs.getString(KEY_ORG_JSON, "{}");
    }

    /** The org's short name in its static pages' addresses ("alias"), else its id. */
    public String getOrgAlias() {
        String alias = getOrganizationInfoByString("alias");
        return alias.isEmpty() ? getOrgId() : alias;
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

    /** The store's currency symbol (the newer screens' name for getCurrencySymbol). */
    public String getCurrency() {
        return getCurrencySymbol();
    }

    /** Whether the user's country is known, for country prices. */
    public boolean hasCountry() {
        return getCountryCode() != null;
    }

    public String getCountry() {
        return getCountryCode();
    }

    /** How the org prices its store: its pricingPreference, else "country" when prices are per country, else "default". */
    public String getPricingPreference() {
        String preference = getOrganizationInfoByString("pricingPreference");
        if (!preference.isEmpty()) {
            return preference;
        }
        return isCountryCodeRequired() ? "country" : "default";
    }

    /** Whether a checkout has stored its order (OrderDetailsActivity: the lines and the billing details). */
    public boolean hasOrderData() {
        return !get(KEY_ORDER_DATA).isEmpty();
    }

    /** The stored order as JSON text, "" when none. */
    public String getOrderData() {
        return get(KEY_ORDER_DATA);
    }

    public void saveOrderData(String orderData) {
        put(KEY_ORDER_DATA, orderData);
    }

    /** A subscription setting kept on this device (e.g. recurSubscriptionPlan2), "" when unset. */
    public String getSubscriptionValue(String key) {
        return getPreference(key);
    }
    // ---- course contents: the course guide, item downloads, offline analytics sessions ----
    // (the course download lists and reports are the library's, below)

    private static final String KEY_COURSE_PLAYER_GUIDE = "coursePlayerGuidePending";
    private static final String KEY_DOWNLOAD_META = "itemDownloadMeta";
    private static final String KEY_PENDING_ITEM_DOWNLOAD = "pendingItemDownload";
    private static final String KEY_DOWNLOADED_VIDEOS = "downloadedVideoIds";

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

    /** What a running item download is for (course, item, paths), kept under the item id. */
    public void saveDownloadMetaData(String itemId, String metaJson) {
        putInJson(KEY_DOWNLOAD_META, itemId, metaJson);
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

    // ---- login: the org's login settings, the user's country and login state ----
    // The login screens were written with more than one name for several of these; each second
    // name is noted as such and does the same.

    private static final String KEY_LOGIN_SETTINGS = "loginSettings";

    /** Any stored string value by key (e.g. "sessionToken", "userType"). */
    public void putValue(String key, String value) {
        put(key, value);
    }

    /** Stores the org's login settings as the server answers them (JSON). */
    public void setLoginSettings(String settingsJson) {
        put(KEY_LOGIN_SETTINGS, settingsJson);
    }

    private Object config(String key) {
        Object value = getJson(KEY_LOGIN_SETTINGS).opt(key);
        return value != null ? value : getJson(KEY_ORG_JSON).opt(key);
    }

    /** A login/org setting as text ("" when unset), from the login settings, then the org. */
    public String getConfigString(String key) {
        Object value = config(key);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    // ==== live classes ====
    public String getConfigValue(String key) {
        return getConfigString(key);
    }
    // ==== end live classes ====

    public String getStringPref(String key) {
        return getConfigString(key);
    }

    /** A field of the user's record (e.g. "phone", "fname"), else the login/org setting. */
    public String getStringValue(String key) {
        JSONObject user = getJson(KEY_USER_JSON);
        return user.has(key) ? user.optString(key, "") : getConfigString(key);
    }

    /** A setting that is on when it is true or the text "true" (any case). */
    public boolean getConfigBoolean(String key, boolean defaultValue) {
        Object value = config(key);
        if (value == null || value == JSONObject.NULL) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(String.valueOf(value));
    }

    public boolean isConfigEnabled(String key) {
        return getConfigBoolean(key, false);
    }

    public boolean getBooleanValue(String key) {
        return getConfigBoolean(key, false);
    }

    public boolean getNestedConfigBoolean(String objectKey, String key, boolean defaultValue) {
        Object object = config(objectKey);
        if (object instanceof JSONObject && ((JSONObject) object).has(key)) {
            return ((JSONObject) object).optBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public boolean isPhoneLoginV2Enabled() {
        return getConfigBoolean("phoneLoginV2", false);
    }

    public boolean isPhoneEnabled() {
        return isPhoneLoginV2Enabled();
    }

    public boolean isNewLoginUiEnabled() {
        return getConfigBoolean("newLoginUi", false);
    }

    public boolean getSignUpFieldRequired() {
        return getConfigBoolean("signUpFieldRequired", false);
    }

    public boolean isProfileCompletionRequired() {
        return getConfigBoolean("profileCompletionRequired", false);
    }

    public boolean isStoreEnabled() {
        return getConfigBoolean("storeEnabled", true);
    }

    public boolean isStoreFlow() {
        return isStoreEnabled();
    }

    public String getOrgType() {
        return getConfigString("orgType");
    }

    /** The org's login-config switch that makes the custom-fields step optional. */
    public String getLoginConfig() {
        return getConfigString("customFieldsOptional");
    }

    /** The org's profile fields (JSON array text), as the custom-fields step asks for them. */
    public String getCustomFields() {
        JSONArray fields = getJson(KEY_ORG_JSON).optJSONArray("userProfileFields");
        return fields == null ? "[]" : fields.toString();
    }

    /** Usernames are "<orgId>-<email>" on the server; this is the "<orgId>" part. */
    public String getOrgPrefix() {
        return getOrgId();
    }

    public String getEmailPrefix() {
        return getOrgPrefix();
    }

    public String getPrefix() {
        return getOrgPrefix();
    }

    /** The user's two-letter country code: the stored one, else the org's default country. */
    public String getUserCountryCode() {
        String code = get("userCountryCode");
        return code.isEmpty() ? getConfigString("defaultCountry") : code;
    }

    /** The user's country code (also for store prices), e.g. "IN"; null when none is known. */
    public String getCountryCode() {
        return getDefaultCountryNameCode();
    }

    public String getDefaultCountryNameCode() {
        String code = getUserCountryCode();
        return code.isEmpty() ? null : code;
    }

    public void setUserCountryCode(String countryCode) {
        put("userCountryCode", countryCode);
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setBooleanPreference(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getPreference(String key) {
        return get(key);
    }

    public String getDeviceValue(String key) {
        return getPreference(key);
    }

    public void setSkipLoginData(String data) {
        put("skipLoginData", data);
    }

    public void setLoginToken(String loginToken) {
        put("loginToken", loginToken);
    }

    public void saveUserJson(String userJson) {
        setUserJson(userJson);
    }

    public void setFreshLogin(boolean freshLogin) {
        setBooleanPreference("freshLogin", freshLogin);
    }

    public void setProfileComplete(boolean complete) {
        setBooleanPreference("profileComplete", complete);
    }

    public void setSignUpPending(boolean pending) {
        setBooleanPreference("signUpPending", pending);
    }

    public void setSignupPending(boolean pending) {
        setSignUpPending(pending);
    }

    public boolean isSignupDeferred() {
        return getBooleanPreference("signUpPending", false);
    }

    public void setDummyEmail(boolean dummyEmail) {
        setBooleanPreference("dummyEmail", dummyEmail);
    }

    public String getUserEmail() {
        return get(KEY_EMAIL);
    }

    public String getEmail() {
        return getUserEmail();
    }

    public void setUserEmail(String email) {
        put(KEY_EMAIL, email);
    }

    public void setEmail(String email) {
        setUserEmail(email);
    }

    /** Stores the verified email in the user too. */
    public void setEmailValue(String email) {
        setUserEmail(email);
        setUserValue("email", email);
    }

    /** A field of the stored user JSON ("" when absent). */
    public String getUserDetail(String key) {
        return getJson(KEY_USER_JSON).optString(key, "");
    }

    public String getUserValue(String key) {
        return getUserDetail(key);
    }

    /** The user's name as shown to others: the record's fname, else its name, else the name saved at login. */
    public String getDisplayName() {
        String name = getUserDetail("fname");
        if (name.trim().isEmpty()) {
            name = getUserDetail("name");
        }
        return name.trim().isEmpty() ? get(KEY_USER_NAME) : name;
    }

    public void setUserValue(String key, String value) {
        JSONObject user = getJson(KEY_USER_JSON);
        try {
            user.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setUserJson(user.toString());
    }

    public void setUserFlag(String key, boolean value) {
        JSONObject user = getJson(KEY_USER_JSON);
        try {
            user.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setUserJson(user.toString());
    }

    public void setLoginProvider(String provider) {
        put("loginProvider", provider);
    }

    public void setLoginSource(String source) {
        setLoginProvider(source);
    }

    /** After a social or OTP login: no password is kept, so ApiClient cannot log in again by itself. */
    public void saveLoginDetails(String email, String provider, String phone, String pubId, String authToken, String sessionToken) {
        saveLogin(email, "", phone, pubId, getUserDetail("fname"), phone);
        setLoginProvider(provider);
        if (authToken != null && !authToken.isEmpty()) {
            setAuthToken(authToken);
        }
        put("sessionToken", sessionToken);
    }

    public void saveUserSession(String email, String source, String phone, String pubId, String userName, String userPhone) {
        saveLogin(email, "", phone, pubId, userName, userPhone);
        setLoginProvider(source);
    }

    /** The server's per-device download list of the user's courses (as saveCourseDownloadCountJson). */
    public void setDownloadedCourses(String downloadedCoursesJson) {
        saveCourseDownloadCountJson(downloadedCoursesJson);
    }

    public void setDownloadedBooksBasePath(String path, String productType) {
        put(KEY_DOWNLOAD_PATH + productType, path);
    }

    public void moveDownloads(String path, String productType) {
        setDownloadedBooksBasePath(path, productType);
    }

    public void markDownloadsMigrated() {
        setBooleanPreference("downloadsMigrated", true);
    }

    public void clearDownloadCache() {
        markDownloadsMigrated();
    }

    /** Where the logged-in user's cached data lives (cleared at each login). */
    public String getUserDataPath() {
        return new File(context.getFilesDir(), "userdata").getAbsolutePath();
    }

    public String getUserToken() {
        return getUserDataPath();
    }

    /** True when the org names the tab that home opens on (androidOptions.landingScreen). */
    public boolean hasDefaultHomeTab() {
        return !getOrgSecondLevelObjectValueByKey("androidOptions", "landingScreen").isEmpty();
    }

    public boolean shouldOpenLibrary() {
        return hasDefaultHomeTab();
    }

    public void setPendingRedirect(String redirect) {
        put("pendingRedirect", redirect);
    }

    public void setPendingOrder(String order) {
        setPendingRedirect(order);
    }

    public void setPendingRedirectData(String data) {
        put("pendingRedirectData", data);
    }

    public void setPendingCourse(String course) {
        setPendingRedirectData(course);
    }

    // ==== home (HomeActivity, its tabs and TermsUpdatedDialog) ====
    // The org's settings are the top-level keys of the org JSON; the user's are the keys of the
    // stored user JSON (role, phone, phoneVerified, termsOfUseVersion, membership, ...).

    private static final String KEY_CART = "cartItems";
    private static final String KEY_FCM_TOKEN = "fcmToken";
    private static final String KEY_LAST_UPDATE_PROMPT = "lastUpdatePromptTime";
    private static final String KEY_SIGN_UP_EVENT_LOGGED = "signUpEventLogged";
    private static final String KEY_PENDING_COURSE = "pendingCourseId";
    private static final String KEY_PENDING_ITEM = "pendingItemId";
    /** A Play update of at least this priority (0 to 5) is forced. */
    private static final int FORCE_UPDATE_PRIORITY = 4;
    /** An optional update is offered at most once a day. */
    private static final long UPDATE_CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;

    public boolean isOrgFeatureEnabled(String key) {
        return getJson(KEY_ORG_JSON).optBoolean(key, false);
    }

    public boolean getOrgFlag(String key, boolean defaultValue) {
        return getJson(KEY_ORG_JSON).optBoolean(key, defaultValue);
    }

    public int getOrgIntValue(String key, int defaultValue) {
        return getJson(KEY_ORG_JSON).optInt(key, defaultValue);
    }

    public String getOrgCurrencySymbol() {
        return getJson(KEY_ORG_JSON).optString("currencySymbol", "");
    }

    /** The org's web host, e.g. courses.example (its "domain"), without a scheme. */
    public String getBaseUrl() {
        return getJson(KEY_ORG_JSON).optString("domain", context.getString(R.string.default_domain));
    }

    public boolean isMessagingEnabled() {
        return isOrgFeatureEnabled("messaging");
    }

    public boolean isClubEnabled() {
        return isOrgFeatureEnabled("club");
    }

    public boolean isNewStoreEnabled() {
        return isOrgFeatureEnabled("newStore");
    }

    public boolean isPhoneVerificationCountrySpecific() {
        return isOrgFeatureEnabled("phoneVerificationCountrySpecific");
    }

    public String getUserInfoByString(String key) {
        return getJson(KEY_USER_JSON).optString(key, "");
    }

    public int getUserIntValue(String key, int defaultValue) {
        return getJson(KEY_USER_JSON).optInt(key, defaultValue);
    }

    public boolean isUserFlagSet(String key) {
        return getJson(KEY_USER_JSON).optBoolean(key, false);
    }

    /** A setting the user's record holds, else the org's. */
    public String getString(String key) {
        JSONObject user = getJson(KEY_USER_JSON);
        return user.has(key) ? user.optString(key, "") : getJson(KEY_ORG_JSON).optString(key, "");
    }

    /** Sets a number in the stored user record. */
    public void putInt(String key, int value) {
        putInJson(KEY_USER_JSON, key, value);
    }

    public String getFcmToken() {
        return get(KEY_FCM_TOKEN);
    }

    // membership: the user's record holds {"membership": {"status": "active", "expiresAt": ms, "community": bool}}

    public boolean hasActiveMembership() {
        JSONObject membership = getJson(KEY_USER_JSON).optJSONObject("membership");
        if (membership == null || !"active".equals(membership.optString("status"))) {
            return false;
        }
        long expiresAt = membership.optLong("expiresAt", 0);
        return expiresAt == 0 || expiresAt > System.currentTimeMillis();
    }

    public boolean hasCommunityMembership() {
        JSONObject membership = getJson(KEY_USER_JSON).optJSONObject("membership");
        return hasActiveMembership() && membership != null && membership.optBoolean("community", false);
    }

    public boolean hasCommunityAccess() {
        return isUserFlagSet("communityAccess");
    }

    /** The org sells memberships and this user has none that is active. */
    public boolean shouldShowMembershipPrompt() {
        return isOrgFeatureEnabled("membershipEnabled") && !hasActiveMembership();
    }

    /** Stores the user's membership as the server answers it (null: none). */
    public void setMembership(JSONObject membership) {
        putInJson(KEY_USER_JSON, "membership", membership == null ? JSONObject.NULL : membership);
    }

    // in-app update

    public boolean isForceUpdate(int updatePriority) {
        return updatePriority >= FORCE_UPDATE_PRIORITY;
    }

    public boolean isUpdateCheckDue() {
        return System.currentTimeMillis() - prefs.getLong(KEY_LAST_UPDATE_PROMPT, 0) >= UPDATE_CHECK_INTERVAL_MS;
    }

    public void setLastUpdatePromptTime(long time) {
        prefs.edit().putLong(KEY_LAST_UPDATE_PROMPT, time).apply();
    }

    // sign-up analytics: logged once

    public boolean isSignUpEventLogged() {
        return prefs.getBoolean(KEY_SIGN_UP_EVENT_LOGGED, false);
    }

    public void setSignUpEventLogged(boolean logged) {
        prefs.edit().putBoolean(KEY_SIGN_UP_EVENT_LOGGED, logged).apply();
    }

    // a course item opened before login, opened again after it

    public String getPendingCourseId() {
        return get(KEY_PENDING_COURSE);
    }

    public String getPendingItemId() {
        return get(KEY_PENDING_ITEM);
    }

    // the cart, as a JSON array of {itemId, itemName, imageSrc, subTotal}

    public java.util.List<CartItem> getCartItems() {
        java.util.List<CartItem> items = new java.util.ArrayList<>();
        try {
            org.json.JSONArray array = new org.json.JSONArray(prefs.getString(KEY_CART, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new CartItem(item.optString("itemId"), item.optString("itemName"),
                        item.optString("imageSrc"), item.optString("subTotal", "0")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    public void setCartJson(String cartJson) {
        put(KEY_CART, cartJson);
    }

    /** One line of the cart. */
    public static class CartItem {
        private final String itemId;
        private final String itemName;
        private final String imageSrc;
        private final String subTotal;

        public CartItem(String itemId, String itemName, String imageSrc, String subTotal) {
            this.itemId = itemId;
            this.itemName = itemName;
            this.imageSrc = imageSrc;
            this.subTotal = subTotal;
        }

        public String getItemId() {
            return itemId;
        }

        public String getItemName() {
            return itemName;
        }

        public String getImageSrc() {
            return imageSrc;
        }

        public String getSubTotal() {
            return subTotal;
        }
    }
    /** Forgets the logged-in user: ids, credentials, records and cart. */
    public void clearUser() {
        prefs.edit().remove(KEY_USER_ID).remove(KEY_AUTH_TOKEN).remove(KEY_USER_JSON).remove(KEY_EMAIL)
                .remove(KEY_PASSWORD).remove(KEY_PHONE).remove(KEY_USER_NAME).remove(KEY_CART).apply();
    }
    // ==== end home ====

    // ---- library: downloaded courses and books, pending downloads, offline sync ----

    private static final String KEY_DOWNLOADED_COURSES = "downloadedCourses";
    private static final String KEY_DOWNLOADED_BOOKS = "downloadedBooks";
    private static final String KEY_COURSE_DOWNLOAD_COUNTS = "courseDownloadCounts";
    private static final String KEY_BOOK_DOWNLOAD_COUNTS = "bookDownloadCounts";
    private static final String KEY_PENDING_COURSE_DOWNLOAD = "pendingCourseDownload";
    private static final String KEY_PENDING_BOOK_DOWNLOAD = "pendingBookDownload";
    private static final String KEY_COURSE_SYNC_TIME = "courseSyncTime";
    private static final String KEY_COURSE_ANALYTICS = "courseAnalytics";

    /** An organisation whose library opens on courses rather than e-books. */
    public boolean isCoursePlatform() {
        return "courses".equalsIgnoreCase(getOrganizationInfoByString("defaultLibrary"));
    }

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

    /** The ids of the books downloaded on this device, comma separated ("" when none). */
    public String getDownloadedBookList() {
        return get(KEY_DOWNLOADED_BOOKS);
    }

    public void updateBookDownLoadList(String bookId) {
        put(KEY_DOWNLOADED_BOOKS, addToList(get(KEY_DOWNLOADED_BOOKS), bookId));
    }

    public void removeBookFromDownloadedBookList(String bookId) {
        put(KEY_DOWNLOADED_BOOKS, removeFromList(get(KEY_DOWNLOADED_BOOKS), bookId));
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

    public void saveBookDownloadCountJson(String downloadedBooks) {
        put(KEY_BOOK_DOWNLOAD_COUNTS, downloadedBooks);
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

    public int getBookDownloadCountByBookId(String bookId) {
        JSONArray devices = devicesOf(KEY_BOOK_DOWNLOAD_COUNTS, "bookId", bookId);
        return devices == null ? 0 : devices.length();
    }

    public boolean isBookDownloadableByDeviceId(String bookId, String deviceId) {
        return hasDevice(devicesOf(KEY_BOOK_DOWNLOAD_COUNTS, "bookId", bookId), deviceId);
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

    /** The running course download: {"course_id", "download_id", "course_json"}, or "". */
    public String getPendingCourseDownloadId() {
        return get(KEY_PENDING_COURSE_DOWNLOAD);
    }

    public void savePendingCourseDownloadId(String pending) {
        put(KEY_PENDING_COURSE_DOWNLOAD, pending);
    }

    /** The running book download: {"book_id_exist", "download_id", "book_json"}, or "". */
    public String getPendingDownloadId() {
        return get(KEY_PENDING_BOOK_DOWNLOAD);
    }

    public void savePendingDownloadId(String pending) {
        put(KEY_PENDING_BOOK_DOWNLOAD, pending);
    }

    /** The stored {"course_id", "report"} of a course, or null. */
    public JSONObject getCourseReportJsonObjByCourseId(String courseId) {
        return getJson(KEY_COURSE_REPORTS).optJSONObject(courseId);
    }

    /** Marks now as the last time the course list was loaded online. */
    public void saveCourseSyncTime() {
        put(KEY_COURSE_SYNC_TIME, String.valueOf(System.currentTimeMillis()));
    }

    /** Milliseconds of the last online load, or "" before the first. */
    public String getCourseSyncTime() {
        return get(KEY_COURSE_SYNC_TIME);
    }

    /** Course analytics recorded offline and not yet uploaded (a JSON object keyed by course), or "". */
    public String getCourseAnalyticsJson() {
        return get(KEY_COURSE_ANALYTICS);
    }

    public void clearCourseAnalyticsData() {
        put(KEY_COURSE_ANALYTICS, "");
    }

    // ==== profile, news, help ====

    /** The logged-in user's record as JSON text ("{}" when none). */
    public String getUser() {
        return getJson(KEY_USER_JSON).toString();
    }

    public String getUserJson() {
        return getUser();
    }

    /** The user's email without the "<orgId>-" prefix that usernames carry on the server. */
    public String getUseremailWithoutAlias() {
        String email = getUserInfoByString("email");
        if (email.isEmpty()) {
            email = getEmail();
        }
        String prefix = getOrgPrefix() + "-";
        return email.startsWith(prefix) ? email.substring(prefix.length()) : email;
    }

    /** Content opens for a logged-in user, or for anyone when the org does not ask to log in first. */
    public boolean isContentAccessible() {
        return isLoggedIn() || !getOrgFlag("loginToViewContent", false);
    }

    /** Whether blog pages get the session (androidOptions.shareSessionWithBlog). */
    public boolean shouldShareSessionWithBlog() {
        JSONObject options = getJson(KEY_ORG_JSON).optJSONObject("androidOptions");
        return options != null && options.optBoolean("shareSessionWithBlog", false);
    }

    /** Users of this org log in with their phone. */
    public boolean isPhoneLogin() {
        return isPhoneLoginV2Enabled();
    }

    public String getCountryNameCode() {
        return getUserCountryCode();
    }

    /** The org's profile set-up: {"userProfileFields": [...]} when it has fields. */
    public JSONObject getProfileJson() throws JSONException {
        JSONObject profile = new JSONObject();
        JSONArray fields = getJson(KEY_ORG_JSON).optJSONArray("userProfileFields");
        if (fields != null) {
            profile.put("userProfileFields", fields);
        }
        return profile;
    }

    public String getCurrencyCode() {
        return getJson(KEY_ORG_JSON).optString("currencyCode", "");
    }

    /** Puts the saved profile fields (JSON object text) into the stored user. */
    public void saveUserData(String userData) throws JSONException {
        JSONObject user = getJson(KEY_USER_JSON);
        JSONObject data = new JSONObject(userData);
        for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            user.put(key, data.get(key));
        }
        setUserJson(user.toString());
    }

    /** Loads the user's record from the server again (users/{userId}), in the background. */
    public void refreshUserData() {
        final String userId = getUserId();
        if (userId.isEmpty()) {
            return;
        }
        new Thread(() -> AppUtils.syncUserData(userId), "refresh-user").start();
    }
    // ==== end profile ====
}
