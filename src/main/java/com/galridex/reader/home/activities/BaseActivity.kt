package com.galridex.reader.home.activities

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.galridex.reader.utility.SessionUtility

/** The base of the home screens: the session and the org's labels and ids. */
open class BaseActivity : AppCompatActivity() {

    private var appConfig: AppConfig? = null

    fun sessionUtility(): SessionUtility = SessionUtility.getInstance(this)

    fun appConfig(): AppConfig {
        return appConfig ?: AppConfig(this).also { appConfig = it }
    }

    /** Reads the org's settings afresh, for a screen that starts after they changed (a login). */
    fun initializeDefaults() {
        appConfig = AppConfig(this)
    }
}

/**
 * The org's configuration as the screens read it: a label is the org's own text for a key
 * (the org JSON's "labels" object) or else the app's string; ids and tokens come from the session.
 */
class AppConfig(private val context: Context) {

    private val session = SessionUtility.getInstance(context)
    private val labels = try {
        session.getOrgResponseJson().optJSONObject("labels")
    } catch (e: Exception) {
        null
    }

    fun getLabel(id: Int, key: String): String {
        val label = labels?.optString(key, "") ?: ""
        return label.ifEmpty { context.getString(id) }
    }

    fun getLabelWithArgs(id: Int, key: String, arg: Int): String = String.format(getLabel(id, key), arg)

    fun getDomain(): String = session.getBaseUrl()

    fun getAuthToken(): String = session.authToken

    fun getUserId(): String = session.userId

    fun getOrgId(): String = session.orgId
}
