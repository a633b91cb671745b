package com.galridex.reader.onboarding.activities

import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.utility.AnalyticsTracker
import com.galridex.reader.utility.IntentParamsBuilder
import com.galridex.reader.utility.ToastUtils
import org.json.JSONObject
import uf.StringRes
import vf.ActivityEmailPhoneLoginBinding
import zg.LoginEvent
import zg.LoginState
import zg.LoginViewModel

/**
 * Login screen for email, phone and OTP flows. The boolean flags below decide which branch a
 * submit takes, and every request leaves as a LoginEvent to the view model.
 */
class EmailPhoneLoginActivity : BaseMviActivity<LoginState, LoginEvent, LoginViewModel>() {

    private lateinit var binding: ActivityEmailPhoneLoginBinding
    private var phoneNumber: String? = null
    private var otpPending = false
    private var isAccountLocked = false
    private var isFirstLaunch = false
    private var fromDeepLink = false
    private lateinit var loginParams: JSONObject
    private var isTermsAccepted: Boolean = false
    private var hasPassword: Boolean = false
    private var isLoginPhone: Boolean = false
    private var isPasswordLogin = false
    private var isEmailFieldFilled = false
    private var isLoading = false
    private var isEmailOnly = false
    private var isEmailLocked = false
    private var isOtpVerified = false
    private var lastPhoneNumber: String? = null

    private fun submitMobileNumber(optPhone: String?) {
        // A non-empty explicit phone wins. Otherwise the picker's "+code" is put in front of the
        // trimmed input, so a bare code is caught by the 5-character check rather than the empty
        // check.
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
            ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.please_enter_a_valid_mobile_number, "please_enter_a_valid_mobile_number"))
            return
        }

        // With an email and password login, +91 numbers go to requestLogin and all others go to
        // signup. Every other case requests an OTP, passing the locked flag along.
        if (isEmailFieldFilled && isPasswordLogin) {
            loginParams.put("phone", phone)

            if (phone.startsWith("+91")) {
                requestLogin(phone)
            } else {
                submitSignup("signup")
            }
        } else {
            requestOtp(phone, isAccountLocked)
        }
    }

    private fun requestTokenLogin(phone: String, otp: String) {
        val tenantId = "YOUR_TENANT_ID"
        getViewModel().processEvent(
            LoginEvent.TokenLogin(phone.trim(), tenantId, otp)
        )
    }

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

        getViewModel().processEvent(event)
    }


    private fun sendVerifyRequest(phone: String, otp: String, registrationParams: String?) {
        val tenantId = "YOUR_TENANT_ID"
        getViewModel().processEvent(
            LoginEvent.VerifyRequest(phone.trim(), tenantId, otp, registrationParams)
        )
    }

    private fun onSubmitClicked() {

        // First branch: the email is filled, the OTP field is hidden, and the account is either
        // email-only or has a password with a locked email. It stores the phone in loginParams and
        // always returns here.
        if (isEmailFieldFilled && (binding.otpInput.isGone && (isEmailOnly || hasPassword && isEmailLocked))) {
            // This value is not trimmed, unlike in later branches, so trailing spaces count toward
            // the length checks. Example: "+44" plus "12" is 5 characters, which passes the
            // 5-character minimum.
            val mobilephone = "${binding.countryCodePicker.selectedCountryCodeWithPlus}${binding.phoneInput.text}"

            // Without a password the request still carries an explicit empty "password" key.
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

            // A +91 number needs exactly 10 trimmed characters in the local part. For example,
            // "+91" plus "98765" is rejected even though it passes the 5-character minimum.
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

            // This returns silently, but loginParams has already been updated, so the next submit
            // sees the stored phone.
            if (!isEmailLocked && !isPasswordLogin) {
                return
            }

            // Routing depends on the picker's code, not the typed text. A +91 number goes through
            // requestLogin and sets the "phone" tag, so the next submit takes the phone OTP
            // branch.
            if (binding.countryCodePicker.selectedCountryCodeWithPlus.toString().startsWith("+91")) {
                lastPhoneNumber = "phone"
                requestLogin(loginParams.getString("phone"))
            } else if (isPasswordLogin) {
                getViewModel().processEvent(
                    LoginEvent.Login(
                        IntentParamsBuilder.build(
                            loginParams,
                            intent
                        ).toString()
                    )
                )

            } else {
                getViewModel().processEvent(
                    LoginEvent.Credentials(
                        getAppSession().getOrgId(),
                        loginParams.toString()
                    )
                )

            }
            return
        }
        // lastPhoneNumber is used as a mode tag, not a number. "phone" or "email" sends the submit
        // to an OTP branch. Any other value, including null, falls through to the checks further
        // down.
        if (lastPhoneNumber == "phone") {
            if (!isValidIdentifier(lastPhoneNumber.toString())) return

            // If the email is unlocked, or this is a password login not yet OTP-verified, the OTP
            // is sent in a Login event built from loginParams and the intent. Otherwise it is sent
            // as Credentials with the org id.
            if (!isEmailLocked || (isPasswordLogin && !isOtpVerified)) {
                loginParams.put("otp", binding.otpInput.text.toString())
                getViewModel().processEvent(
                    LoginEvent.Login(
                        IntentParamsBuilder.build(
                            loginParams,
                            intent
                        ).toString()
                    )
                )
            } else {
                // The phone is refreshed from the inputs only before verification, so after
                // verification the stored number is kept.
                if (!isOtpVerified) {
                    val mobilephone =
                        "${binding.countryCodePicker.selectedCountryCodeWithPlus}${binding.phoneInput.text.toString().trim()}"
                    if (mobilephone.length >= 5) {
                        loginParams.put("phone", mobilephone)
                    }
                }
                loginParams.put("otp", binding.otpInput.text.toString().trim())
                getViewModel().processEvent(
                    LoginEvent.Credentials(
                        getAppSession().getOrgId(),
                        loginParams.toString()
                    )
                )

            }
            return
        }
        if (lastPhoneNumber == "email") {

            if (!isValidIdentifier(lastPhoneNumber.toString())) return

            if (isEmailLocked && !isPasswordLogin && !isOtpVerified) {
                val mobilephone =
                    "${binding.countryCodePicker.selectedCountryCodeWithPlus}${binding.phoneInput.text.toString().trim()}"
                if (!isOtpVerified && mobilephone.length >= 5) {
                    loginParams.put("phone", mobilephone)
                }
                getViewModel().processEvent(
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
                loginParams.put("email", newStr)
                // The "signedIn" argument is passed only when the OTP was already verified.
                if (isOtpVerified) {
                    getViewModel().processEvent(
                        LoginEvent.OtpVerify(
                            loginParams.getString("email"),
                            binding.otpInput.text.toString(),
                            loginParams.toString(),
                            "signedIn"
                        )
                    )
                } else {
                    getViewModel().processEvent(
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
        // With an email filled and a known phoneNumber, a token login is sent only if the OTP
        // field is visible and no OTP request is pending. Either way the click ends here.
        if (isEmailFieldFilled && !phoneNumber.isNullOrEmpty()) {
            if (binding.otpInput.isVisible && (!otpPending && isValidIdentifier("phone"))) {
                requestTokenLogin(phoneNumber!!, binding.otpInput.text.toString())
            }
            return
        }

        // Accounts with a password skip all the OTP handling below.
        if (hasPassword) {
            submitLogin()
            return
        }

        if (isAccountLocked || isLoginPhone || !phoneNumber.isNullOrEmpty()) {
            // While isLoading is set, this step validates the email and sends it together with the
            // stored or typed phone.
            if (isLoading) {
                if (!validateEmailField()) return
                val phone = if (!phoneNumber.isNullOrEmpty()) phoneNumber!! else "${binding.countryCodePicker.selectedCountryCodeWithPlus}${binding.phoneInput.text}"
                sendEmailOtp(phone, binding.emailInput.text.toString().trim())
            } else if (otpPending || (!binding.otpInput.isVisible && phoneNumber.isNullOrEmpty())) {
                // If an OTP is pending, or no OTP field is shown yet, the number is sent again.
                // The pending flag is cleared even when submitMobileNumber rejects the input with
                // a toast.
                submitMobileNumber(phoneNumber)
                otpPending = false
            } else {
                // An empty OTP or one shorter than 4 characters is rejected before any event is
                // sent.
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
                        getViewModel().processEvent(
                            LoginEvent.Credentials(
                                getAppSession().getOrgId(),
                                loginParams.toString()
                            )
                        )
                    } else {
                        loginParams.put("otp", binding.otpInput.text.toString())
                        getViewModel().processEvent(
                            LoginEvent.Login(
                                IntentParamsBuilder.build(
                                    loginParams,
                                    intent
                                ).toString()
                            )
                        )
                        // The OTP-login analytics event fires only on the locked-account path,
                        // after the login event is sent.
                        if (isAccountLocked) {
                            AnalyticsTracker.trackEvent(
                                AnalyticsTracker.AnalyticsProvider.otpLoginEvent()
                            )
                        }
                    }
                } else {
                    val phone = if (!phoneNumber.isNullOrEmpty()) phoneNumber!! else "${binding.countryCodePicker.selectedCountryCodeWithPlus}${binding.phoneInput.text}"
                    requestTokenLogin(phone, binding.otpInput.text.toString())
                }
            }
        } else if (isTermsAccepted) {
            if (binding.otpInput.isVisible) {
                if (binding.otpInput.text?.length == 4) {
                    ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
                } else {
                    getViewModel().processEvent(LoginEvent.OtpSubmit(binding.otpInput.text.toString()))
                }
            } else {
                if (!validateEmailField()) return
                requestEmailVerification(binding.emailInput.text.toString().trim())
            }
        } else if (fromDeepLink) {
            // Deep-link OTPs must be exactly 5 characters. Longer input falls through to the final
            // toast.
            if (!otpPending && binding.otpInput.isVisible) {
                if (binding.otpInput.text.toString().isEmpty()) {
                    ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.please_enter_otp, "please_enter_otp"))
                } else if (binding.otpInput.text.toString().length < 5) {
                    ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
                } else if (binding.otpInput.text?.length == 5) {
                    getViewModel().processEvent(
                        LoginEvent.OtpVerify(
                            binding.emailInput.text.toString(),
                            binding.otpInput.text.toString()
                        )
                    )
                } else {
                    ToastUtils.showToast(getAppSession().getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
                }
            } else {
                // When no OTP field is visible, the deep-link flow signs up on first launch and
                // signs in otherwise.
                if (isFirstLaunch) {
                    submitSignup2("signup")
                } else {
                    submitSignup2("signin")
                }
            }
        }
    }


}
