/*
 * Builds a sign-up form in code, fills it from the intent and a USER_OBJ JSON, and sends it to
 * LoginViewModel as a SignUp event. onCreate fills in and hides fields. submit checks the form and
 * merges it into the user object. renderViewState reacts to registerState; the base class starts
 * observing it in onPostCreate, after onCreate has made the views. On success the login token, the
 * user JSON and the login details go into the session before the next screen opens.
 */
package com.galridex.reader.onboarding.activities

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.viewModels
import com.galridex.learn.reader.R
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.utility.IntentParamsBuilder
import com.galridex.reader.utility.StringValidator
import com.galridex.reader.utility.ToastUtils
import login.AuthState
import login.LoginEvent
import login.LoginState
import login.LoginViewModel
import org.json.JSONObject

/**
 * Account creation after a login step (EMAIL_ID, PHONE_NUMBER, USER_OBJ, INPUT_TYPE, FLOW_TYPE):
 * a form of what the extras leave open, the name, the email unless EMAIL_ID (or USER_OBJ) gives
 * it, the phone unless PHONE_NUMBER (or USER_OBJ) gives it, and a password when neither came
 * from a code step. The account is made by the login view model's sign-up (POST signup); then
 * on as a new login goes: the org's required sign-up fields, else home.
 */
class CreateNewAccountActivity : BaseMviActivity<LoginState, LoginEvent, LoginViewModel>() {

    /**
     * viewModels() gives this activity one LoginViewModel, which is kept across configuration
     * changes.
     */
    private val loginViewModel: LoginViewModel by viewModels()
    override fun getViewModel(): LoginViewModel = loginViewModel

    lateinit var nameInput: EditText
    lateinit var emailInput: EditText
    lateinit var phoneInput: EditText
    lateinit var passwordInput: EditText
    lateinit var submitButton: Button
    /**
     * Starts as USER_OBJ's JSON and becomes the sign-up data. submit puts the form's values over
     * its keys, so any other keys it carried are passed on as well.
     */
    private var user = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        user = intent.getStringExtra("USER_OBJ")?.let { JSONObject(it) } ?: JSONObject()
        val prefix = sessionUtility().getOrgPrefix() + "-"
        val email = intent.getStringExtra("EMAIL_ID") ?: user.optString("email").removePrefix(prefix)
        val phone = intent.getStringExtra("PHONE_NUMBER") ?: user.optString("phone")
        nameInput = field(R.string.name, InputType.TYPE_CLASS_TEXT, user.optString("fname", intent.getStringExtra("NAME") ?: ""))
        emailInput = field(R.string.email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email)
        phoneInput = field(R.string.phone, InputType.TYPE_CLASS_PHONE, phone)
        passwordInput = field(R.string.password, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, "")
        // A field is hidden only when its value is already known. The email hides only if it is
        // valid, so a bad one stays editable. The phone hides when it is not empty. The password
        // hides when EMAIL_ID was passed or a phone is known.
        if (StringValidator.isValidEmail(email)) emailInput.visibility = View.GONE
        if (phone.isNotEmpty()) phoneInput.visibility = View.GONE
        if (intent.hasExtra("EMAIL_ID") || phone.isNotEmpty()) passwordInput.visibility = View.GONE
        submitButton = Button(this).apply {
            text = getString(R.string.signup_)
            setOnClickListener { submit() }
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(LinearLayout(this@CreateNewAccountActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(32, 32, 32, 32)
                listOf(nameInput, emailInput, phoneInput, passwordInput, submitButton).forEach { addView(it) }
            })
        })
    }

    private fun field(hint: Int, type: Int, value: String) = EditText(this).apply {
        this.hint = getString(hint)
        inputType = type
        setText(value)
    }

    private fun submit() {
        val name = nameInput.text.toString().trim()
        val email = emailInput.text.toString().trim()
        val phone = phoneInput.text.toString().trim()
        val password = passwordInput.text.toString()
        // Checks run in order, and only the first failing field gets the error and the focus. The
        // phone is optional, but a typed one needs 7 digits, so "+1 (23) 45", with 5 digits,
        // fails.
        val error = when {
            name.isEmpty() -> nameInput to R.string.valid_name_alert
            !StringValidator.isValidEmail(email) -> emailInput to R.string.valid_email_id_alert
            phone.isNotEmpty() && phone.count { it.isDigit() } < 7 -> phoneInput to R.string.please_enter_a_valid_mobile_number
            passwordInput.visibility == View.VISIBLE && password.isEmpty() -> passwordInput to R.string.please_enter_your_password
            else -> null
        }
        if (error != null) {
            error.first.error = getString(error.second)
            error.first.requestFocus()
            return
        }
        // put replaces USER_OBJ's values. The password is added only when its field was shown;
        // otherwise any password USER_OBJ had is kept.
        user.put("fname", name).put("email", email).put("phone", phone)
        if (passwordInput.visibility == View.VISIBLE) user.put("password", password)
        getViewModel().dispatch(LoginEvent.SignUp(IntentParamsBuilder.build(user, intent).toString()))
    }

    override fun renderViewState(viewState: LoginState) {
        // Loading disables the button, an error enables it again for a retry, and a null
        // registerState changes nothing.
        when (val state = viewState.registerState) {
            is AuthState.Loading -> submitButton.isEnabled = false
            is AuthState.Error -> {
                submitButton.isEnabled = true
                ToastUtils.showToast(state.error.message)
            }
            is AuthState.Success -> {
                val account = JSONObject(state.data)
                sessionUtility().setLoginToken(account.optString("loginToken"))
                sessionUtility().setUserJson(state.data)
                // The saved password is user's "password": the typed one, or USER_OBJ's when the
                // field was hidden.
                sessionUtility().saveLogin(account.optString("email"), user.optString("password"), account.optString("phone"),
                    "", account.optString("fname"), account.optString("phone"))
                startActivity(CustomFieldsActivity.afterSignUp(this, state.data))
                // finish() removes the form, so Back does not return to it once the account
                // exists.
                finish()
            }
            null -> Unit
        }
    }
}
