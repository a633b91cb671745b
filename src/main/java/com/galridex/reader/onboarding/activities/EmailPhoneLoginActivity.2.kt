package com.galridex.reader.onboarding.activities

import android.graphics.Typeface
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.compose.ui.platform.i4_2
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.utility.AnalyticsTracker
import com.galridex.reader.utility.ApiRequests
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.StringValidator
import com.galridex.reader.utility.ToastUtils
import od.AlertDialogBuilder
import org.json.JSONObject
import uf.ColorRes
import uf.StringRes
import vf.ActivityEmailPhoneLoginBinding
import zg.LoginEvent
import zg.LoginState
import zg.LoginViewModel

class EmailPhoneLoginActivity : BaseMviActivity<LoginState, LoginEvent, LoginViewModel>() {

    private lateinit var binding: ActivityEmailPhoneLoginBinding

    private var isFirstLaunch = false
    private lateinit var TAG: String

    private var courseWebUrl: String? = null
    private var billingRedirect: String? = null
    private var alternateLoginHint: String? = null
    private var resendTimer: CountDownTimer? = null
    private var hasPassword = false
    private var isSignupOtp = false
    private var isPhoneOtp = false
    private var isTermsAccepted = false
    private var isLoginOtp = false
    private var resendPending = false
    private var signupOtpChannel: String? = null
    private var isPhoneEditable = false
    private var countryCode: String? = null
    private var phoneNumber: String? = null
    private var isForgotPassword = false
    private var isAlternateLogin = false
    private var isOtpEnabled = false
    private var fromDeepLink: Boolean = false
    private var loginParams: JSONObject = JSONObject()
    private var loginMethod: String? = null

    // The secondary action text shows either "resend code" or "forgot password"; taps are routed by its current text.
    private fun onForgotPassClicked(view: View) {
        // In forgot-password mode the label is either a resend trigger or a reset trigger, and
        // this branch always returns.
        if (isForgotPassword) {
            if (binding.textViewForgotPass.text.equals(getLocalizer().getString(StringRes.resend_code, "resend_code"))) {
                resendPending = true
                binding.otpEditText.setText("")
                if (isPhoneEditable && isOtpEnabled) {
                    // optString yields "" when "phone" is absent, so a resend goes out with an
                    // empty number rather than throwing.
                    sendOtp(phoneNumber ?: loginParams.optString("phone"))
                } else if (isAlternateLogin) {
                    if (loginMethod == "phone") {
                        sendOtp(phoneNumber ?: loginParams.optString("phone"))
                    } else {
                        sendAlternateOtp(phoneNumber ?: loginParams.optString("phone"))
                    }
                } else {
                    sendOtp(phoneNumber ?: loginParams.optString("phone"))
                }
            } else if (binding.textViewForgotPass.text.toString().equals(getLocalizer().getString(StringRes.forgotpassword, "forgotpassword"))) {
                if (!StringValidator.isValidEmail(binding.emailEditText.text.toString().trim())) {
                    binding.emailLayout.error = getLocalizer().getString(StringRes.valid_email_id_alert, "valid_email_id_alert")
                    focusAndShowKeyboard(binding.emailEditText)
                } else {
                    AnalyticsTracker.logForgotPasswordClicked()
                    showResetPasswordDialog()
                }
            }
            return
        }
        if (binding.textViewForgotPass.text.equals(getLocalizer().getString(StringRes.resend_code, "resend_code"))) {
            if (!signupOtpChannel.isNullOrEmpty()) {
                resendPending = true
                binding.otpEditText.setText("")
                if (signupOtpChannel == "phone") {
                    // getString throws JSONException if "phone" was never put into loginParams.
                    sendPhoneOtp(loginParams.getString("phone"))
                } else {
                    sendEmailOtp("signup")
                }
                startResendTimer()
                return
            }
        }
        binding.otpEditText.setText("")
        // Outside every OTP mode with no phone number, the label acts as forgot password.
        if (!isSignupOtp && !isLoginOtp && !isPhoneOtp) {
            if (phoneNumber.isNullOrEmpty()) {
                if (!StringValidator.isValidEmail(binding.emailEditText.text.toString().trim())) {
                    binding.emailLayout.error = getLocalizer().getString(StringRes.valid_email_id_alert, "valid_email_id_alert")
                    focusAndShowKeyboard(binding.emailEditText)
                } else {
                    AnalyticsTracker.logForgotPasswordClicked()
                    showResetPasswordDialog()
                }
                return
            }
        }
        // Past this point only the resend label continues.
        if (!binding.textViewForgotPass.text.equals(getLocalizer().getString(StringRes.resend_code, "resend_code"))) {
            return
        }
        if (isLoginOtp) {
            AnalyticsTracker.logEvent(AnalyticsTracker.Events.loginOtpResent())
        } else if (isSignupOtp) {
            AnalyticsTracker.logEvent(AnalyticsTracker.Events.signupOtpResent())
        } else if (!phoneNumber.isNullOrEmpty()) {
            // The countdown restarts here only for the phone path. Login and signup resends just
            // log analytics.
            startResendTimer()
        }
        resendPending = true
        // resendPending is set before performClick, which runs the submit listener immediately.
        binding.submitButton.performClick()
    }

    private fun onOtpCompleted(otp: String) {
        // Finishing OTP entry submits without a button tap.
        binding.submitButton.performClick()
    }

    private fun startResendTimer() {
        resendPending = false
        binding.textViewForgotPass.visibility = View.VISIBLE
        binding.textViewForgotPass.setTypeface(Typeface.DEFAULT)
        binding.textViewForgotPass.setTextColor(getColor(ColorRes.white))
        // Counts down 30 s in 1 s ticks. Each tick shows whole seconds left, rounded down: 29,400
        // ms left shows 29.
        resendTimer = object : CountDownTimer(30000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                binding.textViewForgotPass.text = getLocalizer().getFormattedString(StringRes.resend_code_in_sec, "resend_code_in_sec", ToastUtils.formatNumber(seconds.toInt()))
            }

            // Once the label reads resend_code again, taps in onForgotPassClicked route to the
            // resend branches.
            override fun onFinish() {
                // Also clears the field, so a later cancelResendTimer call does nothing.
                cancelResendTimer()
                binding.textViewForgotPass.text = getLocalizer().getString(StringRes.resend_code, "resend_code")
                binding.textViewForgotPass.typeface = Typeface.DEFAULT_BOLD
                binding.textViewForgotPass.setTextColor(getColor(ColorRes.colorPrimary))
            }
        }
        resendTimer!!.start()
    }

    private fun showComposeEmailView(productIds: List<String>) {
        // Requires phoneNumber to be set by the time the user submits, or the !! throws.
        val onSubmit = { newEmail: String ->
            forwardNewEmail(phoneNumber!!, newEmail)
            Log.d("EMAIL SCREEN SUBMIT CLICKED", newEmail)
        }
        val view = binding.composeView
        view.setViewCompositionStrategy(i4_2.c_2.b)
        view.setContent {
            ComposeEmailScreen(
                productIds = productIds,
                onSubmit = onSubmit
            )
        }
    }

    private fun bindLoginFields() {
        with(binding) {
            nameLayout.visibility = View.GONE
            phoneLayout.visibility = View.GONE
            tvDontHaveAccount.setText(getLocalizer().getString(StringRes.enter_email, "enter_email"))
            textViewForgotPass.setText(getLocalizer().getString(StringRes.forgotpassword, "forgotpassword"))
            emailLayout.visibility = View.VISIBLE
            passLayout.visibility = View.VISIBLE
            phoneLayout.visibility = View.GONE
            otpEditText.visibility = View.GONE

            if (!countryCode.isNullOrEmpty()) {
                emailEditText.setText(countryCode)
            }

            if (isPhoneEditable) {
                if (!countryCode.isNullOrEmpty()) {
                    emailEditText.isEnabled = false
                    emailEditText.isClickable = false
                }
            }

            // A user who already has a password only needs the password field here.
            if (isForgotPassword && hasPassword) {
                tvDontHaveAccount.setText(getLocalizer().getString(StringRes.enter_password, "enter_email"))
                emailLayout.visibility = View.GONE
            }
        }
    }

    private fun showComposeScreen(productIds: List<String>) {
        ToastUtils.hideKeyboard(this)
        binding.progressBar.visibility = View.GONE
        binding.composeView.visibility = View.VISIBLE
        showComposeEmailView(productIds)
    }

    private fun showResetPasswordDialog() {
        AlertDialogBuilder(this).setTitle(getLocalizer().getString(StringRes.reset_password, "reset_password"))
            .setMessage(getLocalizer().getString(StringRes.resetpasswordconfmsg, "resetpasswordconfmsg")).setCancelable(true)
            .setPositiveButton(getLocalizer().getString(StringRes.ok, "ok")) { _, _ ->
                if (AppUtils.isNetworkAvailable(this)) {
                    // Username sent for reset is "<orgId>-<typed text>". With org id 7 and typed
                    // "x", it is "7-x".
                    val email = "${getSessionUtility().getOrgId()}-${binding.emailEditText.text.toString().trim()}"
                    viewModel.sendEvent(LoginEvent.ForgotPassword(email))
                } else {
                    ToastUtils.showToast(getLocalizer().getString(StringRes.no_internet_connection2, "no_internet_connection2"))
                }
            }.show()
    }

    private fun isOtpRequired(): Boolean {
        // OTP is needed only when enabled and the login config check is off.
        return isOtpEnabled && !AppUtils.isConfigEnabled(this, getSessionUtility().getLoginConfig())
    }

    private fun handleSmsConsentResult(result: ActivityResult) {
        // A cancelled or denied consent, or a result without a message, is ignored.
        if (result.resultCode == RESULT_OK) {
            val extractedMessage = result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            if (extractedMessage != null) {
                handleSmsMessage(extractedMessage)
            }
        }
    }

    private fun startSmsUserConsent() {
        val client = SmsRetriever.getClient(this)
        // A null sender lets the consent prompt match an SMS from any number.
        client.startSmsUserConsent(null).addOnSuccessListener(SmsConsentSuccessListener())
            .addOnFailureListener(SmsConsentFailureListener())
    }

    /**
     * Cancelling then nulling makes repeat calls harmless.
     */
    private fun cancelResendTimer() {
        if (resendTimer != null) {
            resendTimer!!.cancel()
            resendTimer = null
        }
    }

    private fun submitLogin() {
        if (!validateEmailField()) {
            return
        }
        if (!validatePasswordField()) {
            return
        }
        // Strips every "<orgId>-" occurrence so a prefixed entry still passes email validation.
        // With org id 7, "7-x" becomes "x".
        val email = binding.emailEditText.text.toString().trim().replace(getSessionUtility().getOrgId() + "-", "")
        val pass = binding.passEditText.text.toString().trim()

        // Stored before the email is checked, so loginParams keeps the password even when
        // validation then fails.
        loginParams.put("password", pass)

        if (!StringValidator.isValidEmail(email)) {
            binding.emailLayout.error = getLocalizer().getString(StringRes.valid_email_id_alert, "valid_email_id_alert")
            focusAndShowKeyboard(binding.emailEditText)
        } else if (AppUtils.isNetworkAvailable(applicationContext)) {
            ToastUtils.hideKeyboard(this)
            var usernameCombined = email
            // The prefix is re-added when the hint is an empty string (not null) or when '@' sits
            // after the first character. A null hint plus no '@' sends the bare text.
            if ((alternateLoginHint?.length == 0) || usernameCombined.indexOf('@') > 0) {
                usernameCombined = getSessionUtility().getOrgId() + "-" + usernameCombined
            }
            viewModel.sendEvent(LoginEvent.EmailLogin(usernameCombined, pass))

        } else {
            ToastUtils.showToast(getLocalizer().getString(StringRes.no_internet_connection2, "no_internet_connection2"))
        }
    }

    private fun validateEmailField(): Boolean {
        // The predicate trims spaces and control characters below U+0020.
        val email = binding.emailEditText.text.toString().trim { it <= ' ' }
        if (!StringValidator.isValidEmail(email)) {
            binding.emailLayout.error = getLocalizer().getString(StringRes.valid_email_id_alert, "valid_email_id_alert")
            return false
        } else {
            binding.emailLayout.error = null
            binding.emailLayout.isErrorEnabled = false
        }
        return true
    }

    private fun validateNameField(): Boolean {
        if (binding.nameEditText.text.toString().trim().isEmpty()) {
            binding.nameLayout.error = getLocalizer().getString(StringRes.valid_name_alert, "valid_name_alert")
            focusAndShowKeyboard(binding.nameEditText)
            return false
        }
        return true
    }

    private fun validatePasswordField(): Boolean {
        val pass = binding.passEditText.text.toString().trim { it <= ' ' }
        if (pass.isEmpty()) {
            binding.passLayout.setError(getLocalizer().getString(StringRes.please_enter_your_password, "please_enter_your_password"))
            focusAndShowKeyboard(binding.passEditText)
            binding.passLayout.errorIconDrawable = null
            return false
        } else {
            binding.passLayout.error = null
            binding.passLayout.isErrorEnabled = false
        }
        return true
    }

    private fun submitSignup(signupStep: String?) {
        // The name field is checked only on first launch.
        if (isFirstLaunch) {
            if (!validateNameField()) {
                return
            }
        }
        if (!validateEmailField()) {
            return
        }
        val finalParams = JSONObject()
        var email = binding.emailEditText.text.toString().trim()
        // Signup always prefixes the org id; the typed text is not stripped first.
        email = getSessionUtility().getOrgId() + "-" + email
        finalParams.put("email", email)
        finalParams.put("fname", binding.nameEditText.text.toString().trim())
        val params = JSONObject()
        // Source falls back to "other". A null sourceId removes the key, so it is omitted.
        params.put("source", intent?.getStringExtra("source") ?: "other")
        params.put("sourceId", intent?.getStringExtra("sourceId"))
        finalParams.put("signupParams", params)
        ApiRequests.execute(SignupRequestCallback(finalParams, this, signupStep))
    }
}
