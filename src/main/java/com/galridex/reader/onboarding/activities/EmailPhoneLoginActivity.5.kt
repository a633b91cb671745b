package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import bp.n_2
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.mvi.VerifyEmailPhone
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.AnalyticsTracker
import com.galridex.reader.utility.ContactFormatter
import com.galridex.reader.utility.ToastUtils
import databinding.ActivityEmailPhoneLoginBinding
import ep.b1_2
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import login.LoginEvent
import login.LoginState
import login.LoginViewModel
import org.json.JSONObject
import resources.StringRes

/***
 * This class is responsible for Login flow, which takes email/phone as an input,
 * After which the relevant OTP screens are shown and registration or login action occur.
 * This has been designed to catch the OTP after we send to the phone number and prefill it appropriately for
 * minimum action on UI side.
 */
class EmailPhoneLoginActivity : BaseMviActivity<LoginState, LoginEvent, LoginViewModel>() {

    private val TAG: String? = EmailPhoneLoginActivity::class.java.simpleName

    private lateinit var binding: ActivityEmailPhoneLoginBinding

    private var countryCode: String? = null
    private var isPhoneCheckoutBlocked = false
    private var isAutoFillEnabled = false
    private var isEmailOnly = false
    private var isOtpEnabled = false
    private var isForgotPassword = false
    private var isPasswordLogin = false
    private var isFirstLaunch = false
    private var isAccountLocked = false
    private var isOtpPending = false
    private var isEmailLocked = false
    private var isPhoneEditable = false
    private var deviceId: String? = null
    private var isOtpError = false
    private var fromDeepLink = false
    private var alternateLoginHint: String? = null
    private var phoneNumber:
            String? = null
    private var courseWebUrl:
            String? = null
    /**
     * loginParams collects fields across steps (email, phone, otp, completeSignup) and is
     * serialised whole for each request, so values put earlier are still sent later.
     */
    private var loginParams = JSONObject()

    /**
     * Deep-link cases are checked in order: locked-account phone entry, locked-account OTP, then
     * OTP entry while no OTP is pending. Only after these does submission fall through to
     * credentials.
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
                    // For a locked account reached by deep link, a login request goes out only if
                    // OTP validation passes and isOtpError is set. This block returns either way,
                    // so no later step runs.
                    if (validateOtpInput("phone") && isOtpError) {
                        loginParams.put("phone", phoneNumber)
                        loginParams.put("otp", binding.otpView.text.toString())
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
                    // Branch order matters: empty text first, then shorter than 5, then exactly 5,
                    // which is submitted as OtpSubmit against the email field. Longer input falls
                    // to else, so "1234" and "123456" both show invalid_otp and only "12345" is
                    // sent.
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
        // Any deep-link submit that reaches here ends in submitCredentials, with isFirstLaunch
        // choosing "signup" over "signin".
        if (fromDeepLink) {
            submitCredentials(if (isFirstLaunch) "signup" else "signin")
        } else {
            if (binding.otpView.visibility == View.VISIBLE) {
                if (validateOtpInput("phone")) {
                    // When isOtpError is set, this skips verifyOtp and sends phone and otp
                    // straight to login. completeSignup is added only if isOtpRequired() is false
                    // and signup is not deferred.
                    if (isOtpError) {
                        loginParams.put("phone", phoneNumber)
                        loginParams.put("otp", binding.otpView.text.toString())
                        if (!isOtpRequired() && !getUserSession().isSignupDeferred()) loginParams.put("completeSignup", true)
                        viewModel.dispatch(LoginEvent.LoginRequestIntent(getAppLevel().getBaseUrl(), loginParams.toString()))
                    } else verifyOtp(
                        phoneNumber
                            ?: "", binding.otpView.text.toString(), "login"
                    )
                }
            } else if (binding.edtEmail.visibility == View.VISIBLE) {
                var email = StringBuilder()
                email.append(getUserSession().getEmailPrefix()).append("-").append(binding.edtEmail.text).toString()
                if (email == null) email =
                    StringBuilder(loginParams.optString("email", ""))
                val password: String = binding.edtPassword.text.toString()
                viewModel.dispatch(LoginEvent.EmailCheck(email.toString(), password))
            }
        }
    }

    private fun actionSubmitV2() {
        // The prefixed email, the cleared pending-signup flag and the saved user JSON are all
        // written before branching. This way CustomFieldsActivity and the login request see the
        // same object.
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
                    // The original extras are copied twice, as a bundle and then from the intent
                    // itself. USER_OBJ and SIGN_UP_FIELD_REQUIRED are put last, so they override
                    // any incoming keys with the same names.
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
            // The number is the picker code with plus followed by the raw typed text, with no
            // separator: "+91" and "9876543210" give "+919876543210".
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
                    if (isOtpError) {
                        val logInBody = JSONObject()
                        logInBody.put("phone", phoneNumber)
                        logInBody.put("otp", binding.otpView.text.toString())
                        // In the forgot-password flow with a non-editable phone, isOtpEnabled is
                        // set before isOtpRequired() runs below, and it stays set after this
                        // request.
                        if (!isPhoneEditable && isForgotPassword) isOtpEnabled = true
                        if (!isOtpRequired()) logInBody.put("completeSignup", true)
                        viewModel.dispatch(LoginEvent.LoginRequestIntent(getAppLevel().getBaseUrl(), logInBody.toString()))
                    } else verifyOtp(
                        phoneNumber
                            ?: "", binding.otpView.text.toString(), if (isPasswordLogin) "signup" else "login"
                    )
                }
            } else {
                var email = StringBuilder()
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

    private fun requestEmailOtp() {
        if (validateEmail()) {
            sendEmailOtp(
                binding.edtEmail.text.toString().trim(), 4
            )
        }
    }

    private fun getOtpSentMessage(email: String?): String {
        // The leading line break puts the formatted contact on its own line under the "otp sent
        // to" text.
        return getAppLevel().getSpString(
            StringRes.otp_sent_to_checkoutv2, "otp_sent_to",
            "\n" + ContactFormatter.format(email).trim()
        )
    }

    private fun fillOtpFromText(data: String) {
        // The empty alternative matches at any position, so any four consecutive digits qualify,
        // including the first four of a longer number; for example "Code 4821 is valid" fills
        // "4821". With no match the field is left as it is.
        val pattern = Pattern.compile("(|^)\\d{4}")
        val matcher = pattern.matcher(data)
        if (matcher.find()) {
            binding.otpView.setText(matcher.group(0))
        }
    }

    private fun formatPhone(phoneNumber: String): String {
        return AppUtils.getFormattedPhoneNumber(
            phoneNumber, AppUtils.getPhoneRegion(
                this, phoneNumber
            )
        )
    }

    private fun handleVerifyResponse(verify: VerifyEmailPhone) {
        // Password login goes home when the profile is complete. Otherwise it opens
        // CustomFieldsActivity with the phone added to USER_OBJ.
        if (isPasswordLogin) {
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
            if (isEmailOnly) {
                loginParams.put("phone", phoneNumber)
                viewModel.dispatch(LoginEvent.LoginRequestIntent(getAppLevel().getBaseUrl(), loginParams.toString()))
            } else {
                val phoneNumbers = verify.phoneNumbers
                if (phoneNumbers != null) {
                    // With several numbers on a non-editable phone, the user picks an account and
                    // nothing further runs here.
                    if (phoneNumbers.size > 1) {
                        if (!isPhoneEditable) {
                            showAccountPicker(phoneNumbers)
                            return
                        }
                    }
                }
                // A true verified result requests a phone OTP unless the email is locked.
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
                        CoroutineScope(b1_2.b()).launch {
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

    private fun handleError(message: String) {
        // The message returns the user to LoginActivity or is shown as a message in place,
        // depending on n_2.w's result against the session-expired text.
        if (n_2.w(
                message,
                "Session expired, please login again",
                false
            )
        ) returnToLogin(message) else ToastUtils.showMessage(this, message)
    }

    private fun validateOtpInput(param: String): Boolean {
        // Minimum lengths: "phone" needs at least 4 characters and "email" at least 5. Any other
        // param only rejects empty input, and no upper bound is checked here.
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

    private fun disableSubmitButton() {
        binding.countryCodePicker.isClickable =
            false
    }

    private fun openHomeLibrary() {
        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TASK with NEW_TASK makes HomeActivity the only activity in a fresh task, so back
        // cannot return to the login screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("GO_TO_TAB", "LIBRARY")
        finish()
        startActivity(intent)
    }

    private fun returnToLogin(message: String) {
        startActivity(Intent(this, LoginActivity::class.java).putExtra("message", message))
        // finishAffinity also closes the activities below this one in the same task, so back
        // cannot reach screens from the expired session.
        finishAffinity()
    }

}
