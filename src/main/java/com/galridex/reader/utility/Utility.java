/*
 * Static helpers for the reader app, grouped around a few flows. Device identity: getDeviceId
 * caches in session preferences the first id that generateDeviceId, getMacAddr or getDeviceIMEI
 * can produce. Catalog parsing: parseProductResponse, parseCourseResponse, getMyCourse,
 * getDiscussionEntity and parseCourseReviews turn server JSON into entity objects, with
 * relative-time text from getTimeDifferenceFromDate. Store links: parseStoreUrl uses
 * getQueryParams to build a filter query. The rest covers offline course upkeep, news file storage
 * and root checks. Static fields hold the alert-dialog state and an order-id counter shared by
 * every caller in the process, while most other methods read or write through SessionUtility, the
 * database helper and the API client.
 */
package com.galridex.reader.utility;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.PackageEntity;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;

import dalvik.system.DexClassLoader;

import io.fabric.sdk.android.services.common.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without instances, and its mutable static fields
 * are shared by all threads and screens in the process.
 */
public class Utility {
    public static final String ITEM_TYPE_ASSESSMENT = "assessments";
    public static final String ITEM_TYPE_PACKAGE = "packages";
    public static final String ITEM_TYPE_BOOK = "eBooks";
    public static final String ITEM_TYPE_VIDEO = "videos";
    public static final String ITEM_TYPE_COURSES = "courses";
    public static final String ITEM_TYPE_BLOGS = "blogs";
    /**
     * Incremented once per createOrderID call, so two ids built in the same millisecond get
     * different suffixes within one process run. It restarts at zero when the process does.
     */
    private static AtomicLong idCounter = new AtomicLong();
    /**
     * Holds the builder of the most recent dialog from alertdialog; each call replaces it.
     */
    private static AlertDialog.Builder alertDialogBuilder;
    /**
     * Set true right after alertdialog shows a dialog and set false only by that dialog's OK
     * button. Nothing else in this class lowers it, so a dialog that goes away some other way
     * leaves it true.
     */
    private static boolean isAlertDialogShowing;
    public static boolean mIsForceUpdate = true, offLineMode;

    public static boolean mRestartHomeScreen;
    public static int NULL_STATUS_CODE;


    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else if (Patterns.EMAIL_ADDRESS.matcher(target).matches()) {
            return true;
        }
        return false;
    }

    /**
     * Builds and at once shows a dialog with the given title and message and a single OK button
     * whose label comes from R.string.ok. setCancelable(false) leaves the OK button as the way the
     * user dismisses it, which keeps isAlertDialogShowing in step with the screen. The context
     * must be able to host a window, such as an activity.
     */
    public static void alertdialog(Context context, String title, String message) {
        alertDialogBuilder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        isAlertDialogShowing = false;
                    }
                });

        alertDialogBuilder.show();
        // show() returns without waiting for the user, so the flag is raised here and stays true
        // until the click listener above lowers it.
        isAlertDialogShowing = true;
    }

    /**
     * Returns true unless a permission is denied at runtime. Below API 23 (M) the loop is skipped,
     * since permissions are granted at install. A null context, a null array or an empty array
     * also yield true. The loop stops at the first permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reports whether the active network is in the CONNECTED state. A network still CONNECTING, or
     * no active network at all, counts as offline. The context must not be null, since its system
     * service is read at once.
     */
    public static boolean isInternetConnected(Context _context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Shows the second-login toast, then opens LoginActivity as the root of a fresh task.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void startLoginActivity(Context context) {
        Toast.makeText(context, context.getResources().getString(R.string.second_login_message), Toast.LENGTH_LONG).show();

        Intent intent = new Intent(context, LoginActivity.class);

        // CLEAR_TASK together with NEW_TASK removes every activity of the existing task before the
        // login screen starts, so back cannot return to an earlier screen. NO_HISTORY drops the
        // login screen from the stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The extra is the string "false", not a boolean, so the receiver has to read it with
        // getStringExtra.
        intent.putExtra("IS_CART_READY", "false");
        context.startActivity(intent);
    }

    /**
     * Produces a raw hardware-based id. From API 23 it asks getMacAddr for the wlan0 address. On
     * older releases it takes the Wi-Fi MAC from WifiInfo and, only when that is null, the default
     * Bluetooth adapter's address. With neither available it returns null.
     */
    private static String generateDeviceId(Context context) {

        String id = null;
        if (Build.VERSION.SDK_INT >= 23) {
            GalridexLogger.info("DEVICE ID ANDROID M", Utility.getMacAddr());
            // getMacAddr runs twice on this path, once for the log line and once for the id, and
            // each call lists the interfaces afresh.
            id = getMacAddr();
        } else {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            id = wifiInfo.getMacAddress();
            if (id != null) {
                return id;
            }
            BluetoothAdapter m_BluetoothAdapter = null; // Local Bluetooth adapter
            m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (m_BluetoothAdapter != null) {
                id = m_BluetoothAdapter.getAddress();
            }
        }


        return id;
    }

    /**
     * Returns the id cached in session preferences, and generates and caches one only when the
     * cached value is null or empty. A generated value equal to getMacAddr's fixed fallback string
     * is replaced by getDeviceIMEI's result before saving. A JSONException from the preferences
     * returns an empty string without saving anything, so the next call tries again.
     */
    public static String getDeviceId(Context context) {
        String stringDeviceId = "";

        SessionUtility sessionUtility = SessionUtility.getInstance(context);
        try {
            stringDeviceId = sessionUtility.getDeviceIdFromPrefs();
            if (stringDeviceId == null || stringDeviceId.length() <= 0) {
                stringDeviceId = generateDeviceId(context);
                if (stringDeviceId != null) {
                    if (stringDeviceId.equals("02:00:00:00:00:00")) {
                        stringDeviceId = getDeviceIMEI(context);
                    }
                }

                // Once saved, the id is returned by later calls as it stands, even if the hardware
                // lookups would now give another value.
                sessionUtility.saveDeviceIdInPrefs(stringDeviceId);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return "";
        }

        return stringDeviceId;
    }

    /**
     * Walks the network interfaces for the one named wlan0, in any letter case, and formats its
     * hardware address as colon-separated hex. A wlan0 with no hardware address yields an empty
     * string. No wlan0, or any exception while listing interfaces, yields the fixed fallback
     * string at the end, which getDeviceId checks for.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Masking with 0xFF turns the signed byte into 0..255, so -1 prints as
                        // "ff" rather than "ffffffff". Digits are not zero-padded: bytes 0x0A and
                        // 0x1B give "a:1b", not "0a:1b".
                        res1.append(Integer.toHexString(b & 0xFF) + ":");
                    }

                    if (res1.length() > 0) {
                        // Removes the colon left after the last byte. The length check skips this
                        // for an address of zero bytes.
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Asks the telephony service for its device id only when READ_PHONE_STATE is granted, and
     * swallows the SecurityException the platform can still throw. If that yields null or an empty
     * string, the Settings.Secure ANDROID_ID value is returned instead.
     */
    public static String getDeviceIMEI(Context context) {

        String deviceUniqueIdentifier = null;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                deviceUniqueIdentifier = tm.getDeviceId();
            } catch (SecurityException securityException) {

            }
        }
        if (null == deviceUniqueIdentifier || 0 == deviceUniqueIdentifier.length()) {
            deviceUniqueIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceUniqueIdentifier;
    }

    /**
     * Compares dotted version strings part by part and returns -1, 0 or 1. Leading parts are
     * skipped while they are equal as strings, and the first differing pair is compared as
     * integers: "1.10" against "1.9" stops at index 1 and gives 1, because 10 > 9. If one string
     * runs out first, the longer one is greater, so "1.2" against "1.2.0" gives -1. A part that is
     * not an integer throws NumberFormatException.
     */
    public static Integer versionCompare(String str1, String str2) {
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");
        int i = 0;

        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        if (i < vals1.length && i < vals2.length)
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
        else
            return Integer.signum(vals1.length - vals2.length);
    }

    /**
     * Builds an order id from five random letters, the current time in milliseconds and the
     * process-wide counter: five letters, then the millisecond value, then "0" on the first call,
     * "1" on the next. The counter makes the suffix differ between calls in one run.
     */
    public static String createOrderID() {
        Calendar calendar = Calendar.getInstance();
        String orderId = RandomStringUtils.randomAlphabetic(5) + calendar.getTimeInMillis() + String.valueOf(idCounter.getAndIncrement());
        return orderId;
    }

    /**
     * Copies the shared fields of a package into a BookEntity, giving a package the shape of a
     * book entry. The product type is the same text as ITEM_TYPE_PACKAGE, the thumbnail and author
     * are left empty, and the package's own object string becomes the entity's metadata JSON.
     */
    public static BookEntity packageEntityToBookEntity(PackageEntity packageEntity) {

        BookEntity entity = new BookEntity();
        entity.setProductType("packages");
        entity.setTitle(packageEntity.getPackageTitle());
        entity.setPrice(packageEntity.getPrice());
        entity.setMrp(packageEntity.getMrp());
        entity.setPublisher(packageEntity.getPublisher());
        entity.setDescription(packageEntity.getDescription());
        entity.setDiscount(packageEntity.getDiscount());
        entity.setBookId(packageEntity.getPackageId());
        entity.setThumbnailUrl("");
        entity.setAuthor("");
        entity.setBookJsonObject(packageEntity.getPackageObject());
        entity.setWebUrlId(packageEntity.getWebUrlId());

        return entity;

    }

    /**
     * Turns hashtags in post or comment HTML into anchor tags that point at an in-app link scheme.
     * The space swap matters for the lookahead below: in "#news&nbsp;today" the '&' after the tag
     * rejects it, while "#news today" matches.
     */
    private static String parseHtmlForHashTags(String html) {
        // &nbsp; becomes a real space before matching.
        String htmlWithoutSpaces = html.replace("&nbsp;", " ");
        // A match is a '#' not preceded by a word character (\B, since '#' is itself non-word),
        // then at least two lowercase letters or digits. The negative lookahead rejects a tag
        // followed by one of the listed symbols, or by dots, commas or question marks that run
        // into a word character. So "#abc." at a sentence end matches, but "#abc.d", "#ab-c",
        // "a#bc" and "#Abc" do not, because backtracking to a shorter tag then meets a letter.
        Pattern pattern = Pattern.compile("\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)");
        Matcher matcher = pattern.matcher(htmlWithoutSpaces);
        StringBuffer stringBuffer = new StringBuffer(htmlWithoutSpaces.length());
        while (matcher.find()) {
            String replace = matcher.group(1);
            // Group 1 holds only lowercase letters and digits, so it carries no '$' or '\' that
            // appendReplacement would treat specially.
            matcher.appendReplacement(stringBuffer, "<a href='examplenew://com.galridex.reader.activity/" + replace + "'>#" + replace + "</a>");
        }
        // Copies the text after the last match; without it everything after the final hashtag
        // would be lost.
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    /**
     * Builds a DiscussionEntity from one feed post. _id, post-html-text, ownerId, owner-info and
     * createdDate.$date are read with getters that throw JSONException, which reaches the caller,
     * while isPinned, fname and role have defaults. Post and comment HTML both go through
     * parseHtmlForHashTags. Both dates become relative text such as "3 hour(s) ago" at parse time,
     * so the text does not advance while the entity is kept.
     */
    public static DiscussionEntity getDiscussionEntity(JSONObject jsonObject) throws JSONException {

        SimpleDateFormat dateFormat;

        // Timestamps carry milliseconds and a quoted 'Z', which the formatter treats as a literal
        // rather than a zone, so setting the zone to UTC is what makes the parsed instant correct.
        // One formatter serves the post and all its comments in this call.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        DiscussionEntity discussionEntity = new DiscussionEntity();
        discussionEntity.setFeedId(jsonObject.getString("_id"));
        discussionEntity.setPinned(jsonObject.optBoolean("isPinned", false));
        discussionEntity.setPostHtml(parseHtmlForHashTags(jsonObject.getString("post-html-text")));
        discussionEntity.setOwnerId(jsonObject.getString("ownerId"));
        discussionEntity.setProfileImageUrl("https://courses.example/readerapi/profile/" + jsonObject.getString("ownerId") + "/thumb");
        discussionEntity.setName(jsonObject.getJSONObject("owner-info").optString("fname", "User"));

        // Any role other than "student", compared case-insensitively, marks the author as admin. A
        // missing role counts as student, so absent role data does not set the flag.
        if (jsonObject.getJSONObject("owner-info").optString("role", "student").equalsIgnoreCase("student")) {
            discussionEntity.setIsAdmin(false);
        } else {
            discussionEntity.setIsAdmin(true);
        }
        discussionEntity.setCreatedDate(getTimeDifferenceFromDate(jsonObject.getJSONObject("createdDate").getString("$date"), dateFormat));

        ArrayList<CommentsEntity> listComment = new ArrayList<CommentsEntity>();
        // Without a "comments" key the comment list is not set at all and keeps the entity's
        // default; an empty array sets an empty list.
        if (jsonObject.has("comments")) {
            JSONArray jsonArrayComments = jsonObject.getJSONArray("comments");
            for (int j = 0; j < jsonArrayComments.length(); j++) {
                CommentsEntity comment = new CommentsEntity();
                JSONObject jsonCobject = jsonArrayComments.getJSONObject(j);
                // Each comment needs comment-owner-info, comment-html-text, createdDate and
                // userId. A missing one throws and fails the whole post, not just that comment.
                comment.setName(jsonCobject.getJSONObject("comment-owner-info").optString("fname", "User"));

                if (jsonCobject.getJSONObject("comment-owner-info").optString("role", "student").equalsIgnoreCase("student")) {
                    comment.setIsAdmin(false);
                } else {
                    comment.setIsAdmin(true);
                }

                comment.setCommentHtml(parseHtmlForHashTags(jsonCobject.getString("comment-html-text")));
                comment.setTime(getTimeDifferenceFromDate(jsonCobject.getJSONObject("createdDate").getString("$date"), dateFormat));

                comment.setUserId(jsonCobject.getString("userId"));
                // The comment's own id, which its delete and report requests name.
                comment.setCommentId(jsonCobject.optString("_id"));
                comment.setProfileUrl("https://courses.example/readerapi/profile/" + jsonCobject.getString("userId") + "/pic?userId=" + jsonCobject.getString("userId"));

                listComment.add(comment);
            }
            discussionEntity.setComments(listComment);
        }

        return discussionEntity;
    }

    /**
     * Maps one catalog item into a BookEntity according to itemNameType (eBooks, packages,
     * assessments, videos or courses), matched case-insensitively in the first branch. Title,
     * publisher, description, id, author, pricing with a derived discount, and a metadata JSON
     * string follow for every type. A JSONException is logged and the partly filled entity is
     * still returned, so callers get whatever was set before the failing key.
     */
    public static BookEntity parseProductResponse(JSONObject bookJsonObject, String itemNameType, String countryName) {


        BookEntity bookEntity = new BookEntity();
        JSONObject metaJsonObject = new JSONObject();
        String coverUrl;
        try {
            JSONObject galridexJsonObject = bookJsonObject.getJSONObject("galridex:resource");
            // Adding the cover version as a query value gives each cover version its own thumbnail
            // URL; without a version the bare cover path is used.
            if (galridexJsonObject.has("galridex:coverVersion")) {
                coverUrl = "/cover?v=" + galridexJsonObject.getString("galridex:coverVersion");
            } else {
                coverUrl = "/cover";
            }

            bookEntity.setProductType(itemNameType);
            if (itemNameType.equalsIgnoreCase("eBooks")) {
                bookEntity.setThumbnailUrl("https://courses.example/readerapi/books/" + galridexJsonObject.getString("id") + coverUrl);
                bookEntity.setBookIdExist(galridexJsonObject.getString("id"));
                // The language code becomes a display name in the device's locale, e.g. "en" gives
                // "English" on an English device. Videos and courses below keep the raw code.
                bookEntity.setDisplayLanguage(new Locale(galridexJsonObject.optString("galridex:language"), "").getDisplayLanguage());

                bookEntity.setBookType(galridexJsonObject.optString("galridex:format", ""));
                bookEntity.setWebUrlId(galridexJsonObject.optString("galridex:bookUrl", ""));
                bookEntity.setIsSample(bookJsonObject.optBoolean("sampleAvailable", false));

                // file size shown in MB
                if (galridexJsonObject.has("galridex:downloadSize")) {
                    DecimalFormat decimalFormat = new DecimalFormat("#.0");
                    // Divides the byte count by 1024000 and formats with "#.0". 2048000 gives
                    // "2.0MB", and 512000 gives ".5MB", because '#' prints no leading zero.
                    bookEntity.setSizeInMb(decimalFormat.format(galridexJsonObject.getDouble("galridex:downloadSize") / 1024000.0) + "MB");
                }

            } else if (itemNameType.equalsIgnoreCase("packages")) {
                bookEntity.setThumbnailUrl("https://courses.example/readerapi/" + ITEM_TYPE_PACKAGE + "/" + bookJsonObject.getString("_id") + coverUrl);
                bookEntity.setBookId("");
                bookEntity.setWebUrlId(galridexJsonObject.optString("galridex:packageUrl", ""));
            } else if (itemNameType.equalsIgnoreCase("assessments")) {
                bookEntity.setThumbnailUrl("https://courses.example/readerapi/" + ITEM_TYPE_ASSESSMENT + "/" + bookJsonObject.getString("_id") + coverUrl);
                bookEntity.setBookId("");
                bookEntity.setWebUrlId(galridexJsonObject.optString("galridex:assessmentUrl", ""));
                // totalQuestions is read with getString, so an assessment without it stops the
                // parse and returns without title, price or metadata.
                bookEntity.setTotalQuestionCount(galridexJsonObject.getString("galridex:totalQuestions"));
            } else if (itemNameType.equalsIgnoreCase("videos")) {
                bookEntity.setBookType(galridexJsonObject.optString("galridex:type", ""));
                bookEntity.setWebUrlId(galridexJsonObject.optString("galridex:videoUrl", ""));
                // A video link takes priority, and its thumbnail comes from the id found by
                // youtubeUrlToVideoId. Otherwise an uploaded thumbnail selects the server cover
                // and an HLS index.m3u8 stream path. With neither key, thumbnail and video URL
                // stay unset.
                if (galridexJsonObject.has("galridex:youtubeLink")) {
                    bookEntity.setThumbnailUrl(youtubeUrlToThumbnailUrl(galridexJsonObject.getString("galridex:youtubeLink")));
                    bookEntity.setVideoUrl(galridexJsonObject.optString("galridex:youtubeLink"));
                } else if (galridexJsonObject.has("galridex:uploadVideoThumb")) {
                    bookEntity.setThumbnailUrl("https://courses.example/readerapi/" + ITEM_TYPE_VIDEO + "/" + bookJsonObject.getString("_id") + coverUrl);
                    bookEntity.setVideoUrl("https://courses.example/readerapi/v1/" + ITEM_TYPE_VIDEO + "/" + bookJsonObject.getString("_id") + "/index.m3u8");
                }
                bookEntity.setSubject(galridexJsonObject.optString("galridex:subject-category", ""));
                bookEntity.setVideoDuration(galridexJsonObject.optInt("galridex:duration", 0));
                bookEntity.setDisplayLanguage(galridexJsonObject.optString("galridex:language", ""));

            } else if (itemNameType.equalsIgnoreCase("courses")) {
                bookEntity.setThumbnailUrl("https://courses.example/readerapi/" + ITEM_TYPE_COURSES + "/" + bookJsonObject.getString("_id") + coverUrl);
                bookEntity.setWebUrlId(galridexJsonObject.optString("galridex:courseUrl", ""));
                // -1 stands for a missing count here, while parseCourseResponse defaults the same
                // counts to 0.
                bookEntity.setUserCount(bookJsonObject.optInt("usersCount", -1));
                bookEntity.setDiscussionCount(bookJsonObject.optInt("discussionsCount", -1));
                bookEntity.setCourseType(bookJsonObject.optString("galridex:courseType", "normal"));
                bookEntity.setDisplayLanguage(galridexJsonObject.optString("galridex:language", ""));
                bookEntity.setAvailableForMarket(galridexJsonObject.optBoolean("galridex:availableForMarket", true));

                String validityType = galridexJsonObject.optString("galridex:validityType", "days");
                bookEntity.setValidityType(validityType);
                // Only "date" and "viewingHours" carry a value here. "days" and unknown types get
                // an empty validity, whereas parseCourseResponse reads galridex:validity for
                // "days".
                if (validityType.equalsIgnoreCase("date")) {
                    bookEntity.setValidity(galridexJsonObject.optString("galridex:validityDate", ""));
                } else if (validityType.equalsIgnoreCase("viewingHours")) {
                    bookEntity.setValidity(galridexJsonObject.optString("galridex:validityHours", ""));
                } else {
                    bookEntity.setValidity("");
                }
            }
            bookEntity.setTitle(galridexJsonObject.optString("galridex:title", ""));
            bookEntity.setPublisher(galridexJsonObject.optString("galridex:publisher", ""));
            bookEntity.setDescription(galridexJsonObject.optString("galridex:description", ""));
            bookEntity.setBookId(bookJsonObject.getString("_id"));

            String author = "";
            // Only eBooks and assessments carry authors, and for them the "galridex:authors" object
            // must exist or the parse stops here.
            if (itemNameType.equalsIgnoreCase("eBooks") || itemNameType.equalsIgnoreCase("assessments")) {
                if (galridexJsonObject.getJSONObject("galridex:authors").has("galridex:author")) {
                    JSONArray authorArray;
                    // The author field may be a single string or an array. A single value is
                    // wrapped in a one-element array so the join below handles both.
                    if (galridexJsonObject.getJSONObject("galridex:authors").get("galridex:author") instanceof JSONArray) {
                        authorArray = galridexJsonObject.getJSONObject("galridex:authors").getJSONArray("galridex:author");
                    } else {
                        authorArray = new JSONArray();
                        authorArray.put(galridexJsonObject.getJSONObject("galridex:authors").getString("galridex:author"));
                    }
                    // Each author is prefixed with a comma and the leading comma is cut
                    // afterwards, so ["A","B"] builds ",A,B" and yields "A,B".
                    for (byte i = 0; i < authorArray.length(); i++) {
                        author = author + "," + authorArray.getString(i);
                    }
                    author = author.substring(1, author.length());
                }
            }
            bookEntity.setAuthor(author);

            // Country pricing is used only when a country is given and the item has a
            // countryPricing object. That object must then contain the country, or getJSONObject
            // throws and the parse ends here. Otherwise the item's own price and mrp are read.
            if (countryName != null && galridexJsonObject.has("galridex:countryPricing")) {
                JSONObject jsonObject = galridexJsonObject.getJSONObject("galridex:countryPricing").getJSONObject(countryName);
                bookEntity.setPrice(jsonObject.optString("galridex:price", ""));
                bookEntity.setMrp(jsonObject.optString("galridex:mrp", ""));

                Double discount = 0.0;
                if (jsonObject.has("galridex:price") && jsonObject.has("galridex:mrp")) {
                    try {
                        double mrp = Double.parseDouble(jsonObject.getString("galridex:mrp"));
                        // Dividing a double by zero gives Infinity or NaN instead of throwing, so
                        // the zero check raises the exception itself. It is caught at once,
                        // leaving the discount at 0.0.
                        if (mrp == 0) {
                            throw new ArithmeticException("/ by zero");
                        }
                        // The discount is the percentage off mrp: price 300 and mrp 400 give 100 -
                        // 30000/400 = 25.0, stored as the string "25.0".
                        discount = 100 - (Double.parseDouble(jsonObject.getString("galridex:price")) * 100) / mrp;
                    } catch (ArithmeticException e) {
                        System.out.println("Division by zero not Possible!");
                    }
                }
                bookEntity.setDiscount("" + discount);

                // price and mrp are read again with getString. If either key is missing, the
                // JSONException skips the rest, including type and id in the metadata.
                metaJsonObject.put("price", Double.parseDouble(jsonObject.getString("galridex:price")));
                metaJsonObject.put("mrp", Double.parseDouble(jsonObject.getString("galridex:mrp")));
                metaJsonObject.put("discount", "" + discount);

            } else {
                bookEntity.setPrice(galridexJsonObject.optString("galridex:price", ""));
                bookEntity.setMrp(galridexJsonObject.optString("galridex:mrp", ""));

                Double discount = 0.0;
                if (galridexJsonObject.has("galridex:price") && galridexJsonObject.has("galridex:mrp")) {
                    try {
                        double mrp = Double.parseDouble(galridexJsonObject.getString("galridex:mrp"));
                        if (mrp == 0) {
                            throw new ArithmeticException("/ by zero");
                        }
                        discount = 100 - (Double.parseDouble(galridexJsonObject.getString("galridex:price")) * 100) / mrp;
                    } catch (ArithmeticException e) {
                        System.out.println("Division by zero not Possible!");
                    }
                }
                bookEntity.setDiscount("" + discount);

                metaJsonObject.put("price", Double.parseDouble(galridexJsonObject.getString("galridex:price")));
                metaJsonObject.put("mrp", Double.parseDouble(galridexJsonObject.getString("galridex:mrp")));
                metaJsonObject.put("discount", "" + discount);
            }

            // Unlike the branches above, these comparisons and the videos test below are
            // case-sensitive. The metadata type is set only for the exact spellings of the
            // ITEM_TYPE constants.
            if (itemNameType.equals("eBooks")) {
                metaJsonObject.put("type", "book");
                metaJsonObject.put("eid", galridexJsonObject.optString("id", ""));
            } else if (itemNameType.equals("assessments")) {
                metaJsonObject.put("type", "assessment");
            } else if (itemNameType.equals("packages")) {
                metaJsonObject.put("type", "package");
            } else if (itemNameType.equals("videos")) {
                metaJsonObject.put("type", "video");
            } else if (itemNameType.equals("courses")) {
                metaJsonObject.put("type", "course");
            }


            // Videos keep only price, mrp, discount and type in their metadata, while the other
            // types also get id, title, quantity "1" and the publisher ids. The title here uses
            // getString, so a missing title throws at this point even though the entity title
            // above defaulted to "".
            if (!itemNameType.equals("videos")) {
                metaJsonObject.put("id", bookJsonObject.getString("_id"));
                metaJsonObject.put("title", galridexJsonObject.getString("galridex:title"));
                metaJsonObject.put("quantity", "1");
                metaJsonObject.put("pubId", galridexJsonObject.optString("galridex:pubId", ""));
                metaJsonObject.put("pubProductId", galridexJsonObject.optString("galridex:pubProductId", ""));
            }
            // The metadata is stored on the entity as a JSON string, not as a JSONObject.
            bookEntity.setBookJsonObject(metaJsonObject.toString());

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return bookEntity;
    }

    /**
     * Course-focused counterpart of parseProductResponse that also handles package courses. It
     * adds review state, offline permission and a validity mapping that reads a value for "days"
     * too. Counts default to 0 and availableForMarket to false, and id and title always go into
     * the metadata. A JSONException is logged and the partial entity returned.
     */
    public static BookEntity parseCourseResponse(JSONObject bookJsonObject, String countryName) {
        BookEntity entity = new BookEntity();
        JSONObject metaJsonObject = new JSONObject();
        String coverUrl;
        try {
            JSONObject galridexJsonObject = bookJsonObject.getJSONObject("galridex:resource");
            if (galridexJsonObject.has("galridex:coverVersion")) {
                coverUrl = "/cover?v=" + galridexJsonObject.getString("galridex:coverVersion");
            } else {
                coverUrl = "/cover";
            }
            // Reviews count as allowed unless the flag is present and false. The rating is read
            // only when reviews are allowed and a rating object exists.
            if (galridexJsonObject.optBoolean("galridex:allowReviews", true)) {
                entity.setAllowReview(true);
                String avgRating;
                if (bookJsonObject.has("rating")) {
                    JSONObject ratingJsonObject = bookJsonObject.getJSONObject("rating");
                    avgRating = ratingJsonObject.getString("avgRating");
                    // avgRating is cut to its first three characters, not rounded, so "4.6667"
                    // becomes "4.6". The rating object must also hold "total", or getInt throws.
                    if (avgRating != null && avgRating.length() > 3) {
                        avgRating = avgRating.substring(0, 3);
                    }
                    entity.setRating(avgRating);
                    entity.setTotalRatings(ratingJsonObject.getInt("total"));
                }
            } else {
                entity.setAllowReview(false);
            }

            entity.setThumbnailUrl("https://courses.example/readerapi/" + ITEM_TYPE_COURSES + "/" + bookJsonObject.getString("_id") + coverUrl);
            entity.setWebUrlId(galridexJsonObject.optString("galridex:courseUrl", ""));
            entity.setUserCount(bookJsonObject.optInt("usersCount", 0));
            entity.setDiscussionCount(bookJsonObject.optInt("discussionsCount", 0));
            entity.setCourseType(galridexJsonObject.optString("galridex:courseType", "normal"));

            // This check falls back to "" rather than "normal", but both defaults mean "not a
            // package". A package course gets the singular product type "package", unlike
            // "packages" in parseProductResponse, plus its course count.
            if (galridexJsonObject.optString("galridex:courseType").equalsIgnoreCase("package")) {
                entity.setCourseCountInPackage(bookJsonObject.optInt("courses-count", 0));
                metaJsonObject.put("type", "package");
                entity.setProductType("package");
            } else {
                metaJsonObject.put("type", "course");
                entity.setProductType("courses");
            }

            entity.setDisplayLanguage(galridexJsonObject.optString("galridex:language", ""));
            entity.setIsAllowOffLine(galridexJsonObject.optBoolean("galridex:offlineUsageMobile", true));
            String validityType = galridexJsonObject.optString("galridex:validityType", "days");
            entity.setValidityType(validityType);
            // Only "days" reads galridex:validity. Unknown validity types leave the validity empty.
            if (validityType.equalsIgnoreCase("date")) {
                entity.setValidity(galridexJsonObject.optString("galridex:validityDate", ""));
            } else if (validityType.equalsIgnoreCase("viewingHours")) {
                entity.setValidity(galridexJsonObject.optString("galridex:validityHours", ""));
            } else if (validityType.equalsIgnoreCase("days")) {
                entity.setValidity(galridexJsonObject.optString("galridex:validity", ""));
            } else {
                entity.setValidity("");
            }

            entity.setTitle(galridexJsonObject.optString("galridex:title", ""));
            entity.setPublisher(galridexJsonObject.optString("galridex:publisher", ""));
            entity.setDescription(galridexJsonObject.optString("galridex:description", ""));
            entity.setAvailableForMarket(galridexJsonObject.optBoolean("galridex:availableForMarket", false));
            entity.setBookId(bookJsonObject.getString("_id"));

            // Pricing and the discount follow the same two paths, zero-mrp handling and formula as
            // in parseProductResponse.
            if (countryName != null && galridexJsonObject.has("galridex:countryPricing")) {
                JSONObject jsonObject = galridexJsonObject.getJSONObject("galridex:countryPricing").getJSONObject(countryName);
                entity.setPrice(jsonObject.optString("galridex:price", ""));
                entity.setMrp(jsonObject.optString("galridex:mrp", ""));

                Double discount = 0.0;
                if (jsonObject.has("galridex:price") && jsonObject.has("galridex:mrp")) {
                    try {
                        double mrp = Double.parseDouble(jsonObject.getString("galridex:mrp"));
                        if (mrp == 0) {
                            throw new ArithmeticException("/ by zero");
                        }
                        discount = 100 - (Double.parseDouble(jsonObject.getString("galridex:price")) * 100) / mrp;
                    } catch (ArithmeticException e) {
                        System.out.println("Division by zero not Possible!");
                    }
                }
                entity.setDiscount("" + discount);

                metaJsonObject.put("price", Double.parseDouble(jsonObject.getString("galridex:price")));
                metaJsonObject.put("mrp", Double.parseDouble(jsonObject.getString("galridex:mrp")));
                metaJsonObject.put("discount", "" + discount);

            } else {
                entity.setPrice(galridexJsonObject.optString("galridex:price", ""));
                entity.setMrp(galridexJsonObject.optString("galridex:mrp", ""));

                Double discount = 0.0;
                if (galridexJsonObject.has("galridex:price") && galridexJsonObject.has("galridex:mrp")) {
                    try {
                        double mrp = Double.parseDouble(galridexJsonObject.getString("galridex:mrp"));
                        if (mrp == 0) {
                            throw new ArithmeticException("/ by zero");
                        }
                        discount = 100 - (Double.parseDouble(galridexJsonObject.getString("galridex:price")) * 100) / mrp;
                    } catch (ArithmeticException e) {
                        System.out.println("Division by zero not Possible!");
                    }
                }
                entity.setDiscount("" + discount);

                metaJsonObject.put("price", Double.parseDouble(galridexJsonObject.getString("galridex:price")));
                metaJsonObject.put("mrp", Double.parseDouble(galridexJsonObject.getString("galridex:mrp")));
                metaJsonObject.put("discount", "" + discount);
            }
            entity.setAuthor("");

            // The title is read with getString, so a course without one throws here and leaves the
            // metadata string unset.
            metaJsonObject.put("id", bookJsonObject.getString("_id"));
            metaJsonObject.put("title", galridexJsonObject.getString("galridex:title"));
            metaJsonObject.put("quantity", "1");
            metaJsonObject.put("pubId", galridexJsonObject.optString("galridex:pubId", ""));
            metaJsonObject.put("pubProductId", galridexJsonObject.optString("galridex:pubProductId", ""));
            entity.setBookJsonObject(metaJsonObject.toString());

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return entity;
    }

    /**
     * Fills a ReviewsEntity from one review object. _id and rating have defaults, while status,
     * reviewtext, userId, userName, isFeatured, isVerifiedPurchase and createdDate are required.
     * The first one missing stops the fill, with the error logged and the partial entity returned.
     * The caller supplies the date format; a format that does not fit the timestamp gives an empty
     * created date rather than an error.
     */
    public static ReviewsEntity parseCourseReviews(JSONObject bookJsonObject, SimpleDateFormat dateFormat, boolean isMyReview) {

        ReviewsEntity entity = new ReviewsEntity();
        try {

            entity.setId(bookJsonObject.optString("_id", ""));
            entity.setStatus(bookJsonObject.getString("status"));
            entity.setReviewTextm(bookJsonObject.getString("reviewtext"));
            entity.setRating(bookJsonObject.optInt("rating", 0));
            entity.setOwnerId(bookJsonObject.getString("userId"));
            entity.setOwnerName(bookJsonObject.getString("userName"));
            entity.setFeatured(bookJsonObject.getBoolean("isFeatured"));
            entity.setVerifiedPurchase(bookJsonObject.getBoolean("isVerifiedPurchase"));
            entity.setMyReview(isMyReview);
            entity.setCreatedDate(getTimeDifferenceFromDate(bookJsonObject.getJSONObject("createdDate").getString("$date"), dateFormat));
            entity.setProfileImageUrl("https://courses.example/readerapi/" + "profile" + "/" + bookJsonObject.getString("userId") + "/thumb");

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return entity;
    }

    /**
     * Builds a library entry for a course the user owns and works out the line shown under it from
     * the validity fields. Unlike the parse methods, it lets JSONException reach the caller,
     * requires _id and galridex:resource, and keeps the whole raw object as the entity's JSON. For
     * viewing-hours courses it also reconciles the server's remaining time with the value in
     * session storage. The list is searched for the course id to pick the download status.
     */
    public static BookEntity getMyCourse(SessionUtility sessionUtility, JSONObject bookJsonObject, List<String> list) throws JSONException {
        BookEntity bookEntity = new BookEntity();
        String itemId = bookJsonObject.getString("_id");

        if (bookJsonObject.has("livetestcount")) {
            bookEntity.setLiveTestCount(bookJsonObject.getJSONObject("livetestcount").getInt("live"));
            bookEntity.setUpcomingTestCount(bookJsonObject.getJSONObject("livetestcount").getInt("upcoming"));
        }
        // An empty availability, or "all", "android" or "mobile" in any letter case, marks the
        // course as available on Android; any other value marks it unavailable.
        String  courseAvabality= bookJsonObject.getJSONObject("galridex:resource").optString("galridex:courseAvailability", "");
        if(courseAvabality.isEmpty() || courseAvabality.equalsIgnoreCase("all") || courseAvabality.equalsIgnoreCase("android")|| courseAvabality.equalsIgnoreCase("mobile")) {
            bookEntity.setAvailableOnAndroid(true);
        }else {
            bookEntity.setAvailableOnAndroid(false);
        }
        bookEntity.setBookJsonObject(bookJsonObject.toString());
        bookEntity.setCourseType(bookJsonObject.getJSONObject("galridex:resource").optString("galridex:courseType", ""));
        bookEntity.setIsAllowOffLine(bookJsonObject.getJSONObject("galridex:resource").optBoolean("galridex:offlineUsageMobile", true));
        bookEntity.setBookId(itemId);
        bookEntity.setAvailableForMarket(bookJsonObject.getJSONObject("galridex:resource").optBoolean("galridex:availableForMarket", true));
        bookEntity.setWebUrlId(bookJsonObject.getJSONObject("galridex:resource").optString("galridex:courseUrl", ""));
        // The thumbnail uses the plain cover path without a cover version, so the URL is the same
        // for every cover version.
        bookEntity.setThumbnailUrl("https://courses.example/readerapi//" + ITEM_TYPE_COURSES + "/" + bookJsonObject.getString("_id") + "/cover");
        bookEntity.setTitle(bookJsonObject.getJSONObject("galridex:resource").optString("galridex:title", ""));
        bookEntity.setUserCount(bookJsonObject.optInt("usersCount", -1));
        bookEntity.setDiscussionCount(bookJsonObject.optInt("discussionsCount", -1));

        // No isValid key means no validity tracking: the validity type is empty and the subject
        // line shows the subject category. isValid true leads to date, viewing-hours or days
        // handling, and false marks the course Expired.
        if (bookJsonObject.has("isValid")) {
            if (bookJsonObject.optBoolean("isValid")) {
                if (bookJsonObject.has("validTill")) {
                    // validTill is in epoch milliseconds and is shown as dd-MM-yyyy in the
                    // device's default time zone.
                    bookEntity.setSubject("Valid till " + getDateFromTimeInMillies(bookJsonObject.getLong("validTill"), "dd-MM-yyyy"));
                    bookEntity.setValidityType("date");
                } else if (bookJsonObject.has("timeRemaining")) {
                    //update time
                    boolean offlineOverrideFlag = bookJsonObject.optBoolean("offlineOverrideFlag", false);
                    int timeRemainingServer = bookJsonObject.getInt("timeRemaining");
                    Integer timeRemainingOnPrefs = sessionUtility.getTimeRemaining(itemId);
                    // The server value wins, and is written to session storage, when the override
                    // flag is set, when nothing is stored yet, or when it is lower than the stored
                    // value. Otherwise the stored value is shown. E.g. server 1800 with stored
                    // 3600 shows "Time Left : 30m ", while server 7200 with stored 3600 shows
                    // "Time Left : 1h ". If updateValidityJson returns false, the entry shows
                    // Expired.
                    if (offlineOverrideFlag ||
                            (timeRemainingOnPrefs == null || (timeRemainingOnPrefs != null && timeRemainingServer < timeRemainingOnPrefs))) {
                        if (sessionUtility.updateValidityJson(itemId, timeRemainingServer, offlineOverrideFlag)) {
                            bookEntity.setSubject("Time Left : " + getDurationString(bookJsonObject.getInt("timeRemaining")));
                        } else {
                            //book has expired now
                            bookEntity.setSubject("Expired");
                        }
                    } else {
                        // timeRemainingOnPrefs cannot be null here, because a null value sends
                        // control into the first branch, so unboxing it does not throw. A stored
                        // value of zero or less shows Expired.
                        if (timeRemainingOnPrefs > 0) {
                            bookEntity.setSubject("Time Left : " + getDurationString(timeRemainingOnPrefs));
                        } else {
                            //book has expired now
                            bookEntity.setSubject("Expired");
                        }
                    }

                    bookEntity.setValidityType("viewingHours");
                } else {
                    bookEntity.setValidityType("days");
                }
            } else {
                //book has expired now
                bookEntity.setSubject("Expired");
                bookEntity.setValidityType("");
                // For a viewing-hours course the server reports as invalid, the stored remaining
                // time is set to -1, which the stored-value branch above would show as Expired.
                if (bookJsonObject.has("timeRemaining")) {
                    sessionUtility.updateValidityJson(bookJsonObject.getString("_id"), -1, false);
                }
            }
        } else {
            bookEntity.setValidityType("");
            bookEntity.setSubject(bookJsonObject.getJSONObject("galridex:resource").optString("galridex:subject-category", ""));
        }

        bookEntity.setDisplayLanguage(bookJsonObject.getJSONObject("galridex:resource").optString("galridex:language", ""));
        bookEntity.setPublisher(bookJsonObject.getJSONObject("galridex:resource").optString("galridex:publisher", ""));

        if (list.contains(bookJsonObject.getString("_id"))) { // book is downloaded
            bookEntity.setDonloadStatus("remove");
        } else {
            bookEntity.setDonloadStatus("download");
        }
        return bookEntity;
    }

    /**
     * Opens a chooser for an ACTION_SENDTO mailto intent, so only apps that handle mailto are
     * offered. Address, subject and body are each percent-encoded with Uri.encode, so characters
     * such as '&' or '?' in the body cannot split the query.
     */
    public static void createEmailIntent(Context context, String address, String subject, String body, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + Uri.encode(address) + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Returns size times the display density, rounded half up by adding 0.5 before truncating to
     * int: 10 at density 2.75 gives 27.5 + 0.5 = 28. This scales in the same direction as
     * dipToPixels but returns an int.
     */
    public static int pixelsToDip(Context context, int size) {
        return (int) (size * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns dipValue times the display density as an unrounded float, so 10 at density 2.75
     * gives 27.5.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Looks up the MIME type for the URL's file extension in the platform table: "a/b.pdf" gives
     * "application/pdf". The result is null when the table has no entry for the extension.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * The API level as a decimal string, e.g. "29" on API 29.
     */
    public static String getOsVersion() {
        return "" + Build.VERSION.SDK_INT;
    }

    /**
     * The versionName of this app's own package. If the package lookup fails, the stack trace is
     * logged and "" returned.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Avoids repeating the manufacturer when the model already begins with it: manufacturer
     * "Maker" with model "Maker X1" gives "Maker X1", and with model "X1" also gives "Maker X1".
     * The prefix check is case-sensitive, so model "maker X1" gives "Maker maker X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as it is; null or empty input gives
     * "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Extracts the 11-character video id from a short-link or main-site video URL, where the id
     * must be followed by a non-id character or the end of input. The last lookahead rejects a URL
     * inside an HTML attribute or used as anchor text, so only bare links yield an id. Matching
     * ignores case and the first match wins; with no match the result is "".
     */
    public static String youtubeUrlToVideoId(String youtubeURL) {
        String videoId = "";
        Pattern pattern = Pattern.compile("https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(youtubeURL);
        if (matcher.find()) {
            videoId = matcher.group(1);
        }

        return videoId;
    }

    /**
     * Builds the high-quality default thumbnail image URL for a video id on the video site's image
     * host.
     */
    private static String youtubeVideoIdToThumbnailUrl(String videoId) {

        String thumbUrl = "http://i1.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
        return thumbUrl;

    }

    /**
     * Chains the two helpers above. parseProductResponse uses it for video thumbnails.
     */
    private static String youtubeUrlToThumbnailUrl(String youtubeURL) {

        String videoId = youtubeUrlToVideoId(youtubeURL);
        return youtubeVideoIdToThumbnailUrl(videoId);
    }


    /**
     * True when the first task from getRunningTasks holds exactly one activity and that activity's
     * class name equals the class name of the given context. The context must therefore be the
     * activity instance itself, not an application context.
     */
    public static boolean isLastActivityInStack(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(10);
        //To extract last activity of the stack
        if ((taskInfo.get(0).numActivities == 1)
                && taskInfo.get(0).topActivity.getClassName().equals(context.getClass().getName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reformats a server timestamp into a readable form and cuts it at "GMT". The input is parsed
     * in the device's default time zone, not UTC as in getDiscussionEntity, because the quoted 'Z'
     * is not read as a zone. When the formatted zone is a GMT offset, the offset is dropped and a
     * trailing space remains. A named zone leaves the full string. Unparseable input gives "".
     */
    public static String stringToGalridexDate(String dateString) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        String timeFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US).format(date);
        return timeFormat.split("GMT")[0];
    }

    /**
     * Formats epoch milliseconds with the given pattern in the default locale and time zone, with
     * the same result as getDateFromTimeInMillies.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Turns a timestamp into coarse relative text, measured against the device clock. A parse
     * failure is logged and gives "". Each test is strict, so a unit is used only past one whole
     * unit.
     */
    public static String getTimeDifferenceFromDate(String dateString, SimpleDateFormat dateFormat) {
        String result;
        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null) {
            return "";
        }
        Long longTime = System.currentTimeMillis() - date.getTime();
        long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(longTime);
        long diffInHours = TimeUnit.MILLISECONDS.toHours(longTime);
        long diffInDays = TimeUnit.MILLISECONDS.toDays(longTime);
        // Worked cases: 45 days gives 45/30 = "1 month(s) ago", and 50 hours holds 2 whole days
        // and gives "2 day(s) ago". 30 hours holds only 1 whole day, fails the days test and gives
        // 30/24 = "1 day(s) ago", and 90 minutes gives "1 hour(s) ago". 2 minutes gives "2
        // minute(s) ago", while one minute or less, or a future time, gives "Few seconds ago".
        if (diffInDays > 30) {
            result = ((int) (diffInDays / 30)) + " month(s) ago";
        } else if (diffInDays > 1) {
            result = diffInDays + " day(s) ago";
        } else if (diffInHours > 24) {
            result = ((int) (diffInHours / 24)) + " day(s) ago";
        } else if (diffInHours > 1) {
            result = diffInHours + " hour(s) ago";
        } else if (diffInMinutes > 60) {
            result = ((int) (diffInMinutes / 60)) + " hour(s) ago";
        } else if (diffInMinutes > 1) {
            result = diffInMinutes + " minute(s) ago";
        } else {
            result = "Few seconds ago";
        }
        return result;
    }

    /**
     * Formats seconds as hours, minutes and seconds and omits zero parts: 3725 gives "1h 2m 5s",
     * and 3600 gives "1h " with a trailing space. Zero or negative input gives "0".
     */
    public static String getDurationString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        StringBuilder sb = new StringBuilder();
        if (hours >= 1) {
            sb.append(hours + "h" + " ");
        }
        if (minutes >= 1) {
            sb.append(minutes + "m" + " ");
        }
        if (seconds >= 1) {
            sb.append(seconds + "s");
        }
        return sb.length() > 0 ? sb.toString() : "0";
    }

    /**
     * Same formatting as getDate: default locale and time zone.
     */
    public static String getDateFromTimeInMillies(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Collects the object's values into an array in the object's key iteration order and drops the
     * keys; an empty object gives an empty array.
     */
    public static JSONArray toJSONArray(JSONObject object) throws JSONException {
        JSONArray array = new JSONArray();
        Iterator itr = object.keys();

        while (itr.hasNext()) {
            Object key = itr.next();
            array.put(object.get(key.toString()));
        }
        return array;
    }

    /**
     * Converts an array to a json object.
     *
     * @param array - the array to be converted
     * @return - the converted json object
     * @throws JSONException
     */
    public static JSONObject toJSONObject(JSONArray array) throws JSONException {
        // Each element must be an object whose first key maps to an array. Only that first key is
        // taken, and a later element with the same key replaces the earlier one. Any other shape
        // throws JSONException.
        JSONObject object = new JSONObject();
        for (int n = 0; n < array.length(); n++) {
            String key = array.getJSONObject(n).keys().next();
            object.put(key, array.getJSONObject(n).getJSONArray(key.trim()));
        }
        return object;
    }

    /**
     * Copies the input to the output in 2048-byte chunks until read returns -1. Any exception ends
     * the copy without a signal, so the caller cannot tell a partial copy from a full one. Neither
     * stream is flushed or closed here; the caller keeps ownership of both.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        final int buffer_size = 2048;
        try {
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * method to get book path from android download manager
     *
     * @param downloadReference - download id from download manager
     */
    public static String getBookPathFromDownloadManager(Context context, String downloadReference) {
        // The reference must be a decimal download id, or Long.parseLong throws
        // NumberFormatException before any query. The result is the local URI string of that
        // download, or "" when the download manager has no such row.
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long referenceID = Long.parseLong(downloadReference);
        String path = "";
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(referenceID);
        Cursor cursor = downloadManager.query(query);
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                path = cursor.getString(columnIndex);
            }
        } finally {
            // The cursor is closed even when reading the row throws.
            cursor.close();
        }
        return path;
    }

    /**
     * Parses the query of a URL into a map of decoded keys and values. Only the text between the
     * first and second '?' is read; pairs split on '&' and each pair on '='. A key without '=' is
     * skipped, a value holding '=' keeps only the part before it, and a repeated key keeps its
     * last value: "p?x=1&y=%20z&flag" gives {x="1", y=" z"}.
     */
    public static HashMap<String, String> getQueryParams(String url) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1) {
                String query = urlParts[1];
                for (String param : query.split("&")) {
                    String[] pair = param.split("=");
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    if (pair.length > 1) {
                        params.put(key, URLDecoder.decode(pair[1], "UTF-8"));
                    }
                }
            }
            return params;
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this exception is not expected. Wrapping
            // it in an AssertionError keeps a checked exception out of the signature.
            throw new AssertionError(ex);
        }
    }

    /**
     * Converts a store link into a StoreHomeEntity describing a catalog query. The path after the
     * host and "/store/content/" gives the item type and path filters, and query parameters give
     * extra filters and the sort. For host "host",
     * "host/store/content/eBooks/math/algebra?lang=en&sortBy=title" gives type and title "eBooks",
     * filter1 "math", filter2 "algebra", level 2, language ["en"], label " Lang", and sort by
     * title with direction "1". Errors are logged and the partial entity returned.
     */
    public static StoreHomeEntity parseStoreUrl(String url, String host) {
        StoreHomeEntity entity = new StoreHomeEntity();
        try {
            // Parameters come from the raw URL, so each value is decoded once by getQueryParams,
            // while the path is decoded from the whole URL below.
            HashMap<String, String> paramsHashMap = Utility.getQueryParams(url);
            String decodedUrl = URLDecoder.decode(url, "UTF-8");
            String[] splittedString = decodedUrl.split("\\?");
            if (splittedString.length > 1) {
                decodedUrl = splittedString[0];
            }
            // The scheme-prefixed forms are tried before the bare host, so the scheme is removed
            // along with the host. A URL matching none of them is split as it stands.
            if (decodedUrl.startsWith("learn://" + host)) {
                decodedUrl = decodedUrl.replace("learn://" + host, "");
            } else if (decodedUrl.startsWith("https://" + host)) {
                decodedUrl = decodedUrl.replace("https://" + host, "");
            } else if (decodedUrl.startsWith("http://" + host)) {
                decodedUrl = decodedUrl.replace("http://" + host, "");
            } else if (decodedUrl.startsWith(host)) {
                // replace removes every occurrence of the host text, not just the leading one, so
                // a path segment containing that text is changed too.
                decodedUrl = decodedUrl.replace(host, "");
            }

            // "/store/content/" is deleted wherever it occurs, which leaves
            // "type/filter1/filter2/..." when the link had the expected layout. The first segment
            // serves as both title and type.
            decodedUrl = decodedUrl.replace("/store/content/", "");
            String[] urlSplit = decodedUrl.split("/");
            entity.setTitle(urlSplit[0]);
            entity.setType(urlSplit[0]);
            byte level = 0;
            JSONObject queryObject = new JSONObject();
            // Path segments after the type become filter1, filter2 and so on, numbered by
            // position. level ends as the last number used, or 0 when there are no filters.
            for (byte i = 1; i < urlSplit.length; i++) {
                queryObject.put("galridex:resource.galridex:filter" + i, urlSplit[i]);
                level = i;
            }
            // Without a sortBy parameter the query sorts on createdDate with direction "-1".
            String sortDir = "-1";
            String sortBy = "createdDate";
            String filterLabel = "";
            // HashMap iteration order is unspecified, so the names in the filter label need not
            // follow the order of the parameters in the URL.
            for (Map.Entry<String, String> entry : paramsHashMap.entrySet()) {

                // Language, author and publisher are stored as one-element arrays, while price is
                // stored as a plain string with all whitespace removed. Keys other than these four
                // and sortBy are ignored.
                JSONArray queryMultipleArray = new JSONArray(new ArrayList<String>());
                if (entry.getKey().equals("lang")) {
                    queryObject.put("galridex:resource.galridex:language", queryMultipleArray.put(entry.getValue()
                            .toString()));
                    filterLabel = filterLabel + ", Lang";
                }
                queryMultipleArray = new JSONArray(new ArrayList<String>());
                if (entry.getKey().equals("author")) {
                    queryObject.put("galridex:resource.galridex:authors.galridex:author", queryMultipleArray.put(entry.getValue()
                            .toString()));
                    filterLabel = filterLabel + ", Author";
                }
                queryMultipleArray = new JSONArray(new ArrayList<String>());
                if (entry.getKey().equals("publisher")) {
                    queryObject.put("galridex:resource.galridex:publisher", queryMultipleArray.put(entry.getValue()
                            .toString()));
                    filterLabel = filterLabel + ", Publisher";
                }
                if (entry.getKey().equals("price")) {
                    queryObject.put("galridex:resource.galridex:price", ((entry.getValue()).toString()
                            .replaceAll("\\s+", "")));
                    filterLabel = filterLabel + ", Price";
                }
                // lowprice and title set direction "1", while highprice, newlyadded, recommended
                // and unknown values keep "-1". Unknown values sort on createdDate.
                if (entry.getKey().equals("sortBy")) {
                    switch (entry.getValue().toString()) {
                        case "lowprice":
                            sortBy = "galridex:resource.galridex:price";
                            sortDir = "1";
                            break;
                        case "highprice":
                            sortBy = "galridex:resource.galridex:price";
                            break;
                        case "title":
                            sortBy = "galridex:resource.galridex:title";
                            sortDir = "1";
                            break;
                        case "newlyadded":
                            sortBy = "createdDate";
                            break;
                        case "recommended":
                            sortBy = "galridex:resource.galridex:recommendLevel";
                            break;
                        default:
                            sortBy = "createdDate";
                    }

                }
            }

            // Each filter appended ", Name", so cutting the first character leaves a leading
            // space: ", Lang, Price" becomes " Lang, Price".
            String filterLbl = filterLabel;
            if (filterLabel.length() > 0) {
                filterLbl = filterLabel.substring(1, filterLabel.length());
            }
            entity.setQueryData(queryObject.toString());
            entity.setLevel(level);// index of the last filter segment
            entity.setSortBy(sortBy);
            entity.setFilterLabel(filterLbl);
            entity.setSortDir(sortDir);
            entity.setItemList(new ArrayList<>());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Same conversion for a store section object holding "label" and "url": the label becomes the
     * title and the caller's typeName the type. Unlike the other overload, no scheme or host
     * prefix is removed before splitting. The first segment is read only to skip it, and filters
     * start from the second. Filter, sort and label rules match the other overload.
     */
    public static StoreHomeEntity parseStoreUrl(JSONObject PostionItem, String typeName) {
        StoreHomeEntity entity = new StoreHomeEntity();
        try {
            entity.setTitle(PostionItem.getString("label"));
            entity.setType(typeName);
            String url = PostionItem.getString("url");

            HashMap<String, String> paramsHashMap = Utility.getQueryParams(url);
            String decodedUrl = URLDecoder.decode(url, "UTF-8");
            String[] splittedString = decodedUrl.split("\\?");
            if (splittedString.length > 1) {
                decodedUrl = splittedString[0];
            }

            decodedUrl = decodedUrl.replace("/store/content/", "");
            String[] urlSplit = decodedUrl.split("/");


            byte level = 0;
            JSONObject queryObject = new JSONObject();
            for (byte i = 1; i < urlSplit.length; i++) {
                queryObject.put("galridex:resource.galridex:filter" + i, urlSplit[i]);
                level = i;
            }
            String sortDir = "-1";
            String sortBy = "createdDate";
            String filterLabel = "";
            for (Map.Entry<String, String> entry : paramsHashMap.entrySet()) {

                JSONArray queryMultipleArray = new JSONArray(new ArrayList<String>());
                if (entry.getKey().equals("lang")) {
                    queryObject.put("galridex:resource.galridex:language", queryMultipleArray.put(entry.getValue()
                            .toString()));
                    filterLabel = filterLabel + ", Lang";
                }
                queryMultipleArray = new JSONArray(new ArrayList<String>());
                if (entry.getKey().equals("author")) {
                    queryObject.put("galridex:resource.galridex:authors.galridex:author", queryMultipleArray.put(entry.getValue()
                            .toString()));
                    filterLabel = filterLabel + ", Author";
                }
                queryMultipleArray = new JSONArray(new ArrayList<String>());
                if (entry.getKey().equals("publisher")) {
                    queryObject.put("galridex:resource.galridex:publisher", queryMultipleArray.put(entry.getValue()
                            .toString()));
                    filterLabel = filterLabel + ", Publisher";
                }
                if (entry.getKey().equals("price")) {
                    queryObject.put("galridex:resource.galridex:price", (entry.getValue()
                            .toString().replaceAll("\\s+", "")));
                    filterLabel = filterLabel + ", Price";
                }

                if (entry.getKey().equals("sortBy")) {
                    switch (entry.getValue().toString()) {
                        case "lowprice":
                            sortBy = "galridex:resource.galridex:price";
                            sortDir = "1";
                            break;
                        case "highprice":
                            sortBy = "galridex:resource.galridex:price";
                            break;
                        case "title":
                            sortBy = "galridex:resource.galridex:title";
                            sortDir = "1";
                            break;
                        case "newlyadded":
                            sortBy = "createdDate";
                            break;
                        case "recommended":
                            sortBy = "galridex:resource.galridex:recommendLevel";
                            break;
                        default:
                            sortBy = "createdDate";
                    }

                }
            }

            String filterLbl = filterLabel;
            if (filterLabel.length() > 0) {
                filterLbl = filterLabel.substring(1, filterLabel.length());
            }
            entity.setFilterLabel(filterLbl);
            entity.setQueryData(queryObject.toString());
            entity.setLevel(level);// index of the last filter segment
            entity.setSortBy(sortBy);
            entity.setSortDir(sortDir);
            entity.setItemList(new ArrayList<>());
            // Skip starts at -12 and loading is off; the other overload sets neither field.
            entity.setSkip(-12);
            entity.setIsLoading(false);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * True only when the organisation JSON in session storage has androidOptions.offerFields as a
     * non-empty array. A JSONException, e.g. when offerFields is not an array, is logged and gives
     * false.
     */
    public static boolean hasOfersImages(SessionUtility sessionUtility) {
        JSONObject androidOptions = null;
        try {
            androidOptions = sessionUtility.getOrgResponseJson();
            if (androidOptions.has("androidOptions")) {

                JSONObject jsonObject = androidOptions.getJSONObject("androidOptions");
                if (jsonObject.has("offerFields") && jsonObject.getJSONArray("offerFields").length() > 0) {
                    return true;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same test as hasOfersImages, but returns the offerFields array, or null when it is absent,
     * empty or unreadable. A null organisation JSON also gives null here.
     */
    public static JSONArray getStoreOffersImages(SessionUtility sessionUtility) {
        JSONArray array = null;
        JSONObject androidOptions = null;
        try {
            androidOptions = sessionUtility.getOrgResponseJson();
            if (androidOptions != null && androidOptions.has("androidOptions")) {

                JSONObject jsonObject = androidOptions.getJSONObject("androidOptions");
                if (jsonObject.has("offerFields") && jsonObject.getJSONArray("offerFields").length() > 0) {
                    array = jsonObject.getJSONArray("offerFields");
                    return array;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Reads the stream line by line in the platform default charset (UTF-8 on Android) and adds
     * "\n" after every line, so "a\r\nb" becomes "a\nb\n". For non-empty input, line endings end
     * up as "\n" with a final newline. Closing the reader also closes the stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile(URI file) throws Exception {
        // Uses the URI's decoded path to open the file. A missing file throws
        // FileNotFoundException to the caller.
        File fl = new File(file.getPath());
        FileInputStream fin = new FileInputStream(fl);
        String ret;
        try {
            ret = convertStreamToString(fin);
        } finally {
            fin.close();
        }
        return ret;
    }

    /**
     * Writes <app external Pictures>/GalridexNews/<newsId>/<newsId>.html, replacing any earlier
     * copy. It returns false if the folder cannot be made or the write fails.
     */
    public static boolean saveNewsHtml(Context context, String html, String newsId) {
        File mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews/" + newsId);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return false;
            }
        }
        File mediaFile = new File(mediaStorageDir, newsId + ".html");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(mediaFile);
            // getBytes uses the platform default charset, UTF-8 on Android. The stream is closed
            // before returning true, and closed again in finally for the paths where write throws;
            // closing a FileOutputStream twice has no further effect.
            fileOutputStream.write(html.getBytes());
            fileOutputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        return false;
    }

    /**
     * Downloads an image through ApiClient into the same per-news folder as saveNewsHtml and
     * returns the saved file as a file URI string, not a plain path. An existing file of that name
     * is overwritten. Returns null if the folder cannot be made or any step of the download or
     * write fails.
     */
    public static String saveNewsImages(Context context, String imageUrl, String imageName, String newsId) {
        String path = null;
        File mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews/" + newsId);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        try {
            URL url = new URL(imageUrl);
            InputStream input = ApiClient.doGetInputStream(url);
            File mediaFile = new File(mediaStorageDir, imageName);
            Uri fileUri = Uri.fromFile(mediaFile);
            // The URI is computed before the copy but reset to null in the catch, so the caller
            // gets it only after a complete copy.
            path = fileUri.toString();
            OutputStream output;
            try {
                output = new FileOutputStream(mediaFile);
            } catch (IOException e) {
                // If the output file cannot be opened, the already open input is closed before
                // rethrowing, because the finally below is not reached yet.
                input.close();
                throw e;
            }

            try {
                byte[] buffer = new byte[1024]; // or other buffer size
                int read;

                // Reading stops only at -1; a read of 0 bytes just loops again.
                while ((read = input.read(buffer, 0, buffer.length)) >= 0) {
                    output.write(buffer, 0, read);
                }
            } finally {
                output.close();
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }


        return path;
    }

    /**
     * Returns a new array of at most the six objects with the highest time_stamp, newest first.
     * The sort key is the time_stamp field, not a createdDate key. The input array is not changed.
     * An element that is not an object throws JSONException.
     */
    public static JSONArray sortJsonArrayOnCreatedDate(JSONArray jsonArray) throws JSONException {

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int j = 0; j < jsonArray.length(); j++) {
            jsonValues.add(jsonArray.getJSONObject(j));
        }

        Collections.sort(jsonValues, new Comparator<JSONObject>() {

            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                try {
                    Long valueOne = lhs.getLong("time_stamp");
                    Long valueTwo = rhs.getLong("time_stamp");
                    // Comparing valueTwo to valueOne reverses natural order, so time stamps come
                    // out descending. A pair where either side lacks a numeric time_stamp compares
                    // as equal.
                    return valueTwo.compareTo(valueOne);
                } catch (Exception e) {
                    return 0;
                }
            }
        });

        JSONArray sortedJsonArray = new JSONArray();

        for (int j = 0; j < jsonValues.size(); j++) {
            // Only the first six sorted entries are copied; a shorter input is copied whole.
            if (j < 6)
                sortedJsonArray.put(jsonValues.get(j));
        }
        return sortedJsonArray;
    }

    /**
     * Reads the showAdsNews organisation flag; a null context gives false.
     */
    public static boolean isAdOnNews(Context context) {
        if (context == null) {
            return false;
        }
        SessionUtility sessionUtility = SessionUtility.getInstance(context);
        return sessionUtility.getBooleanFromOrgByTag("showAdsNews");
    }

    /**
     * Reads showAdsDescription; a null context gives true here, unlike isAdOnNews.
     */
    public static boolean isAdOnStore(Context context) {
        if (context == null) {
            return true;
        }
        SessionUtility sessionUtility = SessionUtility.getInstance(context);
        return sessionUtility.getBooleanFromOrgByTag("showAdsDescription");
    }

    /**
     * Reads showAdsStoreHome; a null context also gives true.
     */
    public static boolean isAdOnStoreHome(Context context) {
        if (context == null) {
            return true;
        }
        SessionUtility sessionUtility = SessionUtility.getInstance(context);
        return sessionUtility.getBooleanFromOrgByTag("showAdsStoreHome");
    }

    /**
     * True when the app's packageName string resource contains "learn." or "teststore"; a null
     * context gives false.
     */
    public static boolean isLocalyticsEnabled(Context context) {
        if (context == null) {
            return false;
        }
        return context.getResources().getString(R.string.packageName).contains("learn.") || context.getResources()
                .getString(R.string.packageName)
                .contains("teststore");
    }


    /**
     * Each course-type check compares case-insensitively against one fixed value; a null type
     * throws NullPointerException.
     */
    public static boolean isSdCardBasedCourse(String courseType) {
        return courseType.equalsIgnoreCase("sdcard");
    }

    public static boolean isGamifiedCourse(String courseType) {
        return courseType.equalsIgnoreCase("gamified");
    }

    public static boolean isNormalCourse(String courseType) {
        return courseType.equalsIgnoreCase("normal");
    }

    public static boolean isPackageCourse(String courseType) {
        return courseType.equalsIgnoreCase("package");
    }

    /**
     * True for normal, gamified and package courses, and false for sdcard and any other type.
     */
    public static boolean isIndivisualItemDownload(String courseType) {
        return isNormalCourse(courseType) ||
                isGamifiedCourse(courseType) ||
                isPackageCourse(courseType);
    }

    //get default library tab name
    public static String getDefaultLibraryTab(Context context) {
        // Maps the organisation's defaultLibrary setting to a library tab title,
        // case-insensitively. Any unlisted value, "eBooks" included, falls back to "My eBooks".
        String selectedTab = "My eBooks";
        SessionUtility sessionUtility = SessionUtility.getInstance(context);
        String defaultLibrary = sessionUtility.getOrganizationInfoByString("defaultLibrary");
        if (defaultLibrary.equalsIgnoreCase("assessments")) {
            selectedTab = "My Assessments";
        } else if (defaultLibrary.equalsIgnoreCase("videos")) {
            selectedTab = "My Videos";
        } else if (defaultLibrary.equalsIgnoreCase("courses")) {
            selectedTab = "My Courses";
        } else {
            selectedTab = "My eBooks";
        }
        return selectedTab;
    }

    //check landing screen tab
    public static String getDefaultLandingTab(Context context) {
        String selectedTab = "Store";
        SessionUtility sessionUtility = SessionUtility.getInstance(context);
        // Reads androidOptions.landingScreen from the organisation data. "mycourses" and "blog",
        // in any letter case, pick their tabs, and anything else keeps "Store".
        String defaultLibrary = sessionUtility.getOrgSecondLevelObjectValueByKey("androidOptions", "landingScreen");
        if (defaultLibrary.equalsIgnoreCase("mycourses")) {
            selectedTab = "My Courses";
        } else if (defaultLibrary.equalsIgnoreCase("blog")) {
            selectedTab = "Blogs";
        }
        return selectedTab;
    }

    //delete a downloaded course's folder from the file system
    public static void deleteCourseOnFileSystem(SessionUtility sessionUtility, String courseId, String productType) {
        // An empty base path for this product type means nothing is deleted.
        String basePath = sessionUtility.getDownloadedBooksBasePath(productType);
        if (basePath.length() > 0) {
            // The course folder is base path, then the current user id, then the course id, so
            // only this user's copy is removed, recursively. A delete failure is logged and may
            // leave some files behind.
            basePath = basePath + "/" + ApplicationLevel.getInstance().getUserId_2() +
                    "/" + courseId;
            File courseBase = new File(basePath);
            if (courseBase.exists() && courseBase.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(courseBase);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the verification screen only when the organisation requires email verification, the
     * user is logged in and the user JSON lacks a true emailVerified. Otherwise it does nothing.
     */
    public static void showEmailVerificationPopUp(Context context) {
        SessionUtility sessionUtility = SessionUtility.getInstance(context);
        if (sessionUtility.getBooleanFromOrgByTag("userEmailVerify") && sessionUtility.isLoggedIn() && !sessionUtility.getBooleanFromUserJson("emailVerified")) {
            Intent intent = new Intent(context, EmailPhoneLoginActivity.class);
            intent.putExtra("IS_VERIFY_EMAIL", true);
            context.startActivity(intent);
        }
    }

    /**
     * Updates the cached course list for the current user after offline viewing time changes,
     * finding the course by _id in data.data. For a viewing-hours course it writes isValid (true
     * only when time remains) and timeRemaining, then saves the whole JSON back. Any other
     * validity type drops the course from the session validity record and returns false without
     * saving. A course not found leaves status true, so the unchanged JSON is saved again.
     */
    public static boolean updateOfflineCourseList(Context context, String courseId, int timeRemaining) {
        boolean status = true;
        String json = GalridexDbUtility.getMyCoursesJsonFromDb(ApplicationLevel.getInstance().getUserId_2(), context);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);

            JSONObject jsonData = jsonObject.getJSONObject("data");
            JSONArray jsonArray = jsonData.getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                String itemID = jsonObject1.getString("_id");
                if (!itemID.equals(courseId)) {
                    continue;
                } else {
                    JSONObject galridexObject = jsonObject1.getJSONObject("galridex:resource");
                    String validityType = galridexObject.getString("galridex:validityType");
                    // validityType is read with getString, so a course without it throws; the
                    // error is logged and true is returned without saving.
                    if (!validityType.equals("viewingHours")) {
                        SessionUtility.getInstance(context).removeCourseFromValidityJson(courseId);
                        status = false;
                    } else {
                        // With timeRemaining 0 the course is marked invalid, and with 1 or more it
                        // stays valid.
                        if (timeRemaining > 0) {
                            jsonObject1.put("isValid", true);
                        } else {
                            jsonObject1.put("isValid", false);
                        }
                        jsonObject1.put("timeRemaining", timeRemaining);
                    }
                    break;
                }
            }
            if (status)
                GalridexDbUtility.insertUpdateMyCoursesTable(ApplicationLevel.getInstance().getUserId_2(), context, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    //sync offline progress
    public static void syncOfflineCourseProgress(final JSONObject progressObject, final String courseId, final Context context) {
        // Sends the progress on the shared thread pool and returns at once; the caller gets no
        // result, and any failure is only logged.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> parameters = new HashMap<String, String>();
                ServiceResponse response;
                // The progress object is sent as its JSON text in one form parameter named "data".
                parameters.put("data", progressObject.toString());
                try {
                    response = ApiClient.doPostRequest("courses/" + courseId + "/report/update", parameters);
                    // Only status 409 is acted on. A 200 reply to the follow-up fetch is wrapped
                    // with the course id and handed to saveCourseReportJsonArray, and other
                    // statuses are ignored.
                    if (response.getStatusCode() == 409) {
                        // server report conflicts: take the server's copy
                        parameters.clear();
                        response = ApiClient.doGetRequest("courses/" + courseId + "/report/get", parameters);
                        if (response.getStatusCode() == 200) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("course_id", courseId);
                            jsonObject.put("report", new JSONObject(response.getResponse()));
                            SessionUtility.getInstance(context).saveCourseReportJsonArray(courseId, jsonObject);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Used to check root on device.
    public static boolean isDeviceRooted(Context context) {
        CommonUtils.isRooted(context);
        // The checks run in this order and stop at the first true, so the check that starts a
        // process runs only when the other three return false.
        return checkRootMethod1() || checkRootMethod2() || getXposedVersion(context)
                || checkRootMethod3();
    }

    /**
     * Build tags containing "test-keys" mean the system image was signed with test keys rather
     * than release keys.
     */
    public static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * True if any of the listed su or superuser paths exists; each is a plain existence check.
     */
    public static boolean checkRootMethod2() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * Runs "which su" from /system/xbin, and any output line means su was found. A missing binary
     * or any other Throwable gives false, and the process is destroyed whenever it was started.
     */
    public static boolean checkRootMethod3() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) return true;
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * Looks for the hook framework's bridge jar. If it exists, the method loads it with a
     * DexClassLoader, writes optimised dex into the app's private "dex" directory, and calls the
     * static getXposedVersion method through reflection. A version of 0 or more gives true, and a
     * missing jar or any exception gives false.
     */
    public static boolean getXposedVersion(Context context) {
        try {
            File xposedJarFile = new File("/system/framework/XposedBridge.jar");
            if (xposedJarFile.exists()) {
                File version = context.getDir("dex", Context.MODE_PRIVATE);
                ClassLoader classLoader = new DexClassLoader(xposedJarFile.getPath(), version.getPath(), null,
                        ClassLoader.getSystemClassLoader());
                Class<?> xposedClass = classLoader.loadClass("de.robv.android.xposed.XposedBridge");
                Method method = xposedClass.getDeclaredMethod("getXposedVersion");
                // The method is made accessible before the call so that a non-public declaration
                // can still be invoked.
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                int version1 = (Integer) method.invoke(null);
                return version1 >= 0;
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
