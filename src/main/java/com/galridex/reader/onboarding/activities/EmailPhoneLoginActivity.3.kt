package com.galridex.reader.onboarding.activities

import android.view.View
import android.view.WindowManager
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.ToastUtils
import org.json.JSONObject
import resources.StringRes
import databinding.ActivityEmailPhoneLoginBinding
import login.LoginEvent
import login.LoginState
import login.LoginViewModel

class EmailPhoneLoginActivity : BaseMviActivity<LoginState, LoginEvent, LoginViewModel>() {
    private var courseWebUrl: String? = null
    private var billingRedirect: String? = null
    private var goToTab: String? = null
    private var bookEntityFlag = false

    // Number of boxes shown in the OTP view
    private var otpLength = 4

    private lateinit var binding: ActivityEmailPhoneLoginBinding

    // States and flags
    private var isFromLoginPage = false
    private var isLoginPhone = false
    private var isFirstLaunch = false
    private var fromDeepLink = false
    private var isOtpVerified = false
    private var isPhoneEditable = false
    private var isAccountLocked = false
    private var isTermsAccepted = false
    private var hasPassword = false
    private var isEmailOnly = false
    private var isPasswordLogin = false
    private var isForgotPassword = false
    private var isAutoFillEnabled = false
    private var isOtpError = false
    private var isEditPhone = false
    private var isEmailLocked = false
    private var isEmailFieldFilled = false
    private var isOtpEnabled = false
    private var isFromCustomFields = false
    private var showNameField = false
    private var isBackPressed = false

    private var countryCode: String? = null
    private var sessionToken: String? = null
    private var phoneNumber: String? = null
    private var pendingPhone: String? = null
    private var lastPhoneNumber: String? = null
    private var alternateLoginHint: String? = null
    private var loginParams = JSONObject()

    private var deviceId: String? = null
    private var loginMethod: String? = null

    private fun submitOtp() {
        val otp = binding.otpView.text
        // A null text also fails this check, so a missing OTP shows the toast instead of throwing.
        // The rule is a fixed four characters.
        if (otp?.length != 4) {
            ToastUtils.showToast(messageProvider.getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
            return
        }
        // This is only reached with exactly four characters, so the event always carries a
        // four-character string.
        viewModel.onEvent(LoginEvent.OtpIntent(binding.otpView.text.toString()))
    }

    /**
     * Initialize the screen components and properties
     */
    private fun initScreen() {
        // The keyboard starts hidden. Branches that want typing, such as the email OTP view, open
        // it themselves with ToastUtils.showKeyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val defaultCountry = configInfo.getDefaultCountryNameCode()
        defaultCountry?.let {
            binding.countryCodePicker.setDefaultCountryUsingNameCodeAndApply(it)
        }
        // Extract extras from intent
        if (isForgotPassword) {
            setupForgotPassword()
            // These defaults are empty strings, so both fields are non-null after this block, but
            // only when isForgotPassword is set.
            loginMethod = intent.getStringExtra("INPUT_TYPE") ?: ""
            deviceId = intent.getStringExtra("FLOW_TYPE") ?: ""
        }
        isLoginPhone = intent.getBooleanExtra("IS_LOGIN_PHONE", false)
        isFirstLaunch = intent.getBooleanExtra("trigger_registration", false)
        isAutoFillEnabled = intent.getBooleanExtra("SIGN_UP_FIELD_REQUIRED", false)
        isOtpEnabled = intent.getBooleanExtra("UPDATE_EMAIL", false)
        isOtpError = intent.getBooleanExtra("UPDATE_PROFILE", false)
        isEditPhone = intent.getBooleanExtra("EDIT_PHONE", false)
        isPasswordLogin = intent.getBooleanExtra("IS_SIGN_UP", false)
        lastPhoneNumber = intent.getStringExtra("PRIMARY_FIELD_VERIFICATION")
        isOtpVerified = intent.getBooleanExtra("IS_SINGLE_CLICK_CHECKOUT", false)
        // This only assigns when the extra exists, so without it pendingPhone keeps its earlier
        // value.
        intent.getStringExtra("PHONE_NUMBER")?.let { pendingPhone = it }
        isEmailOnly = intent.getBooleanExtra("IS_SOCIAL_LOGIN", false)
        // USER_OBJ replaces loginParams entirely. A malformed string makes JSONObject throw
        // JSONException.
        intent.getStringExtra("USER_OBJ")?.let { loginParams = JSONObject(it) }
        val checkoutPhone = pendingPhone
        // This runs after USER_OBJ is parsed, so a checkout phone of at least 5 characters
        // overrides any "phone" from it. Shorter values are ignored.
        if (isOtpVerified && checkoutPhone != null && checkoutPhone.length >= 5) {
            loginParams.put("phone", checkoutPhone)
        }
        fromDeepLink = intent.getBooleanExtra("is_login_with_email_otp", false)
        // Unlike the other flags, the name field defaults to shown when the extra is absent.
        showNameField = intent.getBooleanExtra("SHOW_NAME_FIELD", true)
        isFromLoginPage = intent.getBooleanExtra("is_from_login_page", false)
        isPhoneEditable = intent.getBooleanExtra("IS_POST_PAYMENT", false)
        countryCode = intent.getStringExtra("EMAIL_ID")
        sessionToken = intent.getStringExtra("NAME")
        isFromCustomFields = intent.getBooleanExtra("IS_FROM_CUSTOM_FIELDS", false)
        hasPassword = intent.getBooleanExtra("IS_EMAIL_LOGIN", false)
        isTermsAccepted = intent.getBooleanExtra("IS_VERIFY_EMAIL", false)
        isAccountLocked = intent.getBooleanExtra("IS_VERIFY_PHONE", false)
        phoneNumber = intent.getStringExtra("MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW")
        if (isForgotPassword && isTermsAccepted) {
            binding.emailEditText.isEnabled = false
        }

        // Check which screen to show based on various conditions
        if (isForgotPassword && isPhoneEditable && fromDeepLink) {
            // Show the details entry screen
            if (showNameField) {
                binding.nameInputLayout.visibility = View.VISIBLE
                if (!sessionToken.isNullOrEmpty()) {
                    binding.nameEditText.setText(sessionToken)
                }
            } else {
                binding.nameInputLayout.visibility = View.GONE
            }
            // The literal text "null" is treated like an absent value, so it never reaches the
            // email field.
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
            // The OTP boxes are configured while hidden, so they are already sized (55dp wide,
            // 12dp apart) if shown later.
            binding.otpView.setItemCount(otpLength)
            binding.otpView.setItemWidth(com.galridex.reader.utility.ToastUtils.dpToPx(55))
            binding.otpView.setItemSpacing(com.galridex.reader.utility.ToastUtils.dpToPx(12))
        } else if (isForgotPassword && !isTermsAccepted && isPhoneEditable) {
            // Only a password holder outside the IS_SIGN_UP flow gets the password views. Everyone
            // else goes to the OTP screen with the email unlocked.
            if (isPasswordLogin || !hasPassword) {
                isEmailLocked = false
                showPhoneOtpScreen()
            } else {
                setupLoginViews()
            }
        } else if (isForgotPassword && !isTermsAccepted && isPasswordLogin && isEmailOnly) {
            showPhoneEntry()
        } else if (isForgotPassword && !isTermsAccepted && isPasswordLogin && !isEmailOnly) {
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
            showPhoneEntry()
        } else if (isForgotPassword && !isTermsAccepted && !isPasswordLogin && isEmailOnly && isAutoFillEnabled) {
            showPhoneEntry()
        } else if (isForgotPassword && !isTermsAccepted && !isPasswordLogin && isEditPhone) {
            isEmailLocked = false
            showPhoneOtpScreen()
        } else {
            // Show other screens based on extras
            if (intent.hasExtra("COURSE_WEB_URL")) {
                courseWebUrl = intent.getStringExtra("COURSE_WEB_URL")
            }

            billingRedirect = intent.getStringExtra("IS_CART_READY")

            if (intent.hasExtra("GO_TO_TAB")) {
                goToTab = intent.getStringExtra("GO_TO_TAB")
            }

            if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
                bookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false)
            }

            // Handle phone authentication case
            if (loginParams.has("phoneOTPLoginUnverified")) {
                isEmailLocked = loginParams.getBoolean("phoneOTPLoginUnverified")
            }

            if (isEmailFieldFilled && (isEmailLocked || isOtpVerified)) {
                val fromOTP = loginParams.optString("phone", "").toString()
                // For example, "+919876543210" sets the picker to 91 and the field to
                // "9876543210".
                if (!fromOTP.isNullOrEmpty() && fromOTP.startsWith("+91")) {
                    binding.countryCodePicker.setCountryForPhoneCode(91)
                    val phone = fromOTP.replace("+91", "")
                    binding.phoneEditText.setText(phone)
                } else if (!fromOTP.isNullOrEmpty()) {
                    val countryCode = AppUtils.getCountryDialCode(this, fromOTP)
                    // The dial code comes from the number itself. A null lookup throws at !!, and
                    // a result with non-digits after removing "+" throws NumberFormatException.
                    binding.countryCodePicker.setCountryForPhoneCode(countryCode!!.replace("+", "").toInt())
                    val phone = formatPhoneNumber(fromOTP)
                    binding.phoneEditText.setText(phone)
                }
            }

            // Check which view to show based on parameters
            val otpFlowPhone = phoneNumber
            // PRIMARY_FIELD_VERIFICATION picks which OTP was sent: "phone" or "email". getString
            // throws JSONException if loginParams lacks the matching key.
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

                // getString throws JSONException when loginParams has no "email".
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
                // This repeats the details-entry setup of the first forgot-password branch.
                // Changes to one likely belong in both.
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
                    // A password takes priority over email verification. Only with neither does
                    // the phone entry show.
                    if (hasPassword) {
                        setupLoginViews()
                    } else if (isTermsAccepted) {
                        binding.nameInputLayout.visibility = View.GONE
                        binding.loginOptionsLayout.visibility = View.GONE
                        binding.titleText.text = messageProvider.getLocalizedString(StringRes.verify_email_label, "verify_email_label")
                        if (isForgotPassword) {
                            // The forgot-password case uses the 4-digit remark text under the same
                            // fallback key.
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
                        binding.otpView.setItemWidth(ToastUtils.dpToPx(50))
                        binding.otpView.setItemSpacing(ToastUtils.dpToPx(8))
                        binding.emailEditText.setHint(messageProvider.getLocalizedString(StringRes.enter_email_id, "enter_email_id"))
                        binding.emailEditText.setText(configInfo.getUserEmail())
                        // Skip is offered only when email verification is not compulsory.
                        if (!configInfo.getBooleanValue("userEmailVerifyCompulsory")) {
                            binding.skipButton.visibility = View.VISIBLE
                        }
                    } else {
                        showPhoneEntry()
                    }
                }

                if (!fromDeepLink) {
                    // The config flag is compared to "true" ignoring case, so any other value
                    // leaves the default email hint. The hint reads as the localized "email"
                    // label, then "/", then altLoginDispName.
                    if (configInfo.getStringValue("alternateLoginSupport")
                            .equals("true", ignoreCase = true)
                    ) {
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
                        // Optional email verification clears the block, but the back button stays
                        // invisible.
                        if (isTermsAccepted && !configInfo.getBooleanValue("userEmailVerifyCompulsory")) {
                            isBackPressed = false
                        }
                    }
                    // In the forgot-password case the button shows again, while isBackPressed
                    // keeps whatever the block above set.
                    if (isForgotPassword && (isAccountLocked || isTermsAccepted)) {
                        binding.backButton.setVisibility(View.VISIBLE)
                    }
                }
            }
        }
    }
}
