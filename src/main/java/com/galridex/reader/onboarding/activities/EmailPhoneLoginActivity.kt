/*
 * Runs an Android sign-in and sign-up screen that takes an email or phone number, asks for
 * one-time codes and checks them by dispatching LoginEvent values to LoginViewModel, then stores
 * the session and opens the next screen. initScreen turns the launch extras into flags and picks
 * the first form. Taps go through onSubmitClicked or actionSubmitV2, which choose an event from
 * those flags and from which inputs are visible. renderViewState handles the results: it updates
 * loginParams, flags and views, starts the resend countdown, and either dispatches a follow-up
 * event or starts another activity. An SMS consent receiver, registered in onStart and removed in
 * onStop, fills the code view from an incoming message, and the short functions at the end map the
 * call names used elsewhere onto the methods that do the work.
 */
package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.doOnTextChanged
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.mvi.LoginModel
import com.galridex.reader.onboarding.mvi.VerifyEmailPhone
import com.galridex.reader.onboarding.mvi.models.UserModel
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.AnalyticsTracker
import com.galridex.reader.utility.ApiRequests
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.ContactFormatter
import com.galridex.reader.utility.IntentParamsBuilder
import com.galridex.reader.utility.IpInfoFetcher
import com.galridex.reader.utility.SmsBroadcastReceiver
import com.galridex.reader.utility.StringValidator
import com.galridex.reader.utility.ToastUtils
import com.galridex.reader.utility.ZipExtractor
import com.galridex.reader.utility.setDebouncedClickListener
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.gson.Gson
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import databinding.ActivityEmailPhoneLoginBinding
import java.io.File
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import login.EmailOtpResult
import login.EmailOtpSendResult
import login.EmailVerifyResult
import login.LoginApiState as LoginResult
import login.LoginEvent
import login.LoginRequestIntent
import login.LoginState
import login.LoginViewModel
import login.OtpIntent
import login.OtpSendResult
import login.OtpSentResult
import login.RegistrationResult
import login.ResetPasswordResult
import login.UserResult
import login.VerifyPhoneResult
import org.json.JSONObject
import res.ColorRes
import res.StringRes

/***
 * This class is responsible for Login flow, which takes email/phone as an input,
 * After which the relevant OTP screens are shown and registration or login action occur.
 * This has been designed to catch the OTP after we send to the phone number and prefill it appropriately for
 * minimum action on UI side.
 */
class EmailPhoneLoginActivity : BaseMviActivity<LoginState, LoginEvent, LoginViewModel>() {

    private lateinit var binding: ActivityEmailPhoneLoginBinding
    /**
     * Only the skip button sets this, just before it calls onBackPressed, so that onBackPressed
     * leaves out the close-screen analytics events for a screen the user skipped.
     */
    private var isSkipped = false
    private var isOtpRequested = false
    private val tag = "EmailPhoneNumberActivit"
    private var userEmail: String? = null
    private var userPassword: String? = null
    private var userName: String? = null
    private var isLoading = false
    private var otpSessionId: String? = null
    /**
     * Holds the one running resend countdown, or null. startResendTimer cancels any earlier timer
     * before it makes a new one, and cancelResendTimer nulls the field, so at most one countdown
     * writes to the resend label and onDestroy can stop it.
     */
    private var resendTimer: CountDownTimer? = null
    private var isOtpSent = false
    private var isPasswordVisible = false
    private var isOtpLogin = false
    private var isPhoneVerified = false
    private var isFirstAttempt = true
    /**
     * onCreate sets this from the session's isPhoneEnabled() result. When it is true the screen
     * uses 4-digit codes, the submit button takes its own branches (mostly actionSubmitV2),
     * initScreen tries its forgot-mode screen choices, and onBackPressed simply finishes.
     */
    private var isForgotPassword = false
    private var isPhoneSignup = false
    private var isVerifyMode = false
    private var isVerifyPhone = false
    private var isRememberMe = false
    private var countryName: String? = null
    /**
     * Receives the SMS Retriever broadcast. registerSmsReceiver attaches its listener and
     * registers it in onStart, and onStop unregisters it, so the two calls must stay paired across
     * every start and stop.
     */
    private var smsBroadcastReceiver = SmsBroadcastReceiver()
    private var isPhoneRequired = false
    private var referralCode: String? = null
    private var redirectUrl: String? = null
    private var phoneNumber: String? = null
    private val _textState = MutableStateFlow("")
    private val textState: StateFlow<String> = _textState.asStateFlow()
    private var isSignupFlow = false
    private var isPhoneMandatory = false
    private var isPasswordFlow = false
    private var isResendClicked = false
    /**
     * Holds sign-up values by key. signUp and the login helpers read email, fname and password
     * from it. getString on a key that was never put throws JSONException, while optString returns
     * an empty string.
     */
    private var signupData = JSONObject()
    private var isSmsReceived = false
    private var isPhoneEdited = false
    private var signupSource: String? = null
    /**
     * Sets the number of code boxes, and the exact length the email-verification submit requires.
     * onCreate lowers it to 4 in isForgotPassword mode before initScreen reads it, so the 5 here
     * applies only outside that mode.
     */
    private var otpLength = 5
    private var isConsentShown = false
    private var isOtpVerified = false
    private var isTimerRunning = false
    private var isCaptchaEnabled = false
    private var isKeyboardShown = false
    private var isNavigated = false
    private var emailInput = ""
    private var phoneInput = ""
    /**
     * This is registered while the activity is being constructed, because
     * registerForActivityResult must be called before the activity is started. The SMS receiver
     * launches the consent intent through it, and the result goes to handleSmsConsentResult.
     */
    var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleSmsConsentResult(result)
        }
        private set
    private var isFirstLaunch = false
    private val TAG: String = EmailPhoneLoginActivity::class.java.simpleName
    private var courseWebUrl: String? = null
    private var billingRedirect: String? = null
    /**
     * Stays null unless config switches on alternate login. In that case initScreen sets it to the
     * email label, a slash and the alternate display name. submitLogin treats only an empty hint,
     * not a null one, as a reason to add the org prefix.
     */
    private var alternateLoginHint: String? = null
    private var hasPassword = false
    private var isSignupOtp = false
    private var isPhoneOtp = false
    private var isTermsAccepted = false
    private var isLoginOtp = false
    private var signupOtpChannel: String? = null
    private var isPhoneEditable = false
    /**
     * initScreen fills this from the EMAIL_ID extra. It is used as a prefilled email (in
     * bindLoginFields, the details screens and the EmailCheck in actionSubmitV2), and as the third
     * value of an OtpRequest in handleVerifyResponse.
     */
    private var countryCode: String? = null
    private var isAlternateLogin = false
    private var isOtpEnabled = false
    private var fromDeepLink: Boolean = false
    /**
     * The request body that is built up across steps. The USER_OBJ extra replaces it when present.
     * The flow then adds phone, otp, password, email and completeSignup values, and most login,
     * credentials and verification events send it as JSON text. A key set in one step stays for
     * every later one.
     */
    private var loginParams: JSONObject = JSONObject()
    private var loginMethod: String? = null
    private var goToTab: String? = null
    private var bookEntityFlag = false
    // States and flags
    private var isFromLoginPage = false
    private var isLoginPhone = false
    private var isAccountLocked = false
    private var isEmailOnly = false
    private var isPasswordLogin = false
    private var isAutoFillEnabled = false
    /**
     * Starts from the UPDATE_PROFILE extra and is later switched on by the code-sent handlers.
     * While it is true, actionSubmitV2 sends a checked phone code as a login request (or as
     * Credentials for edit phone) instead of calling verifyOtp, and verifyOtpState attaches the
     * phone with an Account event.
     */
    private var isOtpError = false
    private var isEditPhone = false
    /**
     * Tells the submit and result handlers whether the account's email is fixed. When it is set, a
     * checked code goes out as Credentials or Verify rather than as a new login-code request.
     * initScreen sets it from its screen choice or from loginParams' phoneOTPLoginUnverified
     * value.
     */
    private var isEmailLocked = false
    /**
     * Starts false. Only the sign-up handler sets it, when the account has a dummy email. After
     * that, the branches of onSubmitClicked that collect a phone for an account that already has
     * an email can run, and verifyPhoneState continues straight on.
     */
    private var isEmailFieldFilled = false
    private var isFromCustomFields = false
    private var showNameField = false
    /**
     * When true, onBackPressed hides the keyboard and returns without closing the screen. In
     * isForgotPassword mode onBackPressed finishes before it reads this flag.
     */
    private var isBackPressed = false
    private var sessionToken: String? = null
    private var pendingPhone: String? = null
    /**
     * Holds the PRIMARY_FIELD_VERIFICATION extra. The values "phone" and "email" choose which code
     * the submit checks, and onSubmitClicked sets it to "phone" once it asks for a code for a +91
     * number.
     */
    private var lastPhoneNumber: String? = null
    private var deviceId: String? = null
    /**
     * True while a code must be requested again rather than checked. Resend taps set it and
     * startResendTimer clears it. While it is set, onSubmitClicked sends the phone again instead
     * of checking the typed code.
     */
    private var otpPending = false
    private var isPhoneCheckoutBlocked = false
    private var isOtpPending = false
    /**
     * The activity-scoped view model from viewModels(). getViewModel returns it to the base class,
     * and every dispatch on this screen goes to it.
     */
    private val loginViewModel: LoginViewModel by viewModels()
    override fun getViewModel(): LoginViewModel = loginViewModel
    private var isOtpSentNotify: Boolean = false
    private var isLoginEmail: Boolean = false
    private var isEmailRequired: Boolean = false
    private var isPrimaryFieldPhone: Boolean = false
    private var isSignUpPending: Boolean = false

    /**
     * Switches to the details form with only the email field shown among the inputs. When the
     * session country code is "IN" the password field is also hidden, so those users give an email
     * with no password.
     */
    private fun showEmailForm() {
        binding.layoutPhone.visibility = View.GONE
        binding.btnProceed.visibility = View.GONE
        binding.dividerLayout.visibility = View.GONE
        binding.tilEmail.visibility = View.VISIBLE
        binding.otpView.visibility = View.GONE
        if (getUserSession().getCountryCode() == "IN") {
            binding.tilPassword.visibility = View.GONE
        } else {
            binding.tilPassword.visibility = View.VISIBLE
        }
        binding.txtTitle.text = getLocalizer().getLocalizedText(StringRes.enter_details, "enter_details")
    }

    /**
     * Moves to code entry for the given phone. The resend countdown starts first, so the label
     * shows the seconds left straight away and a tap on it is not taken as a resend. The phone is
     * placed on its own line after the localized text.
     */
    private fun showOtpForm(phone: String) {
        startResendTimer()
        binding.txtTitle.text =
            getLocalizer().getFormattedText(StringRes.otp_sent_to, "otp_sent_to", "\n" + phone.trim())
        AnalyticsTracker.logEvent(AnalyticsTracker.Events.otpScreenShown())
        binding.layoutPhone.visibility = View.GONE
        binding.otpView.visibility = View.VISIBLE
    }

    /**
     * Hides every input and shows code entry. The phone shown is phoneNumber, or else signupData's
     * phone. optString turns a missing phone into an empty string, which leaves the title with no
     * number.
     */
    private fun showOtpScreen() {
        binding.layoutPhone.visibility = View.GONE
        binding.btnProceed.visibility = View.GONE
        binding.tilEmail.visibility = View.GONE
        binding.layoutName.visibility = View.GONE
        binding.tilPassword.visibility = View.GONE
        val phone = phoneNumber
        showOtpForm(phone ?: signupData.optString("phone", "").toString())
    }

    private fun showPhoneForm() {
        if (isVerifyPhone) {
            binding.txtTitle.text =
                getLocalizer().getLocalizedText(StringRes.verify_phone_label, "verify_phone_label")
        } else {
            binding.txtTitle.text =
                getLocalizer().getLocalizedText(StringRes.enter_phone_number, "enter_phone_number")
        }
        binding.otpView.visibility = View.GONE
        binding.btnProceed.visibility = View.GONE
        binding.layoutName.visibility = View.GONE
        binding.tilEmail.visibility = View.GONE
        binding.tilPassword.visibility = View.GONE
        binding.layoutPhone.visibility = View.VISIBLE
        // The divider is hidden only when all three flags hold: a verified phone that is both
        // required and mandatory.
        if (isPhoneVerified && isPhoneRequired && isPhoneMandatory) {
            binding.dividerLayout.visibility = View.GONE
            binding.tilEmail.visibility = View.GONE
        }
        val phoneExtra = intent.getStringExtra("PHONE_NUMBER")
        val phone = phoneExtra ?: phoneNumber
        // Only "+91" is removed before the number fills the field. For example, "+919876543210"
        // becomes "9876543210", while numbers with other country codes stay whole. A null phone
        // gives an empty string and the field is left as it was.
        val localNumber: CharSequence = phone?.replace("+91", "") ?: ""
        // Keep what the user already typed instead of overwriting it with the passed number
        if (localNumber.isNotEmpty() && !isPhoneEdited) {
            binding.edtPhone.setText(localNumber)
        }
        // CCP is a country name code applied to the phone picker. Without it the picker keeps the
        // default that initScreen set from config.
        val ccpCode = intent.getStringExtra("CCP")
        if (ccpCode != null) {
            binding.ccp.setDefaultCountryUsingNameCodeAndApply(ccpCode)
        }
    }

    /**
     * Records the email in signupData so the login helpers can read it later, then dispatches an
     * "otp" RequestOtp carrying the given token.
     */
    private fun requestEmailOtp(token: String, email: String) {
        signupData.put("email", email)
        viewModel.dispatch(LoginEvent.RequestOtp("otp", token, email))
    }

    /**
     * The listener passes the consent intent that comes with a retrieved SMS to resultLauncher,
     * which shows the system consent prompt. A timeout is ignored, so the user types the code by
     * hand. onStart calls this every time, to match the unregister call in onStop.
     */
    private fun registerSmsReceiver() {
        smsBroadcastReceiver.listener = object : SmsBroadcastReceiver.Listener {
            override fun onSuccess(intent: Intent) {
                resultLauncher.launch(intent)
            }

            override fun onTimeout() {}
        }
        val filter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        AppUtils.registerReceiverCompat(this, smsBroadcastReceiver, filter, true)
    }

    /**
     * The view must not be null, because the !! throws otherwise. The soft keyboard is forced
     * visible only when the view really took focus, and that input mode stays on the window until
     * another call changes it.
     */
    private fun showKeyboard(view: View?) {
        if (view!!.requestFocus()) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    /**
     * Fetches the device's IP details before sign-up, and both outcomes send a sign-up with the
     * email stripped of its org prefix. signupData must hold email and fname, because getString
     * throws otherwise. A null sourceId makes JSONObject.put remove that key, so it is left out of
     * signupParams.
     */
    private fun signUp(token: String) {
        val signupParams = JSONObject()
        signupParams.put("source", intent?.getStringExtra("source") ?: "other")
        signupParams.put("sourceId", intent?.getStringExtra("sourceId"))
        signupData.put("signupParams", signupParams)
        IpInfoFetcher.fetchIpInfo(object : IpInfoFetcher.Callback {
            // Without IP details, the plain Signup event goes out with the whole of signupData as
            // JSON.
            override fun onFailure(error: ApiError) {
                viewModel.dispatch(
                    LoginEvent.Signup(
                        signupData.getString("email").toString()
                            .replace(getUserSession().getOrgPrefix() + "-", ""),
                        token,
                        signupData.getString("fname").toString(),
                        signupData.toString()
                    )
                )
            }

            override fun onSuccess(ipInfoJson: JSONObject) {
                signupData.put("ipInfo", ipInfoJson)
                val ip = ipInfoJson.optString("ip", "")
                // The arguments reach sendRegistration by position. The token fills its email
                // parameter, the IP its phone parameter, signupData its params, the stripped email
                // its authParams and fname its password parameter.
                sendRegistration(
                    token,
                    ip,
                    signupData,
                    signupData.getString("email").toString()
                        .replace(getUserSession().getOrgPrefix() + "-", ""),
                    signupData.getString("fname").toString()
                )
            }
        })
    }

    /**
     * Dispatches the token login with the third Login flag set to true, where login passes false.
     */
    private fun loginWithToken(token: String, extra: String? = null) {
        viewModel.dispatch(LoginEvent.Login(token, "YOUR_APP_ID", true, isRememberMe))
    }

    /**
     * Without isPasswordFlow only the token goes out. With it, the email and password stored in
     * signupData are added, and getString throws if either was never stored.
     */
    private fun login(token: String) {
        if (!isPasswordFlow) {
            viewModel.dispatch(LoginEvent.Login(token, "YOUR_APP_ID", false, isRememberMe))
        } else {
            // Stored emails carry the organisation prefix, which the login call does not expect
            val email = signupData.getString("email").replace(getUserSession().getOrgPrefix() + "-", "")
            val password = signupData.getString("password")
            viewModel.dispatch(LoginEvent.Login(token, "YOUR_APP_ID", false, isRememberMe, email, password))
        }
    }

    /**
     * Works like loginWithPassword but reads with optString, so missing values become empty
     * strings instead of throwing. isOtpLogin fills the third Login flag.
     */
    private fun loginWithCredentials(token: String, force: Boolean) {
        val storedEmail = signupData.optString("email", "")
        val password = signupData.optString("password", "")
        val email = storedEmail.replace(getUserSession().getOrgPrefix() + "-", "")
        viewModel.dispatch(LoginEvent.Login(token, "YOUR_APP_ID", isOtpLogin, isRememberMe, email, password))
    }

    private fun verifyAccount(token: String) {
        val email = signupData.getString("email").replace(getUserSession().getOrgPrefix() + "-", "")
        viewModel.dispatch(LoginEvent.VerifyAccount(token, "YOUR_APP_ID", false, isRememberMe, email))
    }

    private fun loginWithPassword(token: String) {
        val email = signupData.getString("email").replace(getUserSession().getOrgPrefix() + "-", "")
        val password = signupData.getString("password")
        viewModel.dispatch(LoginEvent.Login(token, "YOUR_APP_ID", false, isRememberMe, email, password))
    }

    private fun setLabels() {
        binding.btnSkip.text = getLocalizer().getLocalizedText(StringRes.skip_for_now, "skip_for_now")
        binding.btnSubmit.text = getLocalizer().getLocalizedText(StringRes.next, "next")
        binding.tilPassword.hint = getLocalizer().getLocalizedText(StringRes.password, "password")
        binding.tilEmail.hint = getLocalizer().getLocalizedText(StringRes.enter_email, "email")
    }

    /**
     * Wires up the email error reset and the back, submit, skip, proceed and code-completion
     * handlers. setupListeners calls this and then adds the handler for the resend/forgot label.
     */
    private fun setListeners() {
        // Any edit clears the email error, so it does not stay up while the user is correcting the
        // value.
        binding.edtEmail.doOnTextChanged { _, _, _, _ ->
            binding.tilEmail?.apply {
                error = null
                isErrorEnabled = false
            }
        }
        binding.btnBack.setOnClickListener {
            onBackPressed()
        }
        binding.btnSubmit.setDebouncedClickListener {
            // Routing in isForgotPassword mode: the phone-signup and verify-mode flags choose
            // between actionSubmitV2, the 4-digit code submit, and the email code request. Every
            // other case goes to onSubmitClicked.
            binding.btnSubmit.isEnabled = false
            binding.btnSubmit.isClickable = false
            if (isForgotPassword && isPhoneSignup) {
                submitOtpVerification()
            } else if (isForgotPassword && !isVerifyMode) {
                startPhoneFlow()
            } else if (isForgotPassword && isVerifyMode) {
                if (binding.otpView.isVisible) {
                    submitOtp()
                } else {
                    startEmailFlow()
                }
            } else {
                submitDetails()
            }
            // Re-enable the button after a short delay to block repeated submits
            Handler(Looper.getMainLooper()).postDelayed({
                binding.btnSubmit.isEnabled = true
                binding.btnSubmit.isClickable = true
            }, 1500L)
        }
        binding.btnSkip.setOnClickListener {
            // isSkipped must be set before onBackPressed runs, so that the close analytics there
            // are left out.
            isSkipped = true
            AnalyticsTracker.logEvent(AnalyticsTracker.Events.skipClicked())
            onBackPressed()
        }
        binding.btnProceed.setOnClickListener { view -> onSubmitClicked() }
        // Filling the last box submits at once through onOtpCompleted, so the user does not have
        // to press the button.
        binding.otpView.setOtpCompletionListener { otp -> onOtpCompleted(otp) }
    }

    // The secondary action text shows either "resend code" or "forgot password"; taps are routed by its current text.
    private fun onForgotPassClicked(view: View) {
        // In isForgotPassword mode every resend path ends in sendOtp, sent to phoneNumber or else
        // to the phone in loginParams (an empty string when there is none). The forgot-password
        // text instead checks the typed email and opens the reset dialog. Any other text, such as
        // the countdown, does nothing.
        if (isForgotPassword) {
            if (binding.textViewForgotPass.text.equals(getLocalizer().getString(StringRes.resend_code, "resend_code"))) {
                otpPending = true
                binding.otpEditText.setText("")
                if (isPhoneEditable && isOtpEnabled) {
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
        // Outside that mode, a resend with a known sign-up channel sends the code again by phone
        // or by email and restarts the countdown here.
        if (binding.textViewForgotPass.text.equals(getLocalizer().getString(StringRes.resend_code, "resend_code"))) {
            if (!signupOtpChannel.isNullOrEmpty()) {
                otpPending = true
                binding.otpEditText.setText("")
                if (signupOtpChannel == "phone") {
                    sendPhoneOtp(loginParams.getString("phone"))
                } else {
                    sendEmailOtp("signup")
                }
                startResendTimer()
                return
            }
        }
        binding.otpEditText.setText("")
        // If no code flow has started (none of the three OTP flags is set) and there is no phone,
        // the label acts as forgot password. sendOtp and submitSignup2 set those flags, so this
        // path is skipped once a code has been asked for.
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
        // Only the resend text gets past this point. The analytics event below depends on whether
        // the last code came from a login or a sign-up.
        if (!binding.textViewForgotPass.text.equals(getLocalizer().getString(StringRes.resend_code, "resend_code"))) {
            return
        }
        if (isLoginOtp) {
            AnalyticsTracker.logEvent(AnalyticsTracker.Events.loginOtpResent())
        } else if (isSignupOtp) {
            AnalyticsTracker.logEvent(AnalyticsTracker.Events.signupOtpResent())
        } else if (!phoneNumber.isNullOrEmpty()) {
            startResendTimer()
        }
        // This is set after any startResendTimer call above, because that call clears otpPending.
        // The submit handler then sees the flag and sends the phone again instead of checking the
        // code.
        otpPending = true
        // otpPending is set before performClick, which runs the submit listener immediately.
        binding.submitButton.performClick()
    }

    /**
     * The completed code is not passed on. The submit handler reads it back from the input view.
     */
    private fun onOtpCompleted(otp: String) {
        binding.submitButton.performClick()
    }

    /**
     * Restarts the 30 s resend countdown with one tick per second. It also clears otpPending, so a
     * caller that wants a resend to stay pending must set the flag after calling this.
     */
    private fun startResendTimer() {
        otpPending = false
        binding.textViewForgotPass.visibility = View.VISIBLE
        binding.textViewForgotPass.setTypeface(Typeface.DEFAULT)
        binding.textViewForgotPass.setTextColor(getColor(ColorRes.white))
        cancelResendTimer()
        resendTimer = object : CountDownTimer(30000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left, rounded down: with 12 700 ms left the label shows 12.
                val seconds = millisUntilFinished / 1000
                binding.textViewForgotPass.text = getLocalizer().getFormattedString(StringRes.resend_code_in_sec, "resend_code_in_sec", ToastUtils.formatNumber(seconds.toInt()))
            }

            // onFinish puts in the exact resend_code text, which is what onForgotPassClicked
            // compares against before it allows a resend. The label is also switched to bold in
            // the primary colour.
            override fun onFinish() {
                cancelResendTimer()
                binding.textViewForgotPass.text = getLocalizer().getString(StringRes.resend_code, "resend_code")
                binding.textViewForgotPass.typeface = Typeface.DEFAULT_BOLD
                binding.textViewForgotPass.setTextColor(getColor(ColorRes.colorPrimary))
            }
        }
        resendTimer!!.start()
    }

    /**
     * Shows the compose email screen for the listed product ids. A submitted email is forwarded
     * together with phoneNumber, which must not be null by then because the !! throws otherwise.
     */
    private fun showComposeEmailView(productIds: List<String>) {
        val onSubmit = { newEmail: String ->
            forwardNewEmail(phoneNumber!!, newEmail)
            Log.d("EMAIL SCREEN SUBMIT CLICKED", newEmail)
        }
        val view = binding.composeView
        // The composition is disposed when the view tree's lifecycle is destroyed, so it lasts as
        // long as this activity's view.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        view.setContent {
            ComposeEmailScreen(
                productIds = productIds,
                onSubmit = onSubmit
            )
        }
    }

    /**
     * Switches to email-and-password login: the name, phone and code inputs are hidden, and the
     * prompt and the forgot-password label are set.
     */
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

            // countryCode holds the EMAIL_ID extra, so this prefills the email field. For a
            // phone-editable launch that field is then disabled, so the prefilled value is sent
            // unchanged.
            if (!countryCode.isNullOrEmpty()) {
                emailEditText.setText(countryCode)
            }

            if (isPhoneEditable) {
                if (!countryCode.isNullOrEmpty()) {
                    emailEditText.isEnabled = false
                    emailEditText.isClickable = false
                }
            }

            // In isForgotPassword mode, a password account keeps only the password field, with the
            // prompt changed to match.
            if (isForgotPassword && hasPassword) {
                tvDontHaveAccount.setText(getLocalizer().getString(StringRes.enter_password, "enter_email"))
                emailLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Hides the keyboard and the progress bar, then shows the compose view with the account
     * choices.
     */
    private fun showComposeScreen(productIds: List<String>) {
        ToastUtils.hideKeyboard(this)
        binding.progressBar.visibility = View.GONE
        binding.composeView.visibility = View.VISIBLE
        showComposeEmailView(productIds)
    }

    private fun showResetPasswordDialog() {
        AlertDialog.Builder(this).setTitle(getLocalizer().getString(StringRes.reset_password, "reset_password"))
            .setMessage(getLocalizer().getString(StringRes.resetpasswordconfmsg, "resetpasswordconfmsg")).setCancelable(true)
            .setPositiveButton(getLocalizer().getString(StringRes.ok, "ok")) { _, _ ->
                if (AppUtils.isNetworkAvailable(this)) {
                    val email = "${getSessionUtility().getOrgId()}-${binding.emailEditText.text.toString().trim()}"
                    viewModel.dispatch(LoginEvent.ForgotPassword(email))
                } else {
                    ToastUtils.showToast(getLocalizer().getString(StringRes.no_internet_connection2, "no_internet_connection2"))
                }
            }.show()
    }

    /**
     * True only when isOtpEnabled (from the UPDATE_EMAIL extra, or forced on in actionSubmitV2) is
     * set and the login config is off. The result decides whether completeSignup is sent and
     * whether the custom fields screen opens next.
     */
    private fun isOtpRequired(): Boolean {
        return isOtpEnabled && !AppUtils.isConfigEnabled(this, getSessionUtility().getLoginConfig())
    }

    /**
     * Only an accepted consent that carries message text fills in the code. A denied prompt or
     * empty data leaves the input for the user to type.
     */
    private fun handleSmsConsentResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val extractedMessage = result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            if (extractedMessage != null) {
                handleSmsMessage(extractedMessage)
            }
        }
    }

    /**
     * A null sender lets consent cover a message from any number. The outcome of the request goes
     * to the two listener objects, and the message itself arrives later through the broadcast
     * receiver.
     */
    private fun startSmsUserConsent() {
        val client = SmsRetriever.getClient(this)
        client.startSmsUserConsent(null).addOnSuccessListener(SmsConsentSuccessListener())
            .addOnFailureListener(SmsConsentFailureListener())
    }

    /**
     * Does nothing when there is no timer. Nulling the field lets startResendTimer, onFinish and
     * onDestroy call this in any order.
     */
    private fun cancelResendTimer() {
        if (resendTimer != null) {
            resendTimer!!.cancel()
            resendTimer = null
        }
    }

    /**
     * Email and password login: checks both fields, then sends an EmailLogin with the username in
     * the form the server is given.
     */
    private fun submitLogin() {
        if (!validateEmailField()) {
            return
        }
        if (!validatePasswordField()) {
            return
        }
        // Any "<orgId>-" already in the field is removed, so it is not added twice below.
        val email = binding.emailEditText.text.toString().trim().replace(getSessionUtility().getOrgId() + "-", "")
        val pass = binding.passEditText.text.toString().trim()

        // The password is stored in loginParams before the checks below, so it stays there even if
        // the email then fails.
        loginParams.put("password", pass)

        if (!StringValidator.isValidEmail(email)) {
            binding.emailLayout.error = getLocalizer().getString(StringRes.valid_email_id_alert, "valid_email_id_alert")
            focusAndShowKeyboard(binding.emailEditText)
        } else if (AppUtils.isNetworkAvailable(applicationContext)) {
            ToastUtils.hideKeyboard(this)
            var usernameCombined = email
            if ((alternateLoginHint?.length == 0) || usernameCombined.indexOf('@') > 0) {
                usernameCombined = getSessionUtility().getOrgId() + "-" + usernameCombined
            }
            viewModel.dispatch(LoginEvent.EmailLogin(usernameCombined, pass))

        } else {
            ToastUtils.showToast(getLocalizer().getString(StringRes.no_internet_connection2, "no_internet_connection2"))
        }
    }

    /**
     * trim { it <= ' ' } strips spaces and control characters from both ends. Unlike the name and
     * password checks, this one shows the error without moving focus or opening the keyboard.
     */
    private fun validateEmailField(): Boolean {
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

    /**
     * Checks only that the password is not empty. After the error is set its icon is cleared, so
     * the layout shows the message without the error icon.
     */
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

    /**
     * Builds the sign-up request from the form and hands it to ApiRequests with a
     * SignupRequestCallback that carries this activity and the step.
     */
    private fun submitSignup(signupStep: String?) {
        // The name field is checked only on first launch, where the screen shows it.
        if (isFirstLaunch && binding.nameInputLayout.isVisible) {
            if (!validateNameField()) {
                return
            }
        }
        if (!validateEmailField()) {
            return
        }
        val finalParams = JSONObject()
        var email = binding.emailEditText.text.toString().trim()
        email = getSessionUtility().getOrgId() + "-" + email
        finalParams.put("email", email)
        finalParams.put("fname", binding.nameEditText.text.toString().trim())
        val params = JSONObject()
        params.put("source", intent?.getStringExtra("source") ?: "other")
        params.put("sourceId", intent?.getStringExtra("sourceId"))
        finalParams.put("signupParams", params)
        ApiRequests.execute(SignupRequestCallback(finalParams, this, signupStep))
    }

    /**
     * Requires exactly four characters in the code view, and a null text fails the check too.
     * Anything else shows the invalid-code toast and nothing is sent.
     */
    private fun submitOtp() {
        val otp = binding.otpView.text
        if (otp?.length != 4) {
            ToastUtils.showToast(messageProvider.getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
            return
        }
        viewModel.dispatch(LoginEvent.OtpIntent(binding.otpView.text.toString()))
    }

    /**
     * Initialize the screen components and properties
     */
    private fun initScreen() {
        // The screen starts with the keyboard hidden. Later screens open it explicitly for the
        // code view.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val defaultCountry = configInfo.getDefaultCountryNameCode()
        defaultCountry?.let {
            binding.countryCodePicker.setDefaultCountryUsingNameCodeAndApply(it)
        }
        // Extract extras from intent
        if (isForgotPassword) {
            // onCreate has already set isForgotPassword and otpLength, so setupForgotPassword
            // gives the code view 4 boxes here.
            setupForgotPassword()
            loginMethod = intent.getStringExtra("INPUT_TYPE") ?: ""
            deviceId = intent.getStringExtra("FLOW_TYPE") ?: ""
        }
        // Several flags take extras stored under other names: isOtpEnabled from UPDATE_EMAIL,
        // isOtpError from UPDATE_PROFILE, isPasswordLogin from IS_SIGN_UP, lastPhoneNumber from
        // PRIMARY_FIELD_VERIFICATION, isOtpVerified from IS_SINGLE_CLICK_CHECKOUT and isEmailOnly
        // from IS_SOCIAL_LOGIN. Launch sites must use these pairings.
        isLoginPhone = intent.getBooleanExtra("IS_LOGIN_PHONE", false)
        isFirstLaunch = intent.getBooleanExtra("trigger_registration", false)
        isAutoFillEnabled = intent.getBooleanExtra("SIGN_UP_FIELD_REQUIRED", false)
        isOtpEnabled = intent.getBooleanExtra("UPDATE_EMAIL", false)
        isOtpError = intent.getBooleanExtra("UPDATE_PROFILE", false)
        isEditPhone = intent.getBooleanExtra("EDIT_PHONE", false)
        isPasswordLogin = intent.getBooleanExtra("IS_SIGN_UP", false)
        lastPhoneNumber = intent.getStringExtra("PRIMARY_FIELD_VERIFICATION")
        isOtpVerified = intent.getBooleanExtra("IS_SINGLE_CLICK_CHECKOUT", false)
        intent.getStringExtra("PHONE_NUMBER")?.let { pendingPhone = it }
        isEmailOnly = intent.getBooleanExtra("IS_SOCIAL_LOGIN", false)
        // USER_OBJ replaces loginParams completely. Malformed JSON makes the JSONObject
        // constructor throw here.
        intent.getStringExtra("USER_OBJ")?.let { loginParams = JSONObject(it) }
        val checkoutPhone = pendingPhone
        // With isOtpVerified set, a checkout phone of at least five characters (for example
        // "+9112") is copied into loginParams.
        if (isOtpVerified && checkoutPhone != null && checkoutPhone.length >= 5) {
            loginParams.put("phone", checkoutPhone)
        }
        fromDeepLink = intent.getBooleanExtra("is_login_with_email_otp", false)
        showNameField = intent.getBooleanExtra("SHOW_NAME_FIELD", true)
        isFromLoginPage = intent.getBooleanExtra("is_from_login_page", false)
        // More pairings: isPhoneEditable from IS_POST_PAYMENT, countryCode from EMAIL_ID,
        // sessionToken from NAME, hasPassword from IS_EMAIL_LOGIN, isTermsAccepted from
        // IS_VERIFY_EMAIL and isAccountLocked from IS_VERIFY_PHONE. phoneNumber takes the number
        // from the login-OTP flow.
        isPhoneEditable = intent.getBooleanExtra("IS_POST_PAYMENT", false)
        countryCode = intent.getStringExtra("EMAIL_ID")
        sessionToken = intent.getStringExtra("NAME")
        isFromCustomFields = intent.getBooleanExtra("IS_FROM_CUSTOM_FIELDS", false)
        hasPassword = intent.getBooleanExtra("IS_EMAIL_LOGIN", false)
        isTermsAccepted = intent.getBooleanExtra("IS_VERIFY_EMAIL", false)
        isAccountLocked = intent.getBooleanExtra("IS_VERIFY_PHONE", false)
        phoneNumber = intent.getStringExtra("MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW")
        // The email field is locked for an email verification in isForgotPassword mode.
        if (isForgotPassword && isTermsAccepted) {
            binding.emailEditText.isEnabled = false
        }

        // Check which screen to show based on various conditions
        if (isForgotPassword && isPhoneEditable && fromDeepLink) {
            // Show the details entry screen
            if (showNameField) {
                // Details entry for a deep-linked, phone-editable launch in forgot mode. When the
                // name is shown the NAME extra prefills it, and the EMAIL_ID value prefills the
                // email unless it is the text "null".
                binding.nameInputLayout.visibility = View.VISIBLE
                if (!sessionToken.isNullOrEmpty()) {
                    binding.nameEditText.setText(sessionToken)
                }
            } else {
                binding.nameInputLayout.visibility = View.GONE
            }
            if (!countryCode.isNullOrEmpty() && countryCode != "null") {
                binding.emailEditText.setText(countryCode)
            }
            binding.loginOptionsLayout.visibility = View.GONE
            binding.titleText.text = messageProvider.getLocalizedString(StringRes.enter_details, "enter_details")
            binding.subtitleText.visibility = View.GONE
            binding.emailInputLayout.visibility = View.VISIBLE
            binding.phoneInputLayout.visibility = View.GONE
            binding.loginOptionsLayout.visibility = View.GONE
            binding.skipButton.visibility = View.GONE
            binding.otpView.visibility = View.GONE
            binding.otpView.visibility = View.GONE
            // The code boxes are sized now, although the view stays hidden until a code is sent.
            binding.otpView.setItemCount(otpLength)
            binding.otpView.setItemWidth(com.galridex.reader.utility.ToastUtils.dpToPx(55))
            binding.otpView.setItemSpacing(com.galridex.reader.utility.ToastUtils.dpToPx(12))
        } else if (isForgotPassword && !isTermsAccepted && isPhoneEditable) {
            // The branches of this chain are tried in order and the first match wins. Each one
            // needs isForgotPassword, so outside that mode only the final else runs. Here, a
            // password-login launch or an account without a password goes to code entry, and any
            // other goes to email and password.
            if (isPasswordLogin || !hasPassword) {
                isEmailLocked = false
                showPhoneOtpScreen()
            } else {
                setupLoginViews()
            }
        } else if (isForgotPassword && !isTermsAccepted && isPasswordLogin && isEmailOnly) {
            // Forgot mode with no email verification, not phone-editable, a password login and a
            // social login: the phone entry form.
            showPhoneEntry()
        } else if (isForgotPassword && !isTermsAccepted && isPasswordLogin && !isEmailOnly) {
            // The same case without the social login: the email is treated as locked and code
            // entry follows.
            isEmailLocked = true
            showPhoneOtpScreen()
        } else if (isForgotPassword && !isTermsAccepted && !isPasswordLogin && isOtpEnabled) {
            showEnterDetails()
        } else if (isForgotPassword && !isTermsAccepted && !isPasswordLogin && hasPassword) {
            setupLoginViews()
        } else if (isForgotPassword && !isTermsAccepted && !isPasswordLogin && !isEmailOnly && !isAccountLocked) {
            isEmailLocked = false
            showPhoneOtpScreen()
        } else if (isForgotPassword && !isTermsAccepted && !isPasswordLogin && !isAccountLocked) {
            // Reached only when isEmailOnly is true, because the branch just before took the case
            // where isEmailOnly and isAccountLocked are both false. Example: forgot mode, no OTP
            // flag, no password, a social login and no phone lock all end here.
            showPhoneEntry()
        } else if (isForgotPassword && !isTermsAccepted && !isPasswordLogin && isEmailOnly && isAutoFillEnabled) {
            // Reached only with isAccountLocked true, because every case with it false was taken
            // above. Social login together with autofill then leads to phone entry.
            showPhoneEntry()
        } else if (isForgotPassword && !isTermsAccepted && !isPasswordLogin && isEditPhone) {
            // Reached with isAccountLocked true and without both social login and autofill: an
            // edit-phone launch goes to code entry.
            isEmailLocked = false
            showPhoneOtpScreen()
        } else {
            // Show other screens based on extras
            if (intent.hasExtra("COURSE_WEB_URL")) {
                // Outside the forgot-mode cases, these navigation extras are kept for the
                // userState success handler, which reads them after login.
                courseWebUrl = intent.getStringExtra("COURSE_WEB_URL")
            }

            // IS_CART_READY is read as text, and the success handler opens order details only when
            // it equals "true".
            billingRedirect = intent.getStringExtra("IS_CART_READY")

            if (intent.hasExtra("GO_TO_TAB")) {
                goToTab = intent.getStringExtra("GO_TO_TAB")
            }

            if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
                bookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false)
            }

            // Handle phone authentication case
            if (loginParams.has("phoneOTPLoginUnverified")) {
                // getBoolean also accepts the strings "true" and "false" but throws on any other
                // value.
                isEmailLocked = loginParams.getBoolean("phoneOTPLoginUnverified")
            }

            // Once an email is on file and the email is locked or checkout is verified, the phone
            // row is prefilled from loginParams. For "+919812345678" the picker gets 91 and the
            // field "9812345678". For other numbers the dial code comes from AppUtils and the rest
            // is formatted, and a null dial code throws at the !!.
            if (isEmailFieldFilled && (isEmailLocked || isOtpVerified)) {
                val fromOTP = loginParams.optString("phone", "").toString()
                if (!fromOTP.isNullOrEmpty() && fromOTP.startsWith("+91")) {
                    binding.countryCodePicker.setCountryForPhoneCode(91)
                    val phone = fromOTP.replace("+91", "")
                    binding.phoneEditText.setText(phone)
                } else if (!fromOTP.isNullOrEmpty()) {
                    val countryCode = AppUtils.getCountryDialCode(this, fromOTP)
                    binding.countryCodePicker.setCountryForPhoneCode(countryCode!!.replace("+", "").toInt())
                    val phone = formatPhoneNumber(fromOTP)
                    binding.phoneEditText.setText(phone)
                }
            }

            // Check which view to show based on parameters
            val otpFlowPhone = phoneNumber
            // lastPhoneNumber chooses the code screen. "phone" shows code entry for loginParams'
            // phone, and getString throws if it is missing. "email" shows it for the stored email.
            // Otherwise, a phone from the login-OTP flow does the same.
            if (lastPhoneNumber != null && lastPhoneNumber == "phone") {
                binding.loginOptionsLayout.visibility = View.GONE
                binding.subtitleText.visibility = View.GONE
                binding.emailInputLayout.visibility = View.GONE
                binding.nameInputLayout.visibility = View.GONE
                binding.phoneInputLayout.visibility = View.GONE
                showOtpSent(loginParams.getString("phone").toString())
            } else if (lastPhoneNumber != null && lastPhoneNumber == "email") {
                binding.loginOptionsLayout.visibility = View.GONE
                binding.subtitleText.visibility = View.GONE
                binding.emailInputLayout.visibility = View.GONE
                binding.nameInputLayout.visibility = View.GONE
                binding.phoneInputLayout.visibility = View.GONE
                binding.otpView.setItemCount(otpLength)
                binding.otpView.setItemWidth(ToastUtils.dpToPx(55))
                binding.otpView.setItemSpacing(ToastUtils.dpToPx(12))
                startResendTimer()

                var email = loginParams.getString("email").toString()
                if (email.startsWith("${configInfo.getEmailPrefix()}-")) {
                    email = email.replace("${configInfo.getEmailPrefix()}-", "")
                }
                binding.titleText.text = formatEmailForDisplay(email)
                binding.otpView.visibility = View.VISIBLE
                binding.otpView.requestFocus()
                ToastUtils.showKeyboard(binding.otpView, this)
            } else if (otpFlowPhone != null) {
                binding.loginOptionsLayout.visibility = View.GONE
                binding.subtitleText.visibility = View.GONE
                binding.emailInputLayout.visibility = View.GONE
                binding.nameInputLayout.visibility = View.GONE
                binding.phoneInputLayout.visibility = View.GONE
                showOtpSent(otpFlowPhone)
            } else {
                // No code screen applies, so an entry form is chosen. A deep link gets the details
                // form, a password account gets email and password, an email verification gets the
                // verify-email form, and anything else gets phone entry.
                if (fromDeepLink) {
                    if (showNameField) {
                        binding.nameInputLayout.visibility = View.VISIBLE
                        if (!sessionToken.isNullOrEmpty()) {
                            binding.nameEditText.setText(sessionToken)
                        }
                    } else {
                        binding.nameInputLayout.visibility = View.GONE
                    }
                    if (!countryCode.isNullOrEmpty() && countryCode != "null") {
                        binding.emailEditText.setText(countryCode)
                    }
                    binding.loginOptionsLayout.visibility = View.GONE
                    binding.titleText.text = messageProvider.getLocalizedString(StringRes.enter_details, "enter_details")
                    binding.subtitleText.visibility = View.GONE
                    binding.emailInputLayout.visibility = View.VISIBLE
                    binding.phoneInputLayout.visibility = View.GONE
                    binding.loginOptionsLayout.visibility = View.GONE
                    binding.skipButton.visibility = View.GONE
                    binding.otpView.visibility = View.GONE
                    binding.otpView.visibility = View.GONE
                    binding.otpView.setItemCount(otpLength)
                    binding.otpView.setItemWidth(ToastUtils.dpToPx(55))
                    binding.otpView.setItemSpacing(ToastUtils.dpToPx(12))
                } else {
                    if (hasPassword) {
                        setupLoginViews()
                    } else if (isTermsAccepted) {
                        binding.nameInputLayout.visibility = View.GONE
                        binding.loginOptionsLayout.visibility = View.GONE
                        binding.titleText.text = messageProvider.getLocalizedString(StringRes.verify_email_label, "verify_email_label")
                        if (isForgotPassword) {
                            binding.subtitleText.text = messageProvider.getLocalizedString(StringRes.verify_email_remark_4_digit, "verify_email_remark")
                        } else {
                            binding.subtitleText.text = messageProvider.getLocalizedString(StringRes.verify_email_remark, "verify_email_remark")
                        }
                        binding.emailInputLayout.visibility = View.VISIBLE
                        binding.subtitleText.visibility = View.VISIBLE
                        binding.phoneInputLayout.visibility = View.GONE
                        binding.loginOptionsLayout.visibility = View.GONE
                        binding.otpView.visibility = View.GONE
                        binding.otpView.setItemCount(otpLength)
                        // The verify-email form uses narrower boxes (50 dp wide, 8 dp apart) than
                        // the 55 dp and 12 dp of the other code screens.
                        binding.otpView.setItemWidth(ToastUtils.dpToPx(50))
                        binding.otpView.setItemSpacing(ToastUtils.dpToPx(8))
                        binding.emailEditText.setHint(messageProvider.getLocalizedString(StringRes.enter_email_id, "enter_email_id"))
                        binding.emailEditText.setText(configInfo.getUserEmail())
                        // Skipping is offered only when config does not make email verification
                        // compulsory.
                        if (!configInfo.getBooleanValue("userEmailVerifyCompulsory")) {
                            binding.skipButton.visibility = View.VISIBLE
                        }
                    } else {
                        showPhoneEntry()
                    }
                }

                if (!fromDeepLink) {
                    if (configInfo.getStringValue("alternateLoginSupport")
                            .equals("true", ignoreCase = true)
                    ) {
                        // The hint is the email label, a slash and the configured alternate name,
                        // which tells the user that either value is accepted.
                        alternateLoginHint = messageProvider.getLocalizedString(
                            StringRes.email,
                            "email"
                        ) + "/" + configInfo.getStringValue("altLoginDispName")
                        binding.emailInputLayout.setHint(alternateLoginHint)
                    }

                    // Verification is mandatory here, so going back is blocked
                    if (!isFromCustomFields && (isAccountLocked || isTermsAccepted)) {
                        binding.backButton.setVisibility(View.INVISIBLE)
                        isBackPressed = true
                        // A non-compulsory email verification still lets back close the screen,
                        // although the back button stays hidden.
                        if (isTermsAccepted && !configInfo.getBooleanValue("userEmailVerifyCompulsory")) {
                            isBackPressed = false
                        }
                    }
                    if (isForgotPassword && (isAccountLocked || isTermsAccepted)) {
                        // In isForgotPassword mode the back button shows again. onBackPressed
                        // finishes in that mode before it reads isBackPressed, so back still
                        // closes the screen.
                        binding.backButton.setVisibility(View.VISIBLE)
                    }
                }
            }
        }
    }

    /**
     * Uses the phone passed in when it is not empty. Otherwise it uses the picker's "+code"
     * followed by the trimmed typed number.
     */
    private fun submitMobileNumber(optPhone: String?) {
        val phone = optPhone?.takeIf { it.isNotEmpty() }
            ?: run {
                val fullNumber = binding.countryCodePicker.selectedCountryCodeWithPlus.toString() +
                        binding.phoneInput.text.toString().trim()
                fullNumber
            }

        if (phone.isEmpty()) {
            ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.please_enter_your_mobile_number, "please_enter_your_mobile_number"))
            return
        }

        // Minimum length check to ensure valid phone number
        if (phone.length < 5) {
            // Example: "+1" with "23" gives "+123", which is four characters, so this toast shows
            // and nothing is sent.
            ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.please_enter_a_valid_mobile_number, "please_enter_a_valid_mobile_number"))
            return
        }

        // With an email already on file and a password login, the phone is stored. A +91 number
        // then gets a code by SMS, and any other number goes through submitSignup with the form's
        // email.
        if (isEmailFieldFilled && isPasswordLogin) {
            loginParams.put("phone", phone)

            if (phone.startsWith("+91")) {
                requestLogin(phone)
            } else {
                submitSignup("signup")
            }
        } else {
            // In every other case a code is sent to the phone. requestOtp ends in sendOtp.
            requestOtp(phone, isAccountLocked)
        }
    }

    /**
     * Login by phone code: the trimmed phone is sent with the tenant id and the typed code.
     */
    private fun requestTokenLogin(phone: String, otp: String) {
        val tenantId = "YOUR_TENANT_ID"
        getViewModel().dispatch(
            LoginEvent.TokenLogin(phone.trim(), tenantId, otp)
        )
    }

    /**
     * The values are passed to Registration in a different order: authParams first, then email,
     * password, phone and the params JSON.
     */
    private fun sendRegistration(
        email: String,
        phone: String,
        params: JSONObject,
        authParams: String,
        password: String
    ) {
        val event = LoginEvent.Registration(
            authParams,
            email,
            password,
            phone,
            params.toString()
        )

        getViewModel().dispatch(event)
    }


    /**
     * When called through verifyOtp, the parameter named registrationParams receives the step name
     * ("login" or "signup").
     */
    private fun sendVerifyRequest(phone: String, otp: String, registrationParams: String?) {
        val tenantId = "YOUR_TENANT_ID"
        getViewModel().dispatch(
            LoginEvent.VerifyRequest(phone.trim(), tenantId, otp, registrationParams)
        )
    }

    /**
     * The main submit handler. Its branches run in order, and each returns once it acts: phone
     * collection for an account that already has an email, the "phone" and "email" code checks
     * chosen by lastPhoneNumber, a token login, password login, the phone code flows, email
     * verification and finally the deep-link email code. If none applies, the tap does nothing.
     */
    private fun onSubmitClicked() {

        // isEmailOnly || hasPassword && isEmailLocked groups as isEmailOnly || (hasPassword &&
        // isEmailLocked). The code input must still be hidden, so this branch collects the phone
        // before any code has been sent.
        if (isEmailFieldFilled && (binding.otpInput.isGone && (isEmailOnly || hasPassword && isEmailLocked))) {
            val mobilephone = "${binding.countryCodePicker.selectedCountryCodeWithPlus}${binding.phoneInput.text}"

            // An account without a password sends an empty password value.
            if (!hasPassword) {
                loginParams.put("password", "")
            }

            if (mobilephone.length >= 5) {
                loginParams.put("phone", mobilephone)
            }

            if (mobilephone.isEmpty()) {
                ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.please_enter_your_mobile_number, "please_enter_your_mobile_number"))
                return
            }

            // A +91 number must have exactly ten local digits, so "+91" with "98765" is refused.
            if (mobilephone.startsWith("+91") && binding.phoneInput.text.toString().trim()
                    .length != 10
            ) {
                ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.please_enter_a_valid_mobile_number, "please_enter_a_valid_mobile_number"))
                return
            }

            if (mobilephone.length < 5) {
                ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.please_enter_a_valid_mobile_number, "please_enter_a_valid_mobile_number"))
                return
            }

            // Only a locked email or a password login goes on from here. Other cases stop without
            // a message, with the phone already stored.
            if (!isEmailLocked && !isPasswordLogin) {
                return
            }

            // The length checks above passed, so the phone key was stored and getString below
            // cannot miss it. Setting lastPhoneNumber to "phone" makes the next submit, once the
            // SMS code is in, take the phone code branch.
            if (binding.countryCodePicker.selectedCountryCodeWithPlus.toString().startsWith("+91")) {
                lastPhoneNumber = "phone"
                requestLogin(loginParams.getString("phone"))
            } else if (isPasswordLogin) {
                // Non-+91 numbers log in straight away: a password login sends loginParams merged
                // with the intent's values, and any other login sends Credentials with the org id.
                getViewModel().dispatch(
                    LoginEvent.Login(
                        IntentParamsBuilder.build(
                            loginParams,
                            intent
                        ).toString()
                    )
                )

            } else {
                getViewModel().dispatch(
                    LoginEvent.Credentials(
                        getAppSession().getOrgId(),
                        loginParams.toString()
                    )
                )

            }
            return
        }
        if (lastPhoneNumber == "phone") {
            // validateOtpInput("phone") needs a code of at least four characters and shows its own
            // toast when it refuses.
            if (!isValidIdentifier(lastPhoneNumber.toString())) return

            // An unlocked email, or a password login that checkout has not verified, logs in with
            // the code. Otherwise the code, plus the typed phone unless checkout verified it, goes
            // out as Credentials.
            if (!isEmailLocked || (isPasswordLogin && !isOtpVerified)) {
                loginParams.put("otp", binding.otpInput.text.toString())
                getViewModel().dispatch(
                    LoginEvent.Login(
                        IntentParamsBuilder.build(
                            loginParams,
                            intent
                        ).toString()
                    )
                )
            } else {
                if (!isOtpVerified) {
                    val mobilephone =
                        "${binding.countryCodePicker.selectedCountryCodeWithPlus}${binding.phoneInput.text.toString().trim()}"
                    if (mobilephone.length >= 5) {
                        loginParams.put("phone", mobilephone)
                    }
                }
                loginParams.put("otp", binding.otpInput.text.toString().trim())
                getViewModel().dispatch(
                    LoginEvent.Credentials(
                        getAppSession().getOrgId(),
                        loginParams.toString()
                    )
                )

            }
            return
        }
        if (lastPhoneNumber == "email") {

            // Email codes need at least five characters.
            if (!isValidIdentifier(lastPhoneNumber.toString())) return

            // A locked email outside password login and checkout sends the typed phone with
            // Credentials. Otherwise the stored email's code is checked, and "signedIn" is added
            // after a checkout verification.
            if (isEmailLocked && !isPasswordLogin && !isOtpVerified) {
                val mobilephone =
                    "${binding.countryCodePicker.selectedCountryCodeWithPlus}${binding.phoneInput.text.toString().trim()}"
                if (!isOtpVerified && mobilephone.length >= 5) {
                    loginParams.put("phone", mobilephone)
                }
                getViewModel().dispatch(
                    LoginEvent.Credentials(
                        getAppSession().getOrgId(),
                        loginParams.toString()
                    )
                )
            } else {
                // Strip the "<prefix>-" part from the stored email
                val mobilephone = "${getUserPrefs().getEmailPrefix()}-"
                var newStr =
                    loginParams.getString("email").replace(mobilephone, "", false)
                // The stripped email is written back, so loginParams keeps the value without the
                // prefix for later events.
                loginParams.put("email", newStr)
                if (isOtpVerified) {
                    getViewModel().dispatch(
                        LoginEvent.OtpVerify(
                            loginParams.getString("email"),
                            binding.otpInput.text.toString(),
                            loginParams.toString(),
                            "signedIn"
                        )
                    )
                } else {
                    getViewModel().dispatch(
                        LoginEvent.OtpVerify(
                            loginParams.getString("email"),
                            binding.otpInput.text.toString(),
                            loginParams.toString()
                        )
                    )
                }
            }
            return
        }
        // A phone from the login-OTP flow with an email on file: a token login happens only when
        // the code is visible and valid and no resend is pending. In every case the tap stops
        // here.
        if (isEmailFieldFilled && !phoneNumber.isNullOrEmpty()) {
            if (binding.otpInput.isVisible && (!otpPending && isValidIdentifier("phone"))) {
                requestTokenLogin(phoneNumber!!, binding.otpInput.text.toString())
            }
            return
        }

        // Password accounts use the email-and-password submit.
        if (hasPassword) {
            submitLogin()
            return
        }

        // Phone flows: a locked account, a phone-login launch, or a known phone.
        if (isAccountLocked || isLoginPhone || !phoneNumber.isNullOrEmpty()) {
            if (isLoading) {
                if (!validateEmailField()) return
                val phone = if (!phoneNumber.isNullOrEmpty()) phoneNumber!! else "${binding.countryCodePicker.selectedCountryCodeWithPlus}${binding.phoneInput.text}"
                sendEmailOtp(phone, binding.emailInput.text.toString().trim())
            } else if (otpPending || (!binding.otpInput.isVisible && phoneNumber.isNullOrEmpty())) {
                submitMobileNumber(phoneNumber)
                otpPending = false
            } else {
                // An empty code, or one shorter than four characters, is refused. For example,
                // "123" shows the invalid-code toast.
                if (binding.otpInput.text.toString().isEmpty()) {
                    ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.please_enter_otp, "please_enter_otp"))
                } else if (binding.otpInput.text.toString().length < 4) {
                    ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
                } else if (!isLoginPhone && phoneNumber.isNullOrEmpty()) {
                    if (isAccountLocked && !isEmailOnly && !isPasswordLogin) {

                        val mobilephone = "${binding.countryCodePicker.selectedCountryCodeWithPlus}${binding.phoneInput.text.toString().trim()}"

                        if (mobilephone.length >= 5) {
                            loginParams.put("phone", mobilephone)
                        }

                        loginParams.put(
                            "otp", binding.otpInput.text.toString().trim()
                        )
                        getViewModel().dispatch(
                            LoginEvent.Credentials(
                                getAppSession().getOrgId(),
                                loginParams.toString()
                            )
                        )
                    } else {
                        loginParams.put("otp", binding.otpInput.text.toString())
                        getViewModel().dispatch(
                            LoginEvent.Login(
                                IntentParamsBuilder.build(
                                    loginParams,
                                    intent
                                ).toString()
                            )
                        )
                        if (isAccountLocked) {
                            AnalyticsTracker.trackEvent(
                                AnalyticsTracker.AnalyticsProvider.otpLoginEvent()
                            )
                        }
                    }
                } else {
                    // A phone-login launch or a known phone logs in with phoneNumber (or else the
                    // picker number) and the typed code.
                    val phone = if (!phoneNumber.isNullOrEmpty()) phoneNumber!! else "${binding.countryCodePicker.selectedCountryCodeWithPlus}${binding.phoneInput.text}"
                    requestTokenLogin(phone, binding.otpInput.text.toString())
                }
            }
        } else if (isTermsAccepted) {
            // Email verification: a visible code must have exactly otpLength characters (4 in
            // isForgotPassword mode, otherwise 5) before OtpSubmit is sent. With no code view yet,
            // a valid email asks for a code.
            if (binding.otpInput.isVisible) {
                if (binding.otpInput.text?.length != otpLength) {
                    ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
                } else {
                    getViewModel().dispatch(LoginEvent.OtpSubmit(binding.otpInput.text.toString()))
                }
            } else {
                if (!validateEmailField()) return
                requestEmailVerification(binding.emailInput.text.toString().trim())
            }
        } else if (fromDeepLink) {
            // Deep-link email code: only exactly five characters are accepted. With no code view
            // yet, or with a resend pending, the sign-up or sign-in request goes out, chosen by
            // isFirstLaunch.
            if (!otpPending && binding.otpInput.isVisible) {
                if (binding.otpInput.text.toString().isEmpty()) {
                    ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.please_enter_otp, "please_enter_otp"))
                } else if (binding.otpInput.text.toString().length < 5) {
                    ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
                } else if (binding.otpInput.text?.length == 5) {
                    getViewModel().dispatch(
                        LoginEvent.OtpVerify(
                            binding.emailInput.text.toString(),
                            binding.otpInput.text.toString()
                        )
                    )
                } else {
                    ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
                }
            } else {
                if (isFirstLaunch) {
                    submitSignup2("signup")
                } else {
                    submitSignup2("signin")
                }
            }
        }
    }

    /**
     * A submit path with four checks in order. A deep-linked locked account first sends its phone,
     * then has its code checked as a login request, then has a five-character email code checked.
     * Failing those, a deep link asks for the email code, and any other launch checks the phone
     * code or checks the email and password.
     */
    private fun submitLegacy() {
        if (fromDeepLink) {
            if (binding.llPhoneNumber.visibility == View.VISIBLE) {
                if (isAccountLocked) {
                    phoneNumber =
                        binding.countryCodePicker.selectedCountryCodeWithPlus.plus(
                            binding.edtPhoneNumber.text
                        )
                    verifyPhone(phoneNumber ?: "")
                    return
                }
            }
        }


        if (fromDeepLink) {
            if (binding.otpView.visibility == View.VISIBLE) {
                if (isAccountLocked) {
                    // This returns even when the code is refused or isOtpError is off, so a locked
                    // deep-link code never reaches the checks below.
                    if (validateOtpInput("phone") && isOtpError) {
                        loginParams.put("phone", phoneNumber)
                        loginParams.put("otp", binding.otpView.text.toString())
                        // completeSignup is sent only when no custom-fields step follows, that is,
                        // when isOtpRequired is false.
                        if (!isOtpRequired()) loginParams.put("completeSignup", true)
                        viewModel.dispatch(LoginEvent.LoginRequestIntent(getAppLevel().getBaseUrl(), loginParams.toString()))

                    }
                    return
                }
            }
        }

        if (fromDeepLink) {
            if (!isOtpPending) {
                if (binding.otpView.visibility == View.VISIBLE) {
                    when {
                        binding.otpView.text.toString().isEmpty() -> {
                            ToastUtils.showToast(
                                getAppLevel().getLocalizedString(
                                    StringRes.please_enter_otp,
                                    "please_enter_otp"
                                )
                            )
                            return
                        }
                        binding.otpView.text.toString().length < 5 -> {
                            ToastUtils.showToast(
                                getAppLevel().getLocalizedString(
                                    StringRes.invalid_otp,
                                    "invalid_otp"
                                )
                            )
                            return
                        }
                        binding.otpView.text?.length == 5 -> {
                            viewModel.dispatch(
                                LoginEvent.OtpSubmit(
                                    binding.edtEmail.text.toString(),
                                    binding.otpView.text.toString()
                                )
                            )
                            return
                        }
                        else -> {
                            ToastUtils.showToast(
                                getAppLevel().getLocalizedString(
                                    StringRes.invalid_otp,
                                    "invalid_otp"
                                )
                            )
                            return
                        }
                    }
                }
            }
        }
        if (fromDeepLink) {
            submitCredentials(if (isFirstLaunch) "signup" else "signin")
        } else {
            if (binding.otpView.visibility == View.VISIBLE) {
                if (validateOtpInput("phone")) {
                    if (isOtpError) {
                        loginParams.put("phone", phoneNumber)
                        loginParams.put("otp", binding.otpView.text.toString())
                        // Here completeSignup also requires that the session's sign-up is not
                        // deferred.
                        if (!isOtpRequired() && !getUserSession().isSignupDeferred()) loginParams.put("completeSignup", true)
                        viewModel.dispatch(LoginEvent.LoginRequestIntent(getAppLevel().getBaseUrl(), loginParams.toString()))
                    } else verifyOtp(
                        phoneNumber
                            ?: "", binding.otpView.text.toString(), "login"
                    )
                }
            } else if (binding.edtEmail.visibility == View.VISIBLE) {
                var email = StringBuilder()
                // append changes the builder in place. The toString result is dropped, but the
                // builder itself is turned into text for the event, so the email sent is
                // "<emailPrefix>-<typed email>".
                email.append(getUserSession().getEmailPrefix()).append("-").append(binding.edtEmail.text).toString()
                if (email == null) email =
                    StringBuilder(loginParams.optString("email", ""))
                val password: String = binding.edtPassword.text.toString()
                viewModel.dispatch(LoginEvent.EmailCheck(email.toString(), password))
            }
        }
    }

    /**
     * Chooses by what is on screen: the custom-fields email step, the phone row (sign-up or
     * verification, both of which send a code), the code view, or else an email-and-password
     * check.
     */
    private fun actionSubmitV2() {
        // isAutoFillEnabled comes from SIGN_UP_FIELD_REQUIRED. The typed email with the session
        // prefix is saved as the user JSON and sign-up is marked as no longer pending. Then either
        // custom fields open or the login request completes sign-up.
        if (isAutoFillEnabled) {
            if (validateEmail()) {
                loginParams.put(
                    "email", StringBuilder().append(getUserSession().getEmailPrefix()).append("-")
                        .append(binding.edtEmail.text).toString()
                )
                getUserSession().setSignupPending(false)
                getUserSession().saveUserJson(loginParams.toString())
                if (isOtpRequired()) {
                    val intent = Intent(this, CustomFieldsActivity::class.java)
                    // SIGN_UP_FIELD_REQUIRED is always true here, because isOtpRequired passes
                    // only when isOtpEnabled is set.
                    startActivity(intent.putExtras(getIntent().extras ?: Bundle()).putExtras(getIntent())
                        .putExtra("USER_OBJ", loginParams.toString())
                        .putExtra("SIGN_UP_FIELD_REQUIRED", isOtpEnabled))
                } else {
                    loginParams.put("completeSignup", true)
                    viewModel.dispatch(
                        LoginEvent.LoginRequestIntent(
                            getAppLevel().getBaseUrl(),
                            loginParams.toString()
                        )
                    );
                }
            }
        } else if ((binding.llPhoneNumber.visibility == View.VISIBLE) && isPasswordLogin) {
            Log.d(this.TAG, "actionSubmitV2: coming in 1")
            // Both phone branches store "+<code><typed>" in phoneNumber, which code entry and the
            // result handlers read later, and then send a code to it.
            phoneNumber =
                binding.countryCodePicker.selectedCountryCodeWithPlus.plus(
                    binding.edtPhoneNumber.text
                )
            signupWithPhone(phoneNumber ?: "")
        } else if ((binding.llPhoneNumber.visibility == View.VISIBLE) && !isPasswordLogin) {
            phoneNumber =
                binding.countryCodePicker.selectedCountryCodeWithPlus.plus(binding.edtPhoneNumber.text)
            verifyPhone(phoneNumber ?: "", deviceId)
        } else {
            if (binding.otpView.visibility == View.VISIBLE) {
                Log.d(this.TAG, "actionSubmitV2: coming in 3")
                if (validateOtpInput("phone")) {
                    // After a code-error state (isOtpError) a checked code logs in directly.
                    // Otherwise it is verified as a "signup" step for a password login, or as a
                    // "login" step.
                    if (isOtpError) {
                        val logInBody = JSONObject()
                        logInBody.put("phone", phoneNumber)
                        logInBody.put("otp", binding.otpView.text.toString())
                        // In this mode, when the launch is not phone-editable, isOtpEnabled is
                        // forced on, which leaves isOtpRequired to depend on the login config
                        // alone.
                        if (!isPhoneEditable && isForgotPassword) isOtpEnabled = true
                        if (!isOtpRequired()) logInBody.put("completeSignup", true)
                        // A changed phone from edit profile is verified on the user (users/verify), not logged in with.
                        viewModel.dispatch(if (isEditPhone) LoginEvent.Credentials(getAppSession().getOrgId(), logInBody.toString())
                            else LoginEvent.LoginRequestIntent(getAppLevel().getBaseUrl(), logInBody.toString()))
                    } else verifyOtp(
                        phoneNumber
                            ?: "", binding.otpView.text.toString(), if (isPasswordLogin) "signup" else "login"
                    )
                }
            } else {
                var email = StringBuilder()
                // countryCode holds the EMAIL_ID extra, so this check sends "<emailPrefix>-<that
                // email>" with the typed password.
                email.append(getUserSession().getEmailPrefix()).append("-").append(countryCode).toString()
                if (email == null) {
                    email =
                        StringBuilder(loginParams.optString("email", ""))
                }
                val password: String = binding.edtPassword.text.toString()
                viewModel.dispatch(LoginEvent.EmailCheck(email.toString(), password))
            }
        }
    }

    /**
     * The 4 becomes the Email event's second value, the parameter that sendEmailVerification names
     * timeout.
     */
    private fun requestEmailOtp() {
        if (validateEmail()) {
            sendEmailOtp(
                binding.edtEmail.text.toString().trim(), 4
            )
        }
    }

    /**
     * Gives the localized "otp_sent_to" text with the formatted contact on a new line.
     * formatEmailForDisplay and formatTarget both end here.
     */
    private fun getOtpSentMessage(email: String?): String {
        return getAppLevel().getSpString(
            StringRes.otp_sent_to_checkoutv2, "otp_sent_to",
            "\n" + ContactFormatter.format(email).trim()
        )
    }

    private fun fillOtpFromText(data: String) {
        // (|^) can match an empty string, so the pattern finds the first run of four digits
        // anywhere. "Code 4821 for login" gives "4821", and "123456" gives "1234". If there is no
        // run of four digits, the input is left unchanged.
        val pattern = Pattern.compile("(|^)\\d{4}")
        val matcher = pattern.matcher(data)
        if (matcher.find()) {
            binding.otpView.setText(matcher.group(0))
        }
    }

    /**
     * The region is worked out from the number itself and then used to format that number.
     */
    private fun formatPhone(phoneNumber: String): String {
        return AppUtils.getFormattedPhoneNumber(
            phoneNumber, AppUtils.getPhoneRegion(
                this, phoneNumber
            )
        )
    }

    /**
     * Decides the next step after a phone or email verification response, using the login kind,
     * the numbers returned and the verified flag.
     */
    private fun handleVerifyResponse(verify: VerifyEmailPhone) {
        if (isPasswordLogin) {
            // Password login: a complete profile goes to the library. Otherwise the phone is added
            // to loginParams and custom fields open with every launch extra.
            if (AppUtils.isProfileComplete(this, getUserSession().getCustomFields())) {
                openHomeLibrary()
            } else {
                loginParams.put("phone", phoneNumber)
                val customFieldsIntent = Intent(
                    this, CustomFieldsActivity::class.java
                )
                startActivity(
                    customFieldsIntent.putExtras(intent.extras ?: Bundle())
                        .putExtras(intent)
                        .putExtra("USER_OBJ", loginParams.toString())
                )
            }
        } else {
            AnalyticsTracker.logEvent(
                AnalyticsTracker.AnalyticsProvider.getLoginEvent()
            )
            // A social login finishes with a login request that carries the phone.
            if (isEmailOnly) {
                loginParams.put("phone", phoneNumber)
                viewModel.dispatch(LoginEvent.LoginRequestIntent(getAppLevel().getBaseUrl(), loginParams.toString()))
            } else {
                val phoneNumbers = verify.phoneNumbers
                if (phoneNumbers != null) {
                    // When there are several numbers, the account picker is shown unless the phone
                    // is editable. A phone-editable launch goes on to the checks below.
                    if (phoneNumbers.size > 1) {
                        if (!isPhoneEditable) {
                            showAccountPicker(phoneNumbers)
                            return
                        }
                    }
                }
                // If verified is true, an unlocked email dispatches OtpRequest for phoneNumber or
                // the typed number, and a locked email syncs user data in the background and sends
                // NoOp. If verified is false, something happens only for a phone-editable launch
                // with an EMAIL_ID value, which becomes the third OtpRequest value. If it is null,
                // nothing happens.
                if (verify.verified?.let { it } == true) {
                    if (!isEmailLocked) {
                        viewModel.dispatch(
                            LoginEvent.OtpRequest(
                                "otp",
                                (phoneNumber
                                    ?: StringBuilder().append(binding.countryCodePicker.selectedCountryCodeWithPlus)
                                        .append(binding.edtPhoneNumber.text).toString()).trim()
                            )
                        )
                    } else {
                        // Runs in the background while the no-op event is dispatched
                        CoroutineScope(Dispatchers.IO).launch {
                            AppUtils.syncUserData(getUserSession().getUserId())
                        }
                        viewModel.dispatch(LoginEvent.NoOp)
                    }
                } else if (verify.verified?.let { it } != null && isPhoneEditable && !countryCode.isNullOrEmpty()) {
                    viewModel.dispatch(
                        LoginEvent.OtpRequest(
                            "otp",
                            (phoneNumber
                                ?: StringBuilder().append(binding.countryCodePicker.selectedCountryCodeWithPlus)
                                    .append(binding.edtPhoneNumber.text).toString()).trim(),
                            countryCode
                        )
                    )
                }
            }
        }
    }

    /**
     * Only the exact, case-sensitive session-expired text sends the user back to LoginActivity.
     * Any other message is shown to the user.
     */
    private fun handleError(message: String) {
        if (message.equals(
                "Session expired, please login again",
                false
            )
        ) returnToLogin(message) else ToastUtils.showMessage(this, message)
    }

    /**
     * Minimum lengths are 4 for "phone" and 5 for "email"; any other type is only checked for
     * being non-empty. For example, "1234" passes as a phone code but fails as an email code. Each
     * refusal shows its own toast.
     */
    private fun validateOtpInput(param: String): Boolean {
        when {
            binding.otpView.text.toString()
                .isEmpty() -> {
                ToastUtils.showToast(getAppLevel().getLocalizedString(StringRes.please_enter_otp, "please_enter_otp"))
                return false
            }
            param == "phone" -> {
                if (binding.otpView.text.toString().length < 4) {
                    ToastUtils.showToast(getAppLevel().getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
                    return false
                }
            }
            param == "email" -> {
                if (binding.otpView.text.toString().length < 5) {
                    ToastUtils.showToast(getAppLevel().getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
                    return false
                }
            }
        }
        return true
    }

    /**
     * Only the country picker is made unclickable; the submit button itself is not changed.
     */
    private fun disableSubmitButton() {
        binding.countryCodePicker.isClickable =
            false
    }

    /**
     * CLEAR_TASK with NEW_TASK empties the task, so back from home does not return here. finish()
     * only schedules the close, so startActivity still runs after it.
     */
    private fun openHomeLibrary() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("GO_TO_TAB", "LIBRARY")
        finish()
        startActivity(intent)
    }

    /**
     * finishAffinity closes this activity and the ones below it in the task with the same
     * affinity, so back from LoginActivity does not return to them.
     */
    private fun returnToLogin(message: String) {
        startActivity(Intent(this, LoginActivity::class.java).putExtra("message", message))
        finishAffinity()
    }

    /**
     * Handles each non-null sub-state of the view state in the order written. Every handler runs
     * inside let, which is inline, so a return in any branch leaves renderViewState at once and
     * the later sub-states are not handled for that view state.
     */
    override fun renderViewState(viewState: LoginState) {
        viewState.userState?.let { state ->
            when (state) {
                is UserResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val gson = Gson()
                    // If Gson gives a null UserModel, everything below is skipped: the progress
                    // bar stays hidden and the screen stays open.
                    val userModel = gson.fromJson(state.data, UserModel::class.java)
                    userModel?.let {
                        sessionUtility().setLoginToken(it.loginToken)
                        if (isForgotPassword) {
                            sessionUtility().setEmail(it.email)
                        }
                        sessionUtility().setUserJson(state.data)
                        if (isLoginEmail) {
                            AnalyticsTracker.trackLoginMethod("email")
                        }
                        if (isLoginPhone) {
                            AnalyticsTracker.trackLoginMethod("phone_num")
                        }
                        // finish() only marks the activity to close. The analytics, the download
                        // checks and the navigation below still run.
                        this.finish()

                        // The Segment identify call and the user_sign_in event carry the current
                        // time formatted as dd/MM/yyyy hh:mm aaa, a 12-hour clock with am/pm.
                        if (appLevel().isSegmentEnabled()) {
                            Analytics.with(this).identify(
                                appLevel().getUserId_2(),
                                Traits().putEmail(sessionUtility().getEmail())
                                    .putName(sessionUtility().getUserValue("fname"))
                                    .putPhone(sessionUtility().getUserValue("phone"))
                                    .putCreatedAt(
                                        AppUtils.formatDate(
                                            System.currentTimeMillis(),
                                            "dd/MM/yyyy hh:mm aaa"
                                        )
                                    ), null
                            )

                            Analytics.with(this).track(
                                "user_sign_in",
                                Properties().putValue("userId", appLevel().getUserId_2())
                                    .putValue(
                                        "createdAt",
                                        AppUtils.formatDate(
                                            System.currentTimeMillis(),
                                            "dd/MM/yyyy hh:mm aaa"
                                        )
                                    )
                                    .putValue(
                                        "deviceCategory",
                                        sessionUtility().getDeviceValue("device_category")
                                    )
                                    .putValue("deviceType", "Android")
                            )
                        }

                        // When no download base path is stored, "Download" in the default root is
                        // renamed to ".Download" if needed (for example "/x/Download" becomes
                        // "/x/.Download"). An existing folder for this user is then deleted before
                        // the session moves and clears its downloads.
                        if (sessionUtility().getDownloadedBooksBasePath("").isEmpty()) {
                            var downloadPath: String =
                                ZipExtractor.getDownloadRoot(this@EmailPhoneLoginActivity)
                            if (!downloadPath.contains(".Download")) {
                                downloadPath = downloadPath.replace("Download", ".Download")
                            }
                            val path = "$downloadPath/${appLevel().getUserId_2()}"
                            val oldFile = File(path)
                            if (oldFile.exists()) {
                                if (AppUtils.deleteFile(oldFile)) {
                                    sessionUtility().moveDownloads(downloadPath, "")
                                    sessionUtility().clearDownloadCache()
                                }
                            }
                        } else {
                            // When a base path is stored, the per-user folder (with the user id
                            // appended if the path lacks it) is deleted only when it is larger
                            // than the free space.
                            val freeSpace = ZipExtractor.freeSpaceOf(sessionUtility())
                            val defaultPath = sessionUtility().getDownloadedBooksBasePath("")
                            val userId = appLevel().getUserId_2()

                            val downloadPath =
                                if (!defaultPath.contains(userId)) {
                                    "${sessionUtility().getDownloadedBooksBasePath("")}/${appLevel().getUserId_2()}"
                                } else {
                                    defaultPath
                                }

                            val oldFile =
                                File(downloadPath)
                            if (oldFile.exists()) {
                                if (AppUtils.folderSize(oldFile) > freeSpace) {
                                    AppUtils.deleteFile(oldFile)
                                }
                            }
                        }
                        // Navigation, where the first match wins: a phone-editable login-page
                        // launch goes home, a login-page launch opens live sessions, then come a
                        // course URL (the intent from AppUtils.buildWebIntent), a billing
                        // redirect, a book entity (which only finishes), and otherwise home.
                        if (isFromLoginPage && !isFromCustomFields && isPhoneEditable) {
                            val intent = Intent(this@EmailPhoneLoginActivity, HomeActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            intent.putExtra("IS_FROM_LOGIN_REGISTER", true)
                            // Tab choice: an explicit GO_TO_TAB, else the home tab when the
                            // library should open, else "STORE" in the store flow, else the
                            // default tab.
                            if (!goToTab.isNullOrEmpty()) {
                                intent.putExtra("GO_TO_TAB", goToTab)
                            } else if (sessionUtility().shouldOpenLibrary()) {
                                intent.putExtra("GO_TO_TAB", AppUtils.getHomeTab(this))
                            } else if (sessionUtility().isStoreFlow()) {
                                intent.putExtra("GO_TO_TAB", "STORE")
                            } else {
                                intent.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this))
                            }
                            sessionUtility().setPendingOrder(null)
                            sessionUtility().setPendingCourse(null)
                            startActivity(intent)
                            finish()
                        } else if (isFromLoginPage && !isFromCustomFields) {
                            // Read from the activity's intent before the local intent below takes
                            // over that name.
                            val isFromLoginFlow = intent.hasExtra("ORDER_ID")
                            val intent = Intent(this@EmailPhoneLoginActivity, LiveSessionsLandingPageActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.putExtra("ITEM_ID", getIntent().getStringExtra("sourceId"))
                            intent.putExtra("GO_TO_TAB", goToTab)
                            // An ORDER_ID launch asks live sessions to show the bottom sheet for
                            // that order; otherwise live sessions is told to start registration.
                            if (isFromLoginFlow) {
                                intent.putExtra("show_bottom_sheet", true)
                                intent.putExtra("ORDER_ID", getIntent().getStringExtra("ORDER_ID"))
                            } else {
                                intent.putExtra("trigger_registration", true)
                            }
                            startActivity(intent)
                            finish()
                        } else if (courseWebUrl != null) {
                            val intent2 = AppUtils.buildWebIntent(this)
                            intent2.putExtra("COURSE_WEB_URL", courseWebUrl)
                            startActivity(intent2)
                        } else if (billingRedirect == "true") {
                            val intent = Intent(this@EmailPhoneLoginActivity, OrderDetailsActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else if (bookEntityFlag) {
                            finish()
                        } else {
                            val intent = Intent(this@EmailPhoneLoginActivity, HomeActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            intent.putExtra("IS_FROM_LOGIN_REGISTER", true)
                            // ORDER_DETAILS copies every launch extra onto the home intent, and
                            // extras!! throws when the launch had none.
                            if (goToTab.equals("ORDER_DETAILS")) {
                                val extras = getIntent().extras
                                intent.putExtras(extras!!)
                            }
                            if (!goToTab.isNullOrEmpty()) {
                                intent.putExtra("GO_TO_TAB", goToTab)
                            } else if (sessionUtility().shouldOpenLibrary()) {
                                intent.putExtra("GO_TO_TAB", AppUtils.getHomeTab(this))
                            } else if (sessionUtility().isStoreFlow()) {
                                intent.putExtra("GO_TO_TAB", "STORE")
                            } else {
                                intent.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this))
                            }
                            sessionUtility().setProfileComplete(true)
                            startActivity(intent)
                            finish()
                        }
                    }
                }

                is UserResult.Empty -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                }

                is UserResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }
            }
        }

        viewState.otpLoginState?.let { state ->
            when (state) {
                is LoginResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val gson = Gson()
                    val loginModel = gson.fromJson(state.data, LoginModel::class.java)
                    // Stores the user at app level, then records how the session was made. A
                    // social login is saved as "google" with its downloaded courses. A
                    // non-password email login that already has a phone is saved with the typed
                    // password, and phoneNumber takes the returned phone. Every other login is
                    // saved as "otp".
                    loginModel?.let {
                        appLevel().setUserId(it.userId)
                        appLevel().setUserName(it.userName)
                        appLevel().setUserPhone(it.userPhone)
                        appLevel().setUserEmail(it.userEmail)
                        appLevel().setUserToken(it.userToken)

                        AnalyticsTracker.onUserLoggedIn()
                        if (isEmailOnly) {
                            sessionUtility().setLoginSource("google")
                            sessionUtility().saveUserSession(it.email, "google", it.phone, "", it.userName, it.userPhone)
                            sessionUtility().setEmail(it.email)
                            val json = JSONObject(state.data)
                            if (json.has("downloadedCourses")) {
                                sessionUtility().setDownloadedCourses(json.getJSONArray("downloadedCourses").toString())
                            }
                        } else {
                            if (!isPasswordLogin && !phoneNumber.isNullOrEmpty() && isLoginEmail) {
                                sessionUtility().setEmail(it.email)
                                phoneNumber = it.phone
                                sessionUtility().saveLogin(it.email, binding.edtPassword.text.toString(), it.phone, "", it.userName, it.userPhone)
                            } else {
                                sessionUtility().saveUserSession(it.email, "otp", it.phone, "", it.userName, it.userPhone)
                            }
                        }

                        // Clearing user data runs on the IO dispatcher without waiting, and
                        // Continue is dispatched straight away.
                        CoroutineScope(Dispatchers.IO).launch { AppUtils.clearUserData(sessionUtility().getUserToken()) }
                        getViewModel().dispatch(LoginEvent.Continue)
                    }
                }

                LoginResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is LoginResult.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // A 403 whose body code is 100 and whose type is emailOtp or google starts
                    // LoginActivity with that type suggested and closes this screen. Every other
                    // error goes to handleError.
                    if (state.error.code == 403 && state.error.errorBody?.code != null && state.error.errorBody?.code == 100) {
                        if (state.error.errorBody?.type.equals("emailOtp") || state.error.errorBody?.type.equals("google")) {
                            val intent = Intent(this, LoginActivity::class.java).apply {
                                putExtras(getIntent().extras ?: Bundle())
                                putExtra("is_suggest_login", true)
                                putExtra("suggest_type", state.error.errorBody?.type)
                            }
                            startActivity(intent)
                            ToastUtils.showLongToast(state.error.errorBody?.message)
                            finish()
                        } else {
                            showError(state.error?.message.toString())
                        }
                    } else {
                        showError(state.error?.message.toString())
                    }
                }
            }
        }

        viewState.signUpUserState?.let { state ->
            when (state) {
                is UserResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val gson = Gson()
                    val userModel = gson.fromJson(state.data, UserModel::class.java)
                    userModel?.let {
                        sessionUtility().setLoginToken(it.loginToken)
                        sessionUtility().setUserJson(state.data)
                        AnalyticsTracker.onUserLoggedIn()
                        sessionUtility().setEmail(it.email)
                        // A dummy email marks the profile incomplete and sets isEmailFieldFilled,
                        // which opens the phone-collection branches of onSubmitClicked. For "IN"
                        // users the account screen opens. The return leaves renderViewState, so
                        // outside "IN" the screen simply stays.
                        if (it.dummyEmail == true) {
                            sessionUtility().setProfileComplete(false)
                            sessionUtility().setDummyEmail(true)
                            isEmailFieldFilled = true
                            if (it.signUp == false) {
                                isSignUpPending = true
                                sessionUtility().setSignUpPending(true)
                            }
                            if (loginParams == null) {
                                loginParams = JSONObject()
                            }
                            loginParams!!.put("fname", it.fname)
                            if (sessionUtility().getCountryCode() == "IN") {
                                val intent = Intent(this, CreateNewAccountActivity::class.java).apply {
                                    putExtras(getIntent().extras ?: Bundle())
                                    putExtra("PHONE_NUMBER", phoneNumber)
                                    putExtra("UPDATE_PROFILE", true)
                                    putExtra("USER_OBJ", loginParams.toString())
                                }
                                startActivity(intent)
                            }
                            return
                        } else if (it.signUp == false && !AppUtils.isCheckoutRestricted(this, sessionUtility().getCountryCode())) {
                            isSignUpPending = true
                            sessionUtility().setSignUpPending(true)
                            sessionUtility().setProfileComplete(false)
                            if (loginParams == null) {
                                loginParams = JSONObject()
                            }
                            loginParams!!.put("fname", it.fname)
                            if (sessionUtility().getCountryCode() == "IN") {
                                val intent = Intent(this, CreateNewAccountActivity::class.java).apply {
                                    putExtras(getIntent().extras ?: Bundle())
                                    putExtra("PHONE_NUMBER", phoneNumber)
                                    putExtra("UPDATE_PROFILE", true)
                                    putExtra("USER_OBJ", loginParams.toString())
                                }
                                startActivity(intent)
                            } else {
                                val intent = Intent(this, CreateNewAccountActivity::class.java).apply {
                                    putExtras(getIntent().extras ?: Bundle())
                                    putExtra("UPDATE_PROFILE", true)
                                    putExtra("USER_OBJ", loginParams.toString())
                                }
                                startActivity(intent)
                            }
                            return
                        } else {
                            // Finished accounts: in isForgotPassword mode with isOtpEnabled set,
                            // live sessions open; otherwise home opens with the tab chosen as in
                            // the userState handler.
                            if (isForgotPassword && isOtpEnabled) {
                                sessionUtility().setProfileComplete(true)
                                // Read before the local intent below takes over the activity's
                                // intent name.
                                val isFromLoginFlow = intent.hasExtra("ORDER_ID")
                                val intent = Intent(this@EmailPhoneLoginActivity, LiveSessionsLandingPageActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.putExtra("ITEM_ID", getIntent().getStringExtra("sourceId"))
                                if (isFromLoginFlow) {
                                    intent.putExtra("show_bottom_sheet", true)
                                    intent.putExtra("ORDER_ID", getIntent().getStringExtra("ORDER_ID"))
                                } else {
                                    intent.putExtra("trigger_registration", true)
                                }
                                startActivity(intent)
                                finish()
                            } else {
                                val intent = Intent(this, HomeActivity::class.java).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    putExtra("IS_FROM_LOGIN_REGISTER", true)
                                }
                                sessionUtility().setProfileComplete(true)
                                if (!goToTab.isNullOrEmpty()) {
                                    intent.putExtra("GO_TO_TAB", goToTab)
                                } else if (sessionUtility().shouldOpenLibrary()) {
                                    intent.putExtra("GO_TO_TAB", AppUtils.getHomeTab(this))
                                } else if (sessionUtility().isStoreFlow()) {
                                    intent.putExtra("GO_TO_TAB", "STORE")
                                } else {
                                    intent.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this))
                                }
                                sessionUtility().setPendingOrder(null)
                                sessionUtility().setPendingCourse(null)
                                startActivity(intent)
                                finish()
                            }
                        }
                    }
                }

                is UserResult.Empty -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                }

                UserResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }
            }
        }

        viewState.passwordLoginState?.let { state ->
            when (state) {
                is LoginResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val loginModel = Gson().fromJson(state.data, LoginModel::class.java)
                    loginModel?.let {
                        appLevel().setUserId(it.userId)
                        appLevel().setUserName(it.userName)
                        appLevel().setUserPhone(it.userPhone)
                        appLevel().setUserEmail(it.userEmail)
                        appLevel().setUserToken(it.userToken)

                        AnalyticsTracker.onUserLoggedIn()
                        sessionUtility().setEmail(it.email)
                        // The typed password is saved with the login, so the password field must
                        // still hold it when this result arrives.
                        sessionUtility().saveLogin(it.email, binding.edtPassword.text.toString(), it.phone, "", it.userName, it.userPhone)

                        // For "IN" users whose phone still needs checking, the code flow starts
                        // for the returned phone. isOtpError, set before startOtpFlow, makes
                        // actionSubmitV2 send the code that follows as a login request.
                        if (it.phoneVerificationRequired == true && sessionUtility().getCountryCode() == "IN") {
                            isOtpError = true
                            phoneNumber = it.phone
                            startOtpFlow()
                            isLoginEmail = true
                            isEmailLocked = true
                            sessionUtility().setProfileComplete(false)
                        } else {
                            CoroutineScope(Dispatchers.IO).launch { AppUtils.clearUserData(sessionUtility().getUserToken()) }
                            getViewModel().dispatch(LoginEvent.Continue)
                        }
                    }
                }

                is LoginResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is LoginResult.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // The same 403 test as the OTP login, but here the suggestion is only shown as
                    // a toast and the screen stays open.
                    if (state.error.code == 403 && state.error.errorBody?.code != null && state.error.errorBody?.code == 100) {
                        if (state.error.errorBody?.type.equals("emailOtp") || state.error.errorBody?.type.equals("google")) {
                            ToastUtils.showLongToast(state.error.errorBody?.message)
                        } else {
                            showError(state.error?.message.toString())
                        }
                    } else {
                        showError(state.error?.message.toString())
                    }
                }
            }
        }

        viewState.loginState?.let { state ->
            when (state) {
                is LoginResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val gson = Gson()
                    val loginModel = gson.fromJson(state.data, LoginModel::class.java)
                    loginModel?.let {
                        appLevel().setUserId(it.userId)
                        appLevel().setUserName(it.userName)
                        appLevel().setUserPhone(it.userPhone)
                        appLevel().setUserEmail(it.userEmail)
                        appLevel().setUserToken(it.userToken)
                        AnalyticsTracker.onUserLoggedIn()
                        // Only when the primary field is the phone and the login is social is the
                        // session stored as "google". Otherwise email logins with no phone number
                        // are saved with the typed password, and all others as "otp".
                        if (isPrimaryFieldPhone && isEmailOnly) {
                            sessionUtility().setLoginSource("google")
                            sessionUtility().saveUserSession(it.email, "google", it.phone, "", it.userName, it.userPhone)
                            sessionUtility().setEmail(it.email)
                            val json = JSONObject(state.data)
                            if (json.has("downloadedCourses")) {
                                sessionUtility().setDownloadedCourses(json.getJSONArray("downloadedCourses").toString())
                            }
                        } else {
                            sessionUtility().setEmail(it.email)
                            if (!isAccountLocked && !isLoginPhone) {
                                if (phoneNumber.isNullOrEmpty()) {
                                    sessionUtility().saveLogin(it.email, binding.edtPassword.text.toString(), it.phone, "", it.userName, it.userPhone)
                                } else {
                                    sessionUtility().saveUserSession(it.email, "otp", it.phone, "", it.userName, it.userPhone)
                                }
                            } else {
                                sessionUtility().saveUserSession(it.email, "otp", it.phone, "", it.userName, it.userPhone)
                            }
                        }
                        // Unlike the password-login handler, this starts phone checking whatever
                        // the country code, and on success it dispatches Verify rather than
                        // Continue.
                        if (it.phoneVerificationRequired == true) {
                            startOtpFlow()
                            isLoginEmail = true
                            isEmailLocked = true
                            sessionUtility().setProfileComplete(false)
                        } else {
                            CoroutineScope(Dispatchers.IO).launch { AppUtils.clearUserData(sessionUtility().getUserToken()) }
                            getViewModel().dispatch(LoginEvent.Verify)
                        }
                    }
                }

                is LoginResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is LoginResult.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (state.error.code == 403 && state.error.errorBody?.code != null && state.error.errorBody?.code == 100) {
                        if (state.error.errorBody?.type.equals("emailOtp") || state.error.errorBody?.type.equals("google")) {
                            val intent = Intent(this, LoginActivity::class.java).apply {
                                putExtras(getIntent().extras ?: Bundle())
                                putExtra("is_suggest_login", true)
                                putExtra("suggest_type", state.error.errorBody?.type)
                            }
                            startActivity(intent)
                            ToastUtils.showLongToast(state.error.errorBody?.message)
                            finish()
                        } else {
                            showError(state.error?.message.toString())
                        }
                    } else {
                        showError(state.error?.message.toString())
                    }
                }
            }
        }

        viewState.resetPasswordState?.let { state ->
            when (state) {
                is ResetPasswordResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    Log.d(TAG, "renderViewState: ${state.data}")
                    // An empty server message is replaced by the localized success text with the
                    // typed email. If data is null, the ?. skips the assignment and the alert
                    // shows no message.
                    if (state.data?.message.isNullOrEmpty()) {
                        state.data?.message =
                            appLevel().getFormattedString(
                                StringRes.reset_password_success_msg,
                                "reset_password_success_msg",
                                binding.edtEmail.text.toString().trim()
                            )
                    }

                    // While the activity is finishing, a toast is used instead of the alert.
                    if (!this@EmailPhoneLoginActivity.isFinishing) {
                        ToastUtils.showAlert(
                            this,
                            appLevel().getLocalizedString(StringRes.reset_password, "reset_password"),
                            state.data?.message
                        )
                    } else {
                        ToastUtils.showToast(state.data?.message)
                    }
                }

                is ResetPasswordResult.Error -> {
                    Log.d(TAG, "renderViewState: ${state.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showError(state.error?.message.toString())
                }

                is ResetPasswordResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }
            }
        }

        viewState.verifyPhoneState?.let { state ->
            when (state) {
                is VerifyPhoneResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // optString leaves an empty email when loginParams has none.
                    sessionUtility().setEmail(loginParams!!.optString("email"))
                    // Phone-editable forgot mode with a custom-fields step: "IN" users go to the
                    // account screen with the phone, and others go to custom fields with the phone
                    // in USER_OBJ. Both return before the navigation below.
                    if (isForgotPassword && isPhoneEditable && isOtpRequired() && sessionUtility().getCountryCode() == "IN") {
                        val intent = Intent(this, CreateNewAccountActivity::class.java).apply {
                            putExtras(getIntent().extras ?: Bundle())
                            putExtra("PHONE_NUMBER", phoneNumber)
                        }
                        startActivity(intent)
                        return
                    } else if (isOtpRequired() && isForgotPassword && isPhoneEditable) {
                        loginParams!!.put("phone", phoneNumber)
                        val intent = Intent(this, CustomFieldsActivity::class.java).apply {
                            putExtras(getIntent().extras ?: Bundle())
                            putExtras(getIntent())
                            putExtra("USER_OBJ", loginParams.toString())
                            putExtra("SIGN_UP_FIELD_REQUIRED", isSignUpPending)
                        }
                        startActivity(intent)
                        return
                    }
                    // A pending sign-up is cleared when checkout is restricted for the country.
                    if (isSignUpPending && AppUtils.isCheckoutRestricted(this, sessionUtility().getCountryCode())) {
                        sessionUtility().setSignUpPending(false)
                    }
                    // The first matching case continues the login with Continue or Verify, most of
                    // them after starting background data clearing. If none match, the session
                    // records the phone as verified (picker code plus typed number) and the screen
                    // closes.
                    if (isEmailFieldFilled || (isSignUpPending && isEmailOnly)) {
                        getViewModel().dispatch(LoginEvent.Continue)
                        ToastUtils.hideKeyboard(this)
                        return
                    } else if (isForgotPassword && isEmailOnly) {
                        CoroutineScope(Dispatchers.IO).launch { AppUtils.clearUserData(sessionUtility().getUserToken()) }
                        getViewModel().dispatch(LoginEvent.Continue)
                        ToastUtils.hideKeyboard(this)
                        return
                    } else if (isForgotPassword && (isAccountLocked || isTermsAccepted) && !isPhoneEditable) {
                        sessionUtility().setProfileComplete(true)
                        CoroutineScope(Dispatchers.IO).launch { AppUtils.clearUserData(sessionUtility().getUserToken()) }
                        getViewModel().dispatch(LoginEvent.Verify)
                        ToastUtils.hideKeyboard(this)
                        return
                    } else if ((isPrimaryFieldPhone && isEmailLocked && (!isPasswordLogin || isOtpVerified || isEmailOnly)) || (isForgotPassword && isPhoneEditable && isOtpError)) {
                        sessionUtility().setProfileComplete(true)
                        CoroutineScope(Dispatchers.IO).launch { AppUtils.clearUserData(sessionUtility().getUserToken()) }
                        getViewModel().dispatch(LoginEvent.Continue)
                        ToastUtils.hideKeyboard(this)
                    } else {
                        sessionUtility().setUserFlag("phoneVerified", true)
                        sessionUtility().setUserValue("phone", binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text.toString().trim())
                        ToastUtils.showToast(appLevel().getLocalizedString(StringRes.phone_verified_successfully, "phone_verified_successfully"))
                        ToastUtils.hideKeyboard(this)
                        finish()
                    }
                }

                is VerifyPhoneResult.Error -> {
                    Log.d(TAG, "renderViewState: ${state.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showError(state.error?.message.toString())
                }
            }
        }

        viewState.sendOtpState?.let { state ->
            when (state) {
                is OtpSendResult.Success -> {
                    val phone = phoneNumber ?: (binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text)
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // When success is true the screen moves to code entry. In forgot mode this
                    // goes through showPhoneOtpScreen. Otherwise the phone shown is pendingPhone,
                    // then phoneNumber or the picker number, then loginParams' phone.
                    if (state.data.success == true) {
                        if (isForgotPassword) {
                            showPhoneOtpScreen()
                        } else {
                            binding.progressLayout.progressBar.visibility = View.GONE
                            binding.phoneLayout.visibility = View.GONE
                            binding.actionLayout.visibility = View.GONE
                            binding.emailLayout.visibility = View.GONE
                            binding.passwordLayout.visibility = View.GONE
                            binding.loginOptionsLayout.visibility = View.GONE
                            if (!pendingPhone.isNullOrEmpty()) {
                                showOtpSent(pendingPhone!!)
                            } else if (!phone.isNullOrEmpty()) {
                                showOtpSent(phone)
                            } else {
                                showOtpSent(loginParams!!.getString("phone").toString())
                            }
                            // The response's otp value is put into loginParams. If that value is
                            // null, org.json removes the key instead.
                            loginParams!!.put("otp", state.data.otp)
                        }
                    } else {
                        ToastUtils.showToast(state.data.message)
                    }
                }

                is OtpSendResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is OtpSendResult.Error -> {
                    Log.d(TAG, "renderViewState: ${state.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // A 408 is treated as a timeout: it is logged and shown as a toast, and the
                    // return ends renderViewState for this view state.
                    if (state.error.code == 408) {
                        AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.requestTimeout())
                        ToastUtils.showToast(state.error?.message)
                        return
                    } else {
                        showError(state.error?.message.toString())
                    }
                }
            }
        }

        viewState.otpSentState?.let { state ->
            when (state) {
                is OtpSentResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    var phone: String =
                        phoneNumber ?: (binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text)
                    if (!phoneNumber.isNullOrEmpty()) {
                        phone = phoneNumber!!
                    }
                    if (isOtpSentNotify && state.data.success == true) {
                        ToastUtils.showToast(appLevel().getLocalizedString(StringRes.otp_sent_successfully_to, "otp_sent_successfully_to") + " " + phone)
                    }
                    // A refused send shows its message, if there is one, and returns, so no later
                    // sub-state of this view state is handled.
                    if (state.data.success == false) {
                        if (!state.data.message.isNullOrEmpty()) {
                            ToastUtils.showToast(state.data.message)
                        }
                        return
                    } else {
                        AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.otpSent())
                        startResendTimer()
                        binding.tvDescription.setText(appLevel().getFormattedString(StringRes.otp_sent_to, "otp_sent_to", "\n" + phone.trim()))
                        binding.phoneLayout.visibility = View.GONE
                        // Phone-editable launches from the login page clear and resize the code
                        // view and set isOtpError, so actionSubmitV2 sends the next code as a
                        // login request.
                        if (isPhoneEditable && isFromLoginPage) {
                            binding.otpView.setText("")
                            binding.otpView.setItemCount(otpLength)
                            isOtpError = true
                        }
                        binding.otpView.visibility = View.VISIBLE
                        ToastUtils.hideKeyboardFrom(this, binding.edtPhoneNumber)
                    }
                }

                is OtpSentResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is OtpSentResult.Error -> {
                    Log.d(TAG, "renderViewState: ${state.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (state.error.code == 408) {
                        AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.requestTimeout())
                        ToastUtils.showToast(state.error?.message)
                        return
                    } else {
                        showError(state.error?.message.toString())
                    }
                }
            }
        }

        viewState.verifyOtpState?.let { state ->
            when (state) {
                is OtpIntent.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // A checked phone code, by case: phone-editable forgot mode passes the data to
                    // handleVerifyResponse; a password sign-up by phone opens the account screen;
                    // other password logins sync or open custom fields; everyone else continues
                    // according to the account state.
                    if (isForgotPassword && isPhoneEditable) {
                        onPhoneVerified(state.data)
                    } else if (isPasswordLogin && !isEmailOnly && loginMethod == "phone") {
                        val intent = Intent(this, CreateNewAccountActivity::class.java).apply {
                            putExtras(getIntent().extras ?: Bundle())
                            putExtra("PHONE_NUMBER", phoneNumber)
                        }
                        startActivity(intent)
                    } else if (isPasswordLogin) {
                        // When checkout is restricted, sign-up is synced directly with the phone
                        // and the intent's values instead of opening custom fields.
                        if (AppUtils.isCheckoutRestricted(this, sessionUtility().getCountryCode())) {
                            loginParams!!.put("phone", phoneNumber)
                            val finalProductJson = IntentParamsBuilder.build(loginParams!!, intent)
                            getViewModel().dispatch(LoginEvent.Sync(finalProductJson.toString()))
                        } else {
                            loginParams!!.put("phone", phoneNumber)
                            val intent = Intent(this, CustomFieldsActivity::class.java).apply {
                                putExtras(getIntent().extras ?: Bundle())
                                putExtras(getIntent())
                                putExtra("USER_OBJ", loginParams.toString())
                            }
                            startActivity(intent)
                        }
                    } else {
                        AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.otpVerified())
                        // Social logins and code-error states attach the phone to the account.
                        // More than one account, for an unlocked account, shows the picker. An
                        // existing account then sends OtpSubmit, attaches the phone or verifies,
                        // depending on which locks are set. If accountExists is false or null,
                        // nothing more happens here.
                        if (isEmailOnly || isOtpError) {
                            loginParams!!.put("phone", phoneNumber)
                            getViewModel().dispatch(LoginEvent.Account(appLevel().getUserId_2(), loginParams.toString()))
                            return
                        } else if (state.data.accounts != null && state.data.accounts!!.size > 1 && !isAccountLocked) {
                            showComposeScreen(state.data.accounts!!)
                            return
                        } else if (state.data.accountExists == true) {
                            if (!isEmailLocked && !isAccountLocked) {
                                val phone = phoneNumber ?: (binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text)
                                getViewModel().dispatch(LoginEvent.OtpSubmit("otp", phone.trim(), null))
                            } else if (!isEmailLocked && isAccountLocked) {
                                loginParams!!.put("phone", phoneNumber)
                                getViewModel().dispatch(LoginEvent.Account(appLevel().getUserId_2(), loginParams.toString()))
                                return
                            } else {
                                CoroutineScope(Dispatchers.IO).launch { AppUtils.clearUserData(sessionUtility().getUserToken()) }
                                getViewModel().dispatch(LoginEvent.Verify)
                            }
                            return
                        }
                    }
                }

                is OtpIntent.Error -> {
                    Log.d(TAG, "renderViewState: ${state.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (state.error.code == 408) {
                        AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.requestTimeout())
                        ToastUtils.showToast(state.error?.message)
                        return
                    } else {
                        showError(state.error?.message.toString())
                    }
                }

                OtpIntent.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }
            }
        }

        viewState.verifyLoginOtpState?.let { state ->
            when (state) {
                is OtpIntent.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.otpVerified())
                    // A list of more than one account shows the picker whatever the lock state. A
                    // single account falls through to the accountExists checks.
                    if (state.data.accounts != null && state.data.accounts!!.size > 1) {
                        showComposeScreen(state.data.accounts!!)
                        return
                    } else if (state.data.accountExists == true) {
                        if (!isEmailLocked) {
                            val phone = phoneNumber ?: (binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text)
                            getViewModel().dispatch(LoginEvent.OtpRequest("otp", phone.trim(), null))
                        } else {
                            CoroutineScope(Dispatchers.IO).launch { AppUtils.clearUserData(sessionUtility().getUserToken()) }
                            getViewModel().dispatch(LoginEvent.Verify)
                        }
                        return
                    } else if (state.data != null && state.data.accountExists == false) {
                        AnalyticsTracker.trackMultipleAccounts()
                        var phone: String = binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text
                        if (!phoneNumber.isNullOrEmpty()) {
                            phone = phoneNumber!!
                        }
                        isEmailRequired = true
                        binding.emailLayout.hint = appLevel().getLocalizedString(StringRes.enter_email, "enter_email")
                        binding.tvDescription.text = appLevel().getLocalizedString(StringRes.multiple_accounts_associated, "multiple_accounts_associated") + " " + phone.trim()
                        binding.otpView.visibility = View.GONE
                        binding.actionLayout.visibility = View.GONE
                        binding.emailLayout.visibility = View.VISIBLE
                        return
                    } else {
                        AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.otpVerified())
                        // Here the phone always comes from the picker and the typed field, never
                        // from phoneNumber.
                        val phone = binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text.toString().trim()
                        getViewModel().dispatch(LoginEvent.OtpRequest("otp", phone, null))
                    }
                }

                is OtpIntent.Error -> {
                    Log.d(TAG, "renderViewState: ${state.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (state.error.code == 408) {
                        AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.requestTimeout())
                        ToastUtils.showToast(state.error?.message)
                        return
                    } else {
                        showError(state.error?.message.toString())
                    }
                }

                is OtpIntent.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }
            }
        }

        viewState.verifyEmailState?.let { state ->
            when (state) {
                is EmailVerifyResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.emailVerified())
                    // The verified flag and the typed email go into the session before the screen
                    // closes and control returns to whatever started it.
                    sessionUtility().setUserFlag("emailVerified", true)
                    sessionUtility().setEmailValue(binding.edtEmail.text.toString().trim())
                    ToastUtils.hideKeyboard(this)
                    ToastUtils.showToast(appLevel().getLocalizedString(StringRes.email_verified_successfully, "email_verified_successfully"))
                    finish()
                }

                is EmailVerifyResult.Error -> {
                    Log.d(TAG, "renderViewState: ${state.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (state.error.code == 408) {
                        AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.requestTimeout())
                        ToastUtils.showToast(state.error?.message)
                        return
                    } else {
                        showError(state.error?.message.toString())
                    }
                }

                is EmailVerifyResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }
            }
        }

        viewState.emailOtpState?.let { state ->
            when (state) {
                is EmailOtpResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.emailOtpSent())
                    // A sent email code replaces the action and email rows with the focused code
                    // view and names the typed email in the description.
                    binding.actionLayout.visibility = View.GONE
                    binding.emailLayout.visibility = View.GONE
                    binding.otpView.visibility = View.VISIBLE
                    binding.otpView.requestFocus()
                    ToastUtils.showKeyboard(binding.otpView, this)
                    binding.tvDescription.text = formatTarget(binding.edtEmail.text.toString().trim())
                }

                is EmailOtpResult.Error -> {
                    Log.d(TAG, "renderViewState: ${state.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (state.error.code == 408) {
                        AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.requestTimeout())
                        ToastUtils.showToast(state.error?.message)
                        return
                    } else {
                        showError(state.error?.message.toString())
                    }
                }

                is EmailOtpResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }
            }
        }

        viewState.sendEmailOtpState?.let { state ->
            when (state) {
                is EmailOtpSendResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (!this@EmailPhoneLoginActivity.isFinishing) {
                        // The data must be JSON text, or the constructor throws. A missing
                        // "response" key counts as false.
                        val jsonObject = JSONObject(state.data)
                        if (jsonObject.optBoolean("response")) {
                            if (isPhoneEditable && isForgotPassword && isFromLoginPage) {
                                isOtpError = true
                            }
                            // Email codes always use five boxes here, whatever otpLength holds.
                            binding.otpView.setItemCount(5)
                            binding.otpView.setItemWidth(ToastUtils.dpToPx(55))
                            binding.otpView.setItemSpacing(ToastUtils.dpToPx(12))
                            binding.otpView.visibility = View.VISIBLE
                            binding.otpView.requestFocus()
                            ToastUtils.showKeyboard(binding.otpView, this)
                            // On the "email" route the target is loginParams' email without the
                            // session prefix, and the phone row is hidden. Otherwise the target is
                            // the typed email, and the email and password fields are hidden.
                            val target = if (!lastPhoneNumber.isNullOrEmpty() && lastPhoneNumber == "email") {
                                val email = loginParams!!.getString("email").toString().replace(sessionUtility().getPrefix() + "-", "")
                                binding.phoneLayout.visibility = View.GONE
                                email
                            } else {
                                binding.emailLayout.visibility = View.GONE
                                binding.passwordLayout.visibility = View.GONE
                                binding.edtEmail.text.toString().trim()
                            }
                            binding.tvDescription.text = formatTarget(target)
                            if (isOtpSentNotify) {
                                ToastUtils.showToast(appLevel().getLocalizedString(StringRes.otp_sent_successfully_to, "otp_sent_successfully_to") + " " + target)
                            }
                            startResendTimer()
                        } else {
                            ToastUtils.showToast(jsonObject.optString("message", appLevel().getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")))
                        }
                    }
                }

                is EmailOtpSendResult.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showError(state.error?.message.toString())
                }

                is EmailOtpSendResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }
            }
        }

        viewState.emailOtpLoginState?.let { state ->
            when (state) {
                is LoginRequestIntent.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    ToastUtils.hideKeyboard(this)
                    if (!this@EmailPhoneLoginActivity.isFinishing()) {
                        if (state.data.success == true) {
                            sessionUtility().setLoginToken(state.data.loginToken)
                            appLevel().setUserName(state.data.userName)
                            appLevel().setUserPhone(state.data.userPhone)
                            appLevel().setUserEmail(state.data.userEmail)
                            appLevel().setUserToken(state.data.userToken)
                            val email = if (lastPhoneNumber == "email") {
                                loginParams!!.getString("email").toString()
                            } else {
                                sessionUtility().getPrefix() + "-" + binding.edtEmail.text.toString().trim()
                            }
                            sessionUtility().setEmail(email)
                            sessionUtility().setLoginSource("emailOtp")
                            sessionUtility().saveUserSession(email, "email_otp", "", "", state.data.userName, state.data.userPhone)
                            // A phone-editable forgot-mode launch from the login page records the
                            // response's email. For "IN" users who still need a phone, it switches
                            // to the locked-account phone code flow. Other launches continue,
                            // attach the phone to the account after a checkout verification, or
                            // verify.
                            if (isForgotPassword && isPhoneEditable && isFromLoginPage) {
                                sessionUtility().setEmail(state.data?.email)
                                sessionUtility().setProfileComplete(false)
                                if (state.data.phoneVerificationRequired == true && sessionUtility().getCountryCode() == "IN") {
                                    isEmailLocked = false
                                    isAccountLocked = true
                                    startOtpFlow()
                                } else {
                                    CoroutineScope(Dispatchers.IO).launch { AppUtils.clearUserData(sessionUtility().getUserToken()) }
                                    getViewModel().dispatch(LoginEvent.Continue)
                                }
                            } else if (isOtpVerified) {
                                getViewModel().dispatch(LoginEvent.Account(appLevel().getUserId_2(), loginParams.toString()))
                            } else {
                                CoroutineScope(Dispatchers.IO).launch { AppUtils.clearUserData(sessionUtility().getUserToken()) }
                                getViewModel().dispatch(LoginEvent.Verify)
                            }
                        } else {
                            ToastUtils.showLongToast(appLevel().getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"))
                        }
                    } else {
                        ToastUtils.showLongToast(appLevel().getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"))
                    }
                }

                is LoginRequestIntent.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is LoginRequestIntent.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showError(state.error?.message.toString())
                }
            }
        }

        viewState.phoneSignUpState?.let { state ->
            when (state) {
                is RegistrationResult.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    ToastUtils.showToast(if (!state.error.message.isNullOrEmpty()) state.error.message else appLevel().getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"))
                }

                is RegistrationResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is RegistrationResult.Success -> {
                    // A social sign-up logs in with the Google tokens stored in loginParams, and
                    // getString throws if either is missing. Other sign-ups send OtpSubmit for the
                    // email with phoneNumber, and only when phoneNumber is set.
                    if (isEmailOnly) {
                        val idToken = loginParams!!.getString("googleIdToken").toString()
                        val authCode = loginParams!!.getString("authCode").toString()
                        getViewModel().dispatch(LoginEvent.GoogleLogin("google", null, null, idToken, authCode))
                    } else {
                        val email = loginParams!!.getString("email").toString().replace(sessionUtility().getPrefix() + "-", "")
                        phoneNumber?.let { getViewModel().dispatch(LoginEvent.OtpSubmit("otp", it, email)) }
                    }
                }
            }
        }

        viewState.signUpState?.let { state ->
            when (state) {
                is RegistrationResult.Success -> {
                    // The two Google branches read the tokens under different keys:
                    // googleIdToken/authCode, or id_token/auth_code for a social sign-up with
                    // password login. Otherwise a non-empty response leads to Credentials built
                    // from loginParams' email and password.
                    if (isPrimaryFieldPhone && isEmailOnly) {
                        val idToken = loginParams!!.getString("googleIdToken").toString()
                        val authCode = loginParams!!.getString("authCode").toString()
                        getViewModel().dispatch(LoginEvent.GoogleSignUp("google", null, null, idToken, authCode))
                    } else if (isEmailOnly && isPasswordLogin) {
                        val idToken = loginParams!!.getString("id_token")
                        val authCode = loginParams!!.getString("auth_code")
                        getViewModel().dispatch(LoginEvent.GoogleSignUp("google", null, null, idToken, authCode))
                    } else if (!state.data.isNullOrEmpty()) {
                        val email = loginParams!!.optString("email", "").toString()
                        val password = loginParams!!.optString("password", "").toString()
                        getViewModel().dispatch(LoginEvent.Credentials(email, password))
                    }
                }

                is RegistrationResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is RegistrationResult.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    ToastUtils.showToast(if (!state.error.message.isNullOrEmpty()) state.error.message else appLevel().getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"))
                }
            }
        }

        viewState.resendOtpState?.let { state ->
            when (state) {
                is OtpSendResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (state.data.success == false) {
                        ToastUtils.showToast(state.data.message)
                        return
                    } else {
                        // A successful resend turns off the code-sent toast and restarts the
                        // countdown.
                        isOtpSentNotify = false
                        startResendTimer()
                        return
                    }
                }

                is OtpSendResult.Loading -> {
                    binding.progressLayout.progressBar.visibility = View.VISIBLE
                }

                is OtpSendResult.Error -> {
                    Log.d("CreateNewAccountActivity", "renderViewState: ${state.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (state.error.code == 408) {
                        AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.requestTimeout())
                        ToastUtils.showToast(state.error?.message)
                        // After a timeout the resend button is clicked again, which repeats the
                        // request.
                        binding.btnResend.performClick()
                        return
                    } else {
                        showError(state.error?.message.toString())
                    }
                }
            }
        }
    }

    /**
     * The email code helpers call this. timeout is passed on as given: null for the verify-email
     * request and 4 from requestEmailOtp.
     */
    fun sendEmailVerification(email: String, timeout: Int?) {
        getViewModel().dispatch(LoginEvent.Email(email, timeout))
    }

    /**
     * isForgotPassword mode always closes, with no analytics. Otherwise a close event is logged
     * unless the user skipped, checking phone login, then email verification, then account
     * selection. After that the keyboard is hidden and isBackPressed can keep the screen open.
     */
    override fun onBackPressed() {
        if (isForgotPassword) {
            finish()
        } else {
            if (!isSkipped) {
                if (isLoginPhone) {
                    AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.phoneLoginClosed())
                } else if (isTermsAccepted) {
                    AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.termsClosed())
                } else {
                    if (isAccountLocked) {
                        AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.accountSelectionClosed())
                    }
                }
            }
            ToastUtils.hideKeyboard(this)
            if (isBackPressed) return
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEmailPhoneLoginBinding.inflate(layoutInflater)
        isPrimaryFieldPhone = sessionUtility().getStringPref("primaryFieldPhone").equals("true", true)
        // isForgotPassword comes from the session's phone setting. isRememberMe is still false at
        // this point, so the next line keeps that value.
        isForgotPassword = sessionUtility().isPhoneEnabled()
        isForgotPassword = isForgotPassword && !isRememberMe
        // 4-digit codes are used in this mode. This must be set before initScreen sizes the code
        // view.
        if (isForgotPassword) {
            otpLength = 4
        }
        setContentView(binding.root)

        // initScreen must run after setContentView and after the flags above are set. The
        // listeners are attached only after it has chosen the first form.
        initScreen()
        applyLocalizedText()
        setupListeners()
        // Consent is requested once each time the activity is created. The receiver that delivers
        // the message is registered in onStart.
        startSmsConsent()

    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the countdown so that it does not write to the views after the activity is gone.
        cancelResendTimer()
    }

    override fun onStart() {
        super.onStart()

        // Registered on every start and unregistered in onStop.
        registerSmsReceiver()
    }

    override fun onStop() {
        super.onStop()

        // Unregisters the receiver that onStart registered.
        unregisterReceiver(smsBroadcastReceiver)
    }

    // ---- Steps the screen's pieces call by another name than the piece that defines them ----

    // The submit button's routes: the main submit handler, the phone-login V2 steps, and the
    // email code of verify mode.
    private fun submitDetails() = onSubmitClicked()

    private fun submitOtpVerification() = actionSubmitV2()

    private fun startPhoneFlow() = actionSubmitV2()

    private fun startEmailFlow() = requestEmailOtp()

    private fun focusAndShowKeyboard(view: View) = showKeyboard(view)

    /** The account picked among several that share the phone: log in to it with the phone's code. */
    private fun forwardNewEmail(phone: String, email: String) {
        getViewModel().dispatch(LoginEvent.OtpSubmit("otp", phone, email))
    }

    private fun handleSmsMessage(message: String) = fillOtpFromText(message)

    /** Sends a login code to the phone; the screen shows the code entry when it is sent. */
    private fun sendOtp(phone: String) {
        // isPhoneOtp stays set afterwards, so onForgotPassClicked no longer treats the label as
        // forgot password.
        isPhoneOtp = true
        getViewModel().dispatch(LoginEvent.OtpRequest("otp", phone.trim()))
    }

    private fun sendAlternateOtp(phone: String) = sendOtp(phone)

    private fun sendPhoneOtp(phone: String) = sendOtp(phone)

    private fun requestOtp(phone: String, isAccountLocked: Boolean) = sendOtp(phone)

    private fun requestLogin(phone: String) = sendOtp(phone)

    /**
     * Uses phoneNumber, or else loginParams' phone, which optString gives as an empty string when
     * it is missing.
     */
    private fun startOtpFlow() = sendOtp(phoneNumber ?: loginParams.optString("phone"))

    /** Sends a login code to the email of this sign-up (loginParams) for the given step. */
    private fun sendEmailOtp(step: String) {
        // The event's email value is the stored email without its org prefix, while the full
        // loginParams JSON, prefix included, is sent with it.
        val email = loginParams.optString("email").replace(sessionUtility().getOrgPrefix() + "-", "")
        getViewModel().dispatch(LoginEvent.RequestOtp(step, loginParams.toString(), email))
    }

    /** Sends a login code to the email typed, for the account of this phone. */
    private fun sendEmailOtp(phone: String, email: String) {
        // The phone stays in loginParams afterwards, for later events.
        loginParams.put("phone", phone)
        getViewModel().dispatch(LoginEvent.RequestOtp("otp", loginParams.toString(), email))
    }

    /**
     * Overloads are chosen by argument types: one String is a sign-up step, two Strings are a
     * phone and an email, and a String with an Int is an email and a length.
     */
    private fun sendEmailOtp(email: String, length: Int) = sendEmailVerification(email, length)

    private fun requestEmailVerification(email: String) = sendEmailVerification(email, null)

    // A phone to verify (or to sign up with) gets a code first.
    private fun verifyPhone(phone: String, flowType: String? = null) = sendOtp(phone)

    private fun signupWithPhone(phone: String) = sendOtp(phone)

    /**
     * The step name is passed as the verify request's registration-parameters value.
     */
    private fun verifyOtp(phone: String, otp: String, step: String) = sendVerifyRequest(phone, otp, step)

    /** The email code of a sign-up or a sign-in (the resend label sends it again). */
    private fun submitSignup2(step: String) {
        // These flags steer onForgotPassClicked: once either is set, the forgot-password path is
        // skipped, and a resend logs a sign-up or a login analytics event.
        isSignupOtp = step == "signup"
        isLoginOtp = !isSignupOtp
        submitSignup(step)
    }

    private fun submitCredentials(step: String) = submitSignup2(step)

    private fun isValidIdentifier(type: String) = validateOtpInput(type)

    private fun validateEmail() = validateEmailField()

    private fun showAccountPicker(accounts: List<String>) = showComposeScreen(accounts)

    /** Phone-login V2 uses 4-digit codes. */
    private fun setupForgotPassword() {
        binding.otpView.setItemCount(otpLength)
    }

    private fun setupLoginViews() = bindLoginFields()

    private fun showPhoneOtpScreen() = showOtpScreen()

    private fun showPhoneEntry() = showPhoneForm()

    private fun showEnterDetails() = showEmailForm()

    /** The code entry for the phone the code went to. */
    private fun showOtpSent(phone: String) {
        // Hides the login options row, which showOtpForm leaves as it is.
        binding.loginOptionsLayout.visibility = View.GONE
        showOtpForm(phone)
    }

    private fun formatEmailForDisplay(email: String) = getOtpSentMessage(email)

    private fun formatTarget(target: String) = getOtpSentMessage(target)

    private fun formatPhoneNumber(phone: String) = formatPhone(phone)

    private fun applyLocalizedText() = setLabels()

    private fun setupListeners() {
        setListeners()
        // The label under the code: "forgot password" or "resend code" (see onForgotPassClicked).
        binding.textViewForgotPass.setOnClickListener { onForgotPassClicked(it) }
    }

    private fun startSmsConsent() = startSmsUserConsent()

    private fun showError(message: String) = handleError(message)

    private fun onPhoneVerified(data: VerifyEmailPhone) = handleVerifyResponse(data)
}
