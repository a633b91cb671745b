package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.content.IntentFilter
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.core.widget.doOnTextChanged
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.AnalyticsTracker
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.IpInfoFetcher
import com.galridex.reader.utility.SmsBroadcastReceiver
import com.galridex.reader.utility.setDebouncedClickListener
import databinding.ActivityEmailPhoneLoginBinding
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import login.LoginEvent
import login.LoginState
import login.LoginViewModel
import org.json.JSONObject
import res.StringRes

class EmailPhoneLoginActivity : BaseMviActivity<LoginState, LoginEvent, LoginViewModel>() {

    private lateinit var binding: ActivityEmailPhoneLoginBinding
    private var isSkipped = false
    private var isOtpRequested = false
    private val tag = "EmailPhoneNumberActivit"
    private var userEmail: String? = null
    private var userPassword: String? = null
    private var userName: String? = null
    private var isLoading = false
    private var otpSessionId: String? = null
    override val viewModel: LoginViewModel by viewModels()
    private var resendTimer: CountDownTimer? = null
    private var isOtpSent = false
    private var isPasswordVisible = false
    private var isOtpLogin = false
    private var isPhoneVerified = false
    private var isFirstAttempt = true
    private var isForgotPassword = false
    private var isPhoneSignup = false
    private var isVerifyMode = false
    private var isVerifyPhone = false
    private var isRememberMe = false
    private var countryName: String? = null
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
    private var signupData = JSONObject()
    private var isSmsReceived = false
    private var isPhoneEdited = false
    private var signupSource: String? = null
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
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. The SMS receiver launches its consent intent through this
     * launcher, and the result goes to onSmsConsentResult.
     */
    var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onSmsConsentResult(this, result)
        }
        private set

    private fun showEmailForm() {
        binding.layoutPhone.visibility = View.GONE
        binding.btnProceed.visibility = View.GONE
        binding.dividerLayout.visibility = View.GONE
        binding.tilEmail.visibility = View.VISIBLE
        binding.otpView.visibility = View.GONE
        // Users in country code "IN" get no password field. All other countries see it.
        if (getUserSession().getCountryCode() == "IN") {
            binding.tilPassword.visibility = View.GONE
        } else {
            binding.tilPassword.visibility = View.VISIBLE
        }
        binding.txtTitle.text = getLocalizer().getLocalizedText(StringRes.enter_details, "enter_details")
    }

    private fun showOtpForm(phone: String) {
        startResendTimer()
        binding.txtTitle.text =
            getLocalizer().getFormattedText(StringRes.otp_sent_to, "otp_sent_to", "\n" + phone.trim())
        AnalyticsTracker.logEvent(AnalyticsTracker.Events.otpScreenShown())
        binding.layoutPhone.visibility = View.GONE
        binding.otpView.visibility = View.VISIBLE
    }

    private fun showOtpScreen() {
        binding.layoutPhone.visibility = View.GONE
        binding.btnProceed.visibility = View.GONE
        binding.tilEmail.visibility = View.GONE
        binding.layoutName.visibility = View.GONE
        binding.tilPassword.visibility = View.GONE
        val phone = phoneNumber
        // Falls back to the phone in signupData, or an empty string, so the title may show no
        // number.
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
        if (isPhoneVerified && isPhoneRequired && isPhoneMandatory) {
            binding.dividerLayout.visibility = View.GONE
            binding.tilEmail.visibility = View.GONE
        }
        // The intent extra takes priority over the number held in the field.
        val phoneExtra = intent.getStringExtra("PHONE_NUMBER")
        val phone = phoneExtra ?: phoneNumber
        // Only the Indian prefix is stripped, e.g. "+919876543210" becomes "9876543210". Numbers
        // with other prefixes are shown as given.
        val localNumber: CharSequence = phone?.replace("+91", "") ?: ""
        // Keep what the user already typed instead of overwriting it with the passed number
        if (localNumber.isNotEmpty() && !isPhoneEdited) {
            binding.edtPhone.setText(localNumber)
        }
        val ccpCode = intent.getStringExtra("CCP")
        // Without a "CCP" extra the picker keeps its current country.
        if (ccpCode != null) {
            binding.ccp.setDefaultCountryUsingNameCodeAndApply(ccpCode)
        }
    }

    private fun requestEmailOtp(token: String, email: String) {
        // Stored first so later signup and login steps can read the email from signupData.
        signupData.put("email", email)
        viewModel.onEvent(LoginEvent.RequestOtp("otp", token, email))
    }

    private fun registerSmsReceiver() {
        smsBroadcastReceiver.listener = object : SmsBroadcastReceiver.Listener {
            override fun onSuccess(intent: Intent) {
                resultLauncher.launch(intent)
            }

            override fun onTimeout() {}
        }
        // Listens for the Play services SMS Retriever broadcast. On success the consent intent is
        // launched. On timeout nothing happens, so the code must then be typed by hand.
        val filter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        AppUtils.registerReceiverCompat(this, smsBroadcastReceiver, filter, true)
    }

    private fun showKeyboard(view: View?) {
        // The view must not be null, because !! throws. The soft input mode changes only when
        // focus is actually granted.
        if (view!!.requestFocus()) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    private fun signUp(token: String) {
        val signupParams = JSONObject()
        // Falls back to "other" when the intent has no "source" extra.
        signupParams.put("source", intent?.getStringExtra("source") ?: "other")
        // With org.json, putting a null value removes the key, so "sourceId" is left out when the
        // extra is absent.
        signupParams.put("sourceId", intent?.getStringExtra("sourceId"))
        signupData.put("signupParams", signupParams)
        // IP info is optional. On failure signup goes on without it through the Signup event. On
        // success it is stored under "ipInfo" and sendRegistration is used instead. Both paths
        // need "email" and "fname" in signupData, because getString throws JSONException when a
        // key is missing.
        IpInfoFetcher.fetchIpInfo(object : IpInfoFetcher.Callback {
            override fun onFailure(error: ApiError) {
                viewModel.onEvent(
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

    private fun loginWithToken(token: String, extra: String? = null) {
        // Differs from the non-password branch of login only in passing true as the third
        // argument.
        viewModel.onEvent(LoginEvent.Login(token, "YOUR_APP_ID", true, isRememberMe))
    }

    private fun login(token: String) {
        // Outside the password flow only the token is sent. The password flow needs both "email"
        // and "password" in signupData.
        if (!isPasswordFlow) {
            viewModel.onEvent(LoginEvent.Login(token, "YOUR_APP_ID", false, isRememberMe))
        } else {
            // Stored emails carry the organisation prefix, which the login call does not expect
            val email = signupData.getString("email").replace(getUserSession().getOrgPrefix() + "-", "")
            val password = signupData.getString("password")
            viewModel.onEvent(LoginEvent.Login(token, "YOUR_APP_ID", false, isRememberMe, email, password))
        }
    }

    private fun loginWithCredentials(token: String, force: Boolean) {
        // optString turns missing values into empty strings instead of throwing, unlike the
        // getString calls in loginWithPassword and verifyAccount.
        val storedEmail = signupData.optString("email", "")
        val password = signupData.optString("password", "")
        val email = storedEmail.replace(getUserSession().getOrgPrefix() + "-", "")
        viewModel.onEvent(LoginEvent.Login(token, "YOUR_APP_ID", isOtpLogin, isRememberMe, email, password))
    }

    private fun verifyAccount(token: String) {
        val email = signupData.getString("email").replace(getUserSession().getOrgPrefix() + "-", "")
        viewModel.onEvent(LoginEvent.VerifyAccount(token, "YOUR_APP_ID", false, isRememberMe, email))
    }

    private fun loginWithPassword(token: String) {
        val email = signupData.getString("email").replace(getUserSession().getOrgPrefix() + "-", "")
        val password = signupData.getString("password")
        viewModel.onEvent(LoginEvent.Login(token, "YOUR_APP_ID", false, isRememberMe, email, password))
    }

    private fun setLabels() {
        binding.btnSkip.text = getLocalizer().getLocalizedText(StringRes.skip_for_now, "skip_for_now")
        binding.btnSubmit.text = getLocalizer().getLocalizedText(StringRes.next, "next")
        binding.tilPassword.hint = getLocalizer().getLocalizedText(StringRes.password, "password")
        binding.tilEmail.hint = getLocalizer().getLocalizedText(StringRes.enter_email, "email")
    }

    private fun setListeners() {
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
            // Disabled at once and re-enabled after 1500 ms whatever the branch did, even if the
            // request is still running.
            binding.btnSubmit.isEnabled = false
            binding.btnSubmit.isClickable = false
            // Branch order matters. A forgot-password phone signup goes to OTP verification before
            // verify mode is checked.
            if (isForgotPassword && isPhoneSignup) {
                submitOtpVerification()
            } else if (isForgotPassword && !isVerifyMode) {
                startPhoneFlow()
            } else if (isForgotPassword && isVerifyMode) {
                // In verify mode the same button either submits the OTP or starts the email flow,
                // depending on whether the OTP view is showing.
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
            // Marked before leaving so the skip is recorded when the screen closes.
            isSkipped = true
            AnalyticsTracker.logEvent(AnalyticsTracker.Events.skipClicked())
            onBackPressed()
        }
        binding.btnProceed.setOnClickListener { view -> onSubmitClicked(this, view) }
        // A completed OTP submits on its own, without a button press.
        binding.otpView.setOtpCompletionListener { otp -> clickSubmitButton(this, otp) }
    }
}
