package com.galridex.reader.utility

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import android.util.TypedValue
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import browser.LinkOpener
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.network.ApiClient
import com.galridex.reader.onboarding.activities.LoginActivity
import com.google.i18n.phonenumbers.PhoneNumberUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Helpers the screens share: phone numbers, home's tabs, the session, files, the network, web pages. */
object AppUtils {

    private val phoneUtil: PhoneNumberUtil get() = PhoneNumberUtil.getInstance()

    @JvmStatic
    fun configureWindow(activity: Activity) {
        activity.window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    // ---- phone numbers ----

    /** The dialling code of an international number, e.g. "+919876543210" gives "+91". */
    @JvmStatic
    fun getCountryCode(context: Context, phone: String?): String? = try {
        "+" + phoneUtil.parse(phone, "ZZ").countryCode
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun getCountryDialCode(context: Context, phone: String): String? = getCountryCode(context, phone)

    /** The two-letter region of an international number, e.g. "IN". */
    @JvmStatic
    fun getPhoneRegion(context: Context, phone: String): String? = try {
        phoneUtil.getRegionCodeForNumber(phoneUtil.parse(phone, "ZZ"))
    } catch (e: Exception) {
        null
    }

    /** The number without its dialling code; country is a dialling code ("+44") or a region ("GB"). */
    @JvmStatic
    fun getFormattedPhoneNumber(phone: String, country: String?): String = try {
        val region = if (country != null && country.startsWith("+")) {
            phoneUtil.getRegionCodeForCountryCode(country.removePrefix("+").toInt())
        } else country ?: "ZZ"
        phoneUtil.parse(phone, region).nationalNumber.toString()
    } catch (e: Exception) {
        phone
    }

    // ---- the org's settings ----

    private fun session(context: Context) = SessionUtility.getInstance(context)

    private fun profileFields(context: Context): JSONArray = JSONArray(session(context).getCustomFields())

    /** True when the org asks for no required profile field, so sign-up needs no custom-fields step. */
    @JvmStatic
    fun shouldSkipCustomFields(context: Context, countryCode: String?): Boolean {
        val fields = profileFields(context)
        return (0 until fields.length()).none { fields.optJSONObject(it)?.optBoolean("required") == true }
    }

    @JvmStatic
    fun isCheckoutRestricted(context: Context, countryCode: String?): Boolean = shouldSkipCustomFields(context, countryCode)

    /** True when the user has every required profile field. */
    @JvmStatic
    fun isProfileComplete(context: Context, fieldsJson: String): Boolean {
        val fields = JSONArray(fieldsJson)
        return (0 until fields.length()).all { i ->
            val field = fields.optJSONObject(i)
            field?.optBoolean("required") != true || session(context).getUserDetail(field.optString("name")).isNotEmpty()
        }
    }

    @JvmStatic
    fun isConfigEnabled(context: Context, value: String?): Boolean = value.equals("true", ignoreCase = true)

    /** The tab home opens on, from the org's landing screen, e.g. "library" gives "LIBRARY". */
    @JvmStatic
    fun getDefaultHomeTab(context: Context): String {
        val landing = session(context).getOrgSecondLevelObjectValueByKey("androidOptions", "landingScreen")
        return landing.uppercase(Locale.ROOT).ifEmpty { getFallbackHomeTab(context) }
    }

    @JvmStatic
    fun getHomeTab(context: Context): String = getDefaultHomeTab(context)

    @JvmStatic
    fun getFallbackHomeTab(context: Context): String = "LIBRARY"

    @JvmStatic
    fun getDefaultTab(context: Context): String = getFallbackHomeTab(context)

    @JvmStatic
    fun getHomeIntent(context: Context): Intent = Intent(context, HomeActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

    @JvmStatic
    fun buildWebIntent(context: Context): Intent = getHomeIntent(context)

    /** A custom tab, when a browser that supports them is installed; else null. */
    @JvmStatic
    fun getCustomTabsIntent(context: Context): CustomTabsIntent? =
        if (CustomTabsClient.getPackageName(context, null) == null) null else CustomTabsIntent.Builder().build()

    /** Opens links in a custom tab, when a browser that supports them is installed; else null. */
    @JvmStatic
    fun getLinkOpener(activity: Activity): LinkOpener? = getCustomTabsIntent(activity)?.let { LinkOpener(it) }

    // ---- the session ----

    /** The status code a request is given before the server has answered (never 200). */
    const val defaultMessage = 0

    @JvmStatic
    fun isUserLoggedIn(context: Context): Boolean = SessionUtility.getInstance(context).isLoggedIn()

    /** Forgets the user and goes back to the login screen, as the only screen. */
    @JvmStatic
    fun logout(activity: Activity) {
        SessionUtility.getInstance(activity).clearUser()
        val intent = Intent(activity, LoginActivity::class.java)
        intent.putExtra("is_logout", true)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    }

    /** Every profile field the org marks required has a value in the user's record. */
    @JvmStatic
    fun areCustomFieldsFilled(context: Context): Boolean {
        val session = SessionUtility.getInstance(context)
        val fields = try { session.getOrgResponseJson().optJSONArray("userProfileFields") } catch (e: Exception) { null }
            ?: return true
        for (i in 0 until fields.length()) {
            val field = fields.getJSONObject(i)
            if (field.optBoolean("required") && session.getUserInfoByString(field.optString("key")).isEmpty()) {
                return false
            }
        }
        return true
    }

    /** Records a social sign-up once per install. */
    @JvmStatic
    fun trackSocialSignUp(context: Context) {
        Log.d("AppUtils", "social_sign_up")
        SessionUtility.getInstance(context).setSignUpEventLogged(true)
    }

    @JvmStatic
    fun dpToPx(resources: Resources, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

    // ---- the network ----

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun registerReceiverCompat(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, exported: Boolean) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    /** Stores the user's profile as the server has it now (users/{userId}). */
    @JvmStatic
    fun syncUserData(userId: String) {
        try {
            val response = ApiClient.doGetRequest("users/$userId", HashMap(), true)
            if (response != null && response.statusCode == 200) {
                val context = com.galridex.applicationlevel.ApplicationLevel.getInstance()
                session(context).setUserJson(JSONObject(response.response).toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ---- files and dates ----

    @JvmStatic
    fun formatDate(time: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))

    /** Deletes what is inside a course folder; true when it is empty afterwards. */
    @JvmStatic
    fun cleanCourseFolder(folder: File): Boolean {
        folder.listFiles()?.forEach { it.deleteRecursively() }
        return folder.listFiles().isNullOrEmpty()
    }

    /** Deletes the cached data of the previous user, if any. */
    @JvmStatic
    fun clearUserData(path: String?) {
        if (!path.isNullOrEmpty()) File(path).deleteRecursively()
    }

    @JvmStatic
    fun deleteFile(file: File): Boolean = file.deleteRecursively()

    @JvmStatic
    fun folderSize(folder: File): Long = folder.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    // ==== profile (EditProfileFragment) ====

    /** The status code a server call answers with when it could not be made. */
    const val ERROR_CODE = -1

    /** The country (two-letter code) the phone picker starts on: the user's, else the org's, else the SIM's. */
    @JvmStatic
    fun getDefaultCountryNameCode(activity: Activity?, fallback: String?): String {
        val context = activity ?: com.galridex.applicationlevel.ApplicationLevel.getInstance()
        val code = session(context).getDefaultCountryNameCode()
        if (!code.isNullOrEmpty()) return code
        if (!fallback.isNullOrEmpty()) return fallback
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
        val sim = telephony?.simCountryIso
        return if (sim.isNullOrEmpty()) "IN" else sim.uppercase(Locale.ROOT)
    }

    @JvmStatic
    fun showAlert(activity: Activity?, title: String?, message: String?) {
        if (activity != null) ToastUtils.showAlert(activity, title, message)
    }

    @JvmStatic
    fun toPixels(activity: Activity?, dp: Int): Int {
        val resources = activity?.resources ?: Resources.getSystem()
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    /** A list field's choices with its display name first (the "nothing chosen" entry). */
    @JvmStatic
    fun getListOptions(displayName: String, values: JSONArray): List<String> {
        val options = ArrayList<String>()
        options.add(displayName)
        for (i in 0 until values.length()) options.add(values.optString(i))
        return options
    }

    /** Where value is among the options (case ignored), else 0. */
    @JvmStatic
    fun indexOfValue(value: String, options: List<String>): Int =
        options.indexOfFirst { it.equals(value, ignoreCase = true) }.coerceAtLeast(0)

    @JvmStatic
    fun hasPermissions(activity: Activity?, vararg permissions: String): Boolean =
        activity != null && permissions.all {
            androidx.core.content.ContextCompat.checkSelfPermission(activity, it) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }

    /** The largest power of two that keeps the decoded image at least width x height. */
    @JvmStatic
    fun calculateInSampleSize(options: android.graphics.BitmapFactory.Options, width: Int, height: Int): Int {
        var sampleSize = 1
        if (options.outHeight > height || options.outWidth > width) {
            val halfHeight = options.outHeight / 2
            val halfWidth = options.outWidth / 2
            while (halfHeight / sampleSize >= height && halfWidth / sampleSize >= width) sampleSize *= 2
        }
        return sampleSize
    }

    /** The bitmap as JPEG bytes at this quality (0-100). */
    @JvmStatic
    fun compressBitmap(bitmap: android.graphics.Bitmap, quality: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }
    // ==== end profile ====
    // ---- store and purchase: the wish list and subscriptions ----

    /** The status code a response keeps when its request failed before the server answered. */
    const val DEFAULT_STATUS_CODE = 0

    /** The same default under the name the package tabs use. */
    const val DEFAULT_RESPONSE_CODE = DEFAULT_STATUS_CODE

    /** The same default under the name the billing form uses. */
    const val defaultValue = DEFAULT_STATUS_CODE

    /** True for null, "" and blank text. */
    @JvmStatic
    fun isEmptyString(text: String?): Boolean = text.isNullOrBlank()

    /** The country (two-letter code) the billing form's phone picker starts on. */
    @JvmStatic
    fun getDefaultCountryCode(activity: Activity?, fallback: String?): String = getDefaultCountryNameCode(activity, fallback)

    /** The store page of a course (extras COURSE_WEB_URL and ITEM_TYPE). */
    @JvmStatic
    fun getCourseIntent(activity: Activity): Intent =
        Intent(activity, com.galridex.reader.activity.StoreCourseDetailActivity::class.java)

    /** A date (epoch ms) as "dd MMM yyyy". */
    @JvmStatic
    fun formatDate(time: Long): String = formatDate(time, "dd MMM yyyy")

    /** The store page of a course opened by its web address (extra COURSE_WEB_URL). */
    @JvmStatic
    fun getCourseWebIntent(activity: Activity): Intent = getCourseIntent(activity)

    /** True when this screen is the only one left, so going back should open home. */
    @JvmStatic
    fun shouldReturnToHome(activity: Activity): Boolean = Utility.isLastActivityInStack(activity)

    /** An ISO date ("2026-01-05T10:00:00.000Z", UTC) as "dd/MM/yyyy hh:mm aaa" in local time; the text itself when it does not parse. */
    @JvmStatic
    fun formatIsoDate(iso: String): String = try {
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        parser.timeZone = java.util.TimeZone.getTimeZone("UTC")
        formatDate(parser.parse(iso)!!.time, "dd/MM/yyyy hh:mm aaa")
    } catch (e: Exception) {
        iso
    }

    /**
     * A store item (its "type" and "galridex:resource") as a BookEntity. Prices are the country's
     * when the org prices by country and a country is known.
     */
    @JvmStatic
    fun parseBookEntity(session: SessionUtility, item: JSONObject, country: String?, pricingPreference: String): com.galridex.reader.entities.BookEntity =
        Utility.parseProductResponse(item, item.optString("type", "courses"), if (pricingPreference == "country") country else null)
}
