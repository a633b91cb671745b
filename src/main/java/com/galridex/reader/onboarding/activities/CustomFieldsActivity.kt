package com.galridex.reader.onboarding.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.viewModels
import com.galridex.learn.reader.R
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.network.ApiClient
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.IntentParamsBuilder
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.ToastUtils
import login.AuthState
import login.LoginEvent
import login.LoginState
import login.LoginViewModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * The org's sign-up fields ("userProfileFields": key or name, displayName, required or
 * isRequired) as a form for the user of USER_OBJ (or of the extras group, EMAIL_ID and FNAME),
 * filled in from it and the stored user; the
 * required ones must be filled (SIGN_UP_FIELD_REQUIRED). A new account that waited for these
 * fields (IS_SIGN_UP without UPDATE_PROFILE: a social or phone sign-up) is made first by the
 * login view model's sign-up. The fields are saved to the user's profile
 * (POST /users/{userId}/profile), then home (back to it when home's library tab opened this,
 * IS_PART_OF_COURSES).
 */
class CustomFieldsActivity : BaseMviActivity<LoginState, LoginEvent, LoginViewModel>() {

    private val loginViewModel: LoginViewModel by viewModels()
    override fun getViewModel(): LoginViewModel = loginViewModel

    private val inputs = LinkedHashMap<JSONObject, EditText>()
    lateinit var saveButton: Button
    private var user = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A social sign-up without USER_OBJ names its provider, social id and name in extras.
        user = intent.getStringExtra("USER_OBJ")?.let { JSONObject(it) } ?: JSONObject().put("type", intent.getStringExtra("group"))
            .put("email", intent.getStringExtra("EMAIL_ID")).put("fname", intent.getStringExtra("FNAME"))
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        val fields = sessionUtility().getOrgResponseJson().optJSONArray("userProfileFields") ?: JSONArray()
        for (i in 0 until fields.length()) {
            val field = fields.getJSONObject(i)
            val input = EditText(this).apply {
                hint = label(field) + if (required(field)) "*" else ""
                setText(user.optString(key(field), sessionUtility().getUserDetail(key(field))))
            }
            inputs[field] = input
            form.addView(input)
        }
        saveButton = Button(this).apply {
            text = getString(R.string.save)
            setOnClickListener { submit() }
        }
        form.addView(saveButton)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(form)
        })
    }

    private fun key(field: JSONObject) = field.optString("key").ifEmpty { field.optString("name") }

    private fun label(field: JSONObject) = field.optString("displayName").ifEmpty { key(field) }

    private fun required(field: JSONObject) = field.optBoolean("required", field.optBoolean("isRequired"))

    private fun submit() {
        for ((field, input) in inputs) {
            if (required(field) && input.text.toString().isBlank()) {
                input.error = getString(R.string.please_enter_post_parameter, " " + label(field))
                input.requestFocus()
                return
            }
        }
        if (intent.getBooleanExtra("IS_SIGN_UP", false) && !intent.getBooleanExtra("UPDATE_PROFILE", false)) {
            getViewModel().dispatch(LoginEvent.SignUp(IntentParamsBuilder.build(user, intent).toString()))
        } else {
            saveFields()
        }
    }

    override fun renderViewState(viewState: LoginState) {
        when (val state = viewState.registerState) {
            is AuthState.Loading -> saveButton.isEnabled = false
            is AuthState.Error -> {
                saveButton.isEnabled = true
                ToastUtils.showToast(state.error.message)
            }
            is AuthState.Success -> {
                val account = JSONObject(state.data)
                sessionUtility().setLoginToken(account.optString("loginToken"))
                sessionUtility().setUserJson(state.data)
                sessionUtility().saveLoginDetails(account.optString("email"), user.optString("type"), account.optString("phone"),
                    "", account.optString("loginToken"), account.optString("loginToken"))
                saveFields()
            }
            null -> Unit
        }
    }

    private fun saveFields() {
        val values = JSONObject()
        for ((field, input) in inputs) {
            if (input.text.isNotBlank()) values.put(key(field), input.text.toString().trim())
        }
        saveButton.isEnabled = false
        Thread {
            val (code, body) = try {
                val response = ApiClient.doPostRequest("/users/" + appLevel().getUserId_2() + "/profile",
                    hashMapOf("userData" to values.toString()))
                response.statusCode to (response.response ?: "")
            } catch (e: Exception) {
                0 to (e.message ?: getString(R.string.somethingwentwrong))
            }
            runOnUiThread {
                saveButton.isEnabled = true
                if (code != 200 || body == "Session time out") {
                    ToastUtils.showToast(body)
                    return@runOnUiThread
                }
                values.keys().forEach { sessionUtility().setUserValue(it, values.getString(it)) }
                sessionUtility().setProfileComplete(true)
                if (!intent.getBooleanExtra("IS_PART_OF_COURSES", false)) startActivity(afterLogin(this))
                finish()
            }
        }.start()
    }

    companion object {
        /** After a sign-up: this screen when the org has required sign-up fields, else on as a login goes. */
        fun afterSignUp(activity: Activity, userJson: String): Intent =
            if (AppUtils.shouldSkipCustomFields(activity, null)) afterLogin(activity)
            else Intent(activity, CustomFieldsActivity::class.java).putExtras(activity.intent.extras ?: Bundle())
                .putExtra("USER_OBJ", userJson).putExtra("UPDATE_PROFILE", true).putExtra("SIGN_UP_FIELD_REQUIRED", true)

        /**
         * Where a login goes on, as LoginActivity's: the course page of COURSE_WEB_URL, the cart's
         * billing (IS_CART_READY), else home on GO_TO_TAB, the org's default tab, the store or the
         * fallback tab.
         */
        fun afterLogin(activity: Activity): Intent {
            val extras = activity.intent
            val session = SessionUtility.getInstance(activity)
            extras.getStringExtra("COURSE_WEB_URL")?.let { return AppUtils.getHomeIntent(activity).putExtra("COURSE_WEB_URL", it) }
            if (extras.getStringExtra("IS_CART_READY") == "true") return Intent(activity, OrderDetailsActivity::class.java)
            val tab = extras.getStringExtra("GO_TO_TAB")?.takeIf { it.isNotEmpty() } ?: when {
                session.hasDefaultHomeTab() -> AppUtils.getDefaultHomeTab(activity)
                session.isStoreEnabled() -> "STORE"
                else -> AppUtils.getFallbackHomeTab(activity)
            }
            return AppUtils.getHomeIntent(activity).putExtra("IS_FROM_LOGIN_REGISTER", true).putExtra("GO_TO_TAB", tab)
        }
    }
}
