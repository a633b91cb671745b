/*
 * Runs the sign-in and sign-up screen: it reads launch extras and remote config into flags, picks
 * one of several login layouts, and turns taps into navigation to the email or phone screens,
 * browser-based Google or Kakao auth, the Facebook SDK, or OTP requests sent to the view model.
 * Results come back through renderViewState, which walks the auth, register, social-account,
 * login, social-login, OTP and Google-account slices of LoginState, stores tokens and user data in
 * the session, and routes on to home, profile completion or live-session screens. Browser
 * redirects arrive in onNewIntent, which reads its query parameters according to the provider
 * field set before the browser was opened. onCreate must read the extras before it builds the UI,
 * because updateLoginUi, the listeners and the post-payment rules all read the flags that
 * readIntentExtras sets.
 */
package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.activity.SSOActivity
import com.galridex.reader.activity.WebviewActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.home.livesessions.LiveSessionsPostPaymentActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.mvi.LoginModel
import com.galridex.reader.onboarding.mvi.models.OrgModel
import com.galridex.reader.onboarding.mvi.models.UserModel
import com.galridex.reader.utility.AnalyticsTracker
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.FacebookSdkHelper
import com.galridex.reader.utility.IntentParamsBuilder
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.StringValidator
import com.galridex.reader.utility.ToastUtils
import com.galridex.reader.utility.ZipExtractor
import com.galridex.reader.utility.debounceClick
import components.SocialLoginOption
import databinding.ActivityLoginBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import login.AuthState
import login.LoginApiState
import login.LoginEvent
import login.LoginState
import login.LoginViewModel
import login.OtpState
import login.SocialState
import navigation.GoToTab
import org.json.JSONObject
import res.AnimRes
import res.BoolRes
import res.ColorRes
import res.DrawableRes
import res.StringRes
import ui.SnackbarHelper
import java.io.File
import java.util.Arrays

/**
 * MVI screen whose state changes reach renderViewState. Nearly every field below is written once
 * in readIntentExtras or by a login step and later read by a click handler, a render branch or
 * onNewIntent, so the order in which they are set matters more than their initial values.
 */
class LoginActivity : BaseMviActivity<LoginState, LoginEvent, LoginViewModel>() {

    /**
     * Name of a GoToTab constant taken from the GO_TO_TAB extra. readIntentExtras parses it with
     * GoToTab.valueOf, so null falls to the default branch but a string that names no constant
     * throws IllegalArgumentException. The raw string is also forwarded to the SSO and home
     * intents, where it picks the starting tab.
     */
    private var goToTab: String? = null
    /**
     * Facebook user id and access token, written in the Graph request callback in initFacebookSdk
     * and sent with LoginEvent.SocialLogin. When kakaoAccessToken is empty, SocialState.Success
     * reuses the token.
     */
    private var fbUserId: String? = null
    private var fbAccessToken: String? = null
    /**
     * Google id token and auth code from the browser redirect, stored by startGoogleTokenFlow or
     * startGoogleSignUpFlow. They are copied into the social user JSON and the custom-fields
     * intent for new users.
     */
    private var googleIdToken: String? = null
    /**
     * Kakao credential. startGoogleLogin and startFacebookLogin reset it to "" so that
     * SocialState.Success, which prefers a non-empty Kakao token, picks the Facebook token instead
     * of a value left over from an earlier attempt.
     */
    private var kakaoAccessToken: String? = null
    private var googleAuthCode: String? = null

    /**
     * Both stay null unless the loginWithFb config turns on initFacebookSdk. The safe call in
     * startFacebookLogin then does nothing, and onActivityResult forwards nothing.
     */
    private var facebookLoginManager: LoginManager? = null
    private var facebookCallbackManager: CallbackManager? = null
    /**
     * One of "google", "fb" or "kakao", set just before each flow starts. onNewIntent uses it to
     * tell which provider a redirect belongs to, and the success branches copy it into the
     * session, the "type" and "group" JSON fields and the home intent.
     */
    private var provider: String? = null
    private var isLiveSession = false
    /**
     * True when the session enables phone login v2 and isPhoneCheckoutBlocked is false. It selects
     * the combined email-or-phone field and changes the routing in the click handlers and render
     * branches.
     */
    private var isPhoneLoginV2 = false
    /**
     * Subtracted from the phone-login-v2 check in readIntentExtras; while it holds its initial
     * false, the session config alone decides.
     */
    private var isPhoneCheckoutBlocked = false
    /**
     * "email", "phone" or null. detectLoginType writes it, or the classic phone path sets "phone".
     * OtpState.Success branches on it and forwards it as INPUT_TYPE.
     */
    private var inputType: String? = null
    /**
     * From the trigger_registration extra. With phone login v2 it sends a successful registration
     * to the live-session landing page, and onBackPressed skips finishAffinity while it is set.
     */
    private var triggerRegistration = false
    private var falseFlag: Boolean? = false
    /**
     * From IS_FIRST, defaulting to true. toggleSignUpMode writes its inverse into the restart
     * intent and picks the slide direction from it, so repeated toggles alternate between forward
     * and reverse animations.
     */
    private var isFirstLogin = true
    private var isSuggestLogin = false
    /**
     * Becomes true once the backend reports a new social user. It gates the SocialState.Success
     * dispatch and the social-login analytics, and goToHome sends it as both IS_SOCIAL_LOGIN and
     * IS_SIGN_UP.
     */
    private var isSocialLogin = false
    /**
     * From IS_POST_PAYMENT. It prefills and locks the input in v2, hides the switch and skip rows,
     * and keeps tokens from being cleared on the Next tap. A successful LoginApiState resets it to
     * false.
     */
    private var isPostPayment = false
    private var isSignUp: Boolean = false
    private var isWebsiteV2: Boolean = false
    /**
     * Kept as a string; the auth success branch opens OrderDetailsActivity only when it equals
     * "true".
     */
    private var cartReady: String? = null
    /**
     * When set, a successful login opens the home intent carrying this URL instead of the normal
     * home routing.
     */
    private var courseWebUrl: String? = null
    private var isBookEntity: Boolean = false

    private var orgType: String = ""
    private var emailId: String? = null
    private var suggestType: String? = null
    private var isKakaoLoginEnabled = false
    /**
     * Facebook read-permission name that startFacebookLogin passes as the only requested
     * permission.
     */
    private val emailLoginType = "email"
    /**
     * Each of these three flags is true only when its config string equals "true", ignoring case.
     * applyPostPaymentVisibility shows the phone button only when all three are true.
     */
    private var isLoginWithOtp: Boolean = true
    private var isPrimaryFieldPhone: Boolean = false
    private var isUserMobileVerify: Boolean = false

    /**
     * Single view-model instance, scoped to the activity by viewModels(). getViewModel returns it,
     * so dispatches and the base class's state observation share it.
     */
    private val loginViewModel: LoginViewModel by viewModels()
    /**
     * Assigned in onCreate before readIntentExtras, which reads it directly; sessionUtility() is
     * used alongside it for the same session data.
     */
    lateinit var mSession: SessionUtility
    private val logTag = "LoginActivity"

    private var isSingleClickCheckout: Boolean = false
    /**
     * Starts from the USER_OBJ extra or an empty object. The login branches add type, email, name,
     * phone, token and flag fields for new or unverified users, and it travels onward as USER_OBJ.
     * GoogleAccountState success reads googleIdToken and authCode back out of it.
     */
    private var socialUserJson = JSONObject()
    /**
     * Full number with country prefix, e.g. "+919876543210". It is set from the PHONE_NUMBER extra
     * or by the Next handler, and forwarded after a phone OTP succeeds.
     */
    private var phoneNumber: String? = null
    /**
     * Empty until updateLoginUi copies the stored country code. The v2 Next handler compares it
     * with "IN" to decide whether phone input is allowed.
     */
    private var userCountryCode = ""
    private var isGoogleLoginEnabled = false
    private var isFbLoginEnabled = false

    /**
     * Assigned in onCreate before readIntentExtras, which already changes visibilities through it.
     */
    private lateinit var binding: ActivityLoginBinding

    /**
     * Returns the same instance held by the delegate, so events sent here reach the view model
     * whose state renderViewState receives.
     */
    override fun getViewModel(): LoginViewModel {
        return loginViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity()
        // The session must exist before readIntentExtras and updateLoginUi, which read mSession.
        mSession = SessionUtility.getInstance(this)
        // The binding must be set before any helper below touches a view.
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Presets the country picker from the stored country code; with no stored code the picker
        // keeps its own default.
        val countryCode = sessionUtility().getUserCountryCode()
        if (countryCode != null) {
            binding.countryCodePicker.setDefaultCountryUsingNameCodeAndApply(countryCode)
        }

        // Must run before updateLoginUi: that method reads isPhoneLoginV2, isSignUp,
        // isPostPayment, the provider flags and the suggest-login fields, which are set here.
        readIntentExtras()
        updateLoginUi()
        // Reads cartReady, goToTab and isBookEntity, so it must follow readIntentExtras. It calls
        // finish(), yet onCreate still runs the remaining setup on the finishing screen.
        redirectToSsoIfEnabled()
        AppUtils.configureWindow(this)
        setClickAndUIListeners()
        checkErrorMessage()
        setupTermsText()
        // Runs last so its post-payment hiding wins over the visibilities set by updateLoginUi.
        applyPostPaymentVisibility()

        // An optional "message" extra is shown once as a snackbar anchored on the login/sign-up
        // switch text.
        val message = intent.getStringExtra("message")
        if (message != null) {
            SnackbarHelper.show(this, binding.txtLoginSignup, message)
        }
    }

    /**
     * Reads intent extras, flags, booleans, and payload required by login flow.
     */
    private fun readIntentExtras() {
        // isPhoneCheckoutBlocked is read here at its initial value, because nothing earlier in
        // onCreate assigns it.
        isPhoneLoginV2 = sessionUtility().isPhoneLoginV2Enabled() && !isPhoneCheckoutBlocked
        // In v2 the country picker is made non-clickable, non-focusable and disabled, so the
        // country cannot be changed from this screen.
        if (isPhoneLoginV2) {
            disableLoginButton()
        }

        isSingleClickCheckout = intent.getBooleanExtra("IS_SINGLE_CLICK_CHECKOUT", false)
        triggerRegistration = intent.getBooleanExtra("trigger_registration", false)

        // USER_OBJ must hold JSON text; malformed text makes the JSONObject constructor throw and
        // onCreate fails.
        val userDetailsObjStr = intent.getStringExtra("USER_OBJ")
        if (userDetailsObjStr != null) {
            socialUserJson = JSONObject(userDetailsObjStr)
        }

        val phoneNumberObj = intent.getStringExtra("PHONE_NUMBER")
        if (phoneNumberObj != null) {
            phoneNumber = phoneNumberObj
        }
        isWebsiteV2 = sessionUtility().getNestedConfigBoolean("UIConfig", "websiteV2", false)
        goToTab = intent.getStringExtra("GO_TO_TAB")

        isSignUp = intent.getBooleanExtra("IS_SIGN_UP", false)
        // valueOf throws IllegalArgumentException for a GO_TO_TAB value that names no GoToTab
        // constant; a missing extra gives null and takes the else branch.
        when (goToTab?.let { GoToTab.valueOf(it) }) {

            // Live-session entry skips the form: the header and content stay invisible behind the
            // loader while the browser opens Google auth, and the result returns through
            // onNewIntent.
            GoToTab.LIVE_SESSIONS -> {
                isLiveSession = true
                binding.layoutHeader.visibility = View.INVISIBLE
                binding.layoutLoginContent.visibility = View.INVISIBLE
                binding.loader.progressView.visibility = View.VISIBLE
                provider = "google" // onNewIntent accepts the Google redirect only for this provider
                openGoogleAuthUrl()

            }

            else -> {
                binding.layoutHeader.visibility = View.VISIBLE
                binding.layoutLoginContent.visibility = View.VISIBLE
                // Outside sign-up mode, phone v2 and the new login UI both use the compact phone
                // layout, and every other case shows the classic option list. Sign-up always shows
                // the classic list.
                if (mSession.isPhoneLoginV2Enabled() && !isSignUp) {
                    binding.layoutLoginOptions.visibility = View.GONE
                    binding.layoutPhoneLoginV2.visibility = View.VISIBLE
                } else if (mSession.isNewLoginUiEnabled() && !isSignUp) {
                    binding.layoutLoginOptions.visibility = View.GONE
                    binding.layoutPhoneLoginV2.visibility = View.VISIBLE
                } else {
                    binding.layoutLoginOptions.visibility = View.VISIBLE
                    binding.layoutPhoneLoginV2.visibility = View.GONE

                }
                // The loader is hidden only in this branch; the live-session branch keeps it up
                // until the auth result arrives.
                binding.loader.progressView.visibility = View.GONE
            }
        }

        binding.tvAppName.text = getString(StringRes.app_name)
        isSuggestLogin = intent.getBooleanExtra("is_suggest_login", false)
        suggestType = intent.getStringExtra("suggest_type")
        isPostPayment = intent.getBooleanExtra("IS_POST_PAYMENT", false)
        emailId = intent.getStringExtra("EMAIL_ID")
        isFirstLogin = intent.getBooleanExtra("IS_FIRST", true)

        cartReady = intent.getStringExtra("IS_CART_READY")
        courseWebUrl = intent.getStringExtra("COURSE_WEB_URL")
        goToTab = intent.getStringExtra("GO_TO_TAB")
        isBookEntity = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false)

        orgType = sessionUtility().getOrgType()

        // A config value counts as on only when it equals "true" ignoring case, so "TRUE" enables
        // it and a missing or other value disables it.
        isLoginWithOtp = sessionUtility().getConfigString("loginWithOTP").equals("true", ignoreCase = true)
        isPrimaryFieldPhone =
            sessionUtility().getConfigString("primaryFieldPhone").equals("true", ignoreCase = true)
        isUserMobileVerify =
            sessionUtility().getConfigString("userMobileVerify").equals("true", ignoreCase = true)

        isGoogleLoginEnabled = sessionUtility().isConfigEnabled("loginWithGoogle")
        isKakaoLoginEnabled = sessionUtility().isConfigEnabled("defaultKakaoLoginEnabled")

        isFbLoginEnabled =
            sessionUtility().getConfigString("loginWithFb").equals("true", ignoreCase = true)

        // The Facebook SDK and its callback are set up only when Facebook login is enabled;
        // otherwise the manager fields stay null.
        if (isFbLoginEnabled) {
            initFacebookSdk()
        }
    }

    /**
     * When SSO is enabled, the login is handed to SSOActivity with the SSO login URL and this
     * screen finishes. LOGOUT_URL is added only for an is_logout launch, and COURSE_WEB_URL only
     * for book entities that carry one.
     */
    private fun redirectToSsoIfEnabled() {
        if (sessionUtility().getConfigBoolean("ssoEnabled", false)) {
            val ssoIntent = Intent(this, SSOActivity::class.java)
            ssoIntent.putExtra("IS_CART_READY", cartReady)
            ssoIntent.putExtra("GO_TO_TAB", goToTab)
            if (intent.getBooleanExtra("is_logout", false)) {
                ssoIntent.putExtra("LOGOUT_URL", sessionUtility().getConfigString("ssoLogoutUrl"))
            }
            if (isBookEntity && intent.hasExtra("COURSE_WEB_URL")) {
                ssoIntent.putExtra("COURSE_WEB_URL", intent.getStringExtra("COURSE_WEB_URL"))
            }
            ssoIntent.putExtra("URL", sessionUtility().getConfigString("ssoLoginUrl"))
            startActivity(ssoIntent)
            finish()
        }
    }

    /**
     * Shows an alert only for a non-empty ERROR_MESSAGE. toggleSignUpMode writes "" into the
     * restart intent, so a restarted screen does not show the same error again.
     */
    private fun checkErrorMessage() {
        val stringExtra = intent.getStringExtra("ERROR_MESSAGE")
        if (!stringExtra.isNullOrEmpty()) {
            ToastUtils.showAlert(
                this,
                appController().getLocalizedString(StringRes.error, "error"),
                stringExtra
            )
        }
    }

    /**
     * Applies and renders onboarding/auth UI state including CTA states, button visibility, and mode-specific text.
     */
    private fun updateLoginUi() {
        // Refreshes the country code that the v2 Next handler checks; "IN" allows phone input and
        // any other value allows email only.
        userCountryCode = mSession.getUserCountryCode()
        Log.d("country code", "setUI: country code is $userCountryCode")

        // In v2 mode only the combined input, Next button, terms text and optional skip button
        // stay visible. The early return below means applyLoginTexts and the suggest-login block
        // at the end of this method never run in this mode.
        if (isPhoneLoginV2) {
            binding.btnLoginPhoneNumberNext.text = resources.getString(StringRes.continue_btn)
            // Outside "IN" the hint asks for email only, which matches the Next handler rejecting
            // phone numbers there.
            if (sessionUtility().getUserCountryCode() != "IN") {
                binding.editEmailOrPhone.hint = appController()
                    .resources
                    .getString(StringRes.enter_email_hint)
            }
            // After payment the field is prefilled and locked: with the phone number in "IN", with
            // the email elsewhere. toString on a null value puts the text "null" into the field.
            if (isPostPayment && sessionUtility().getUserCountryCode() == "IN") {
                binding.editEmailOrPhone.setText(phoneNumber.toString())
                binding.editEmailOrPhone.isEnabled = false
            } else if (isPostPayment) {
                binding.editEmailOrPhone.setText(emailId.toString())
                binding.editEmailOrPhone.isEnabled = false
            }
            binding.tvMobileLoginTitle.text = appController().getLocalizedString(
                StringRes.signup_login_access,
                "signup_login_access"
            )
            binding.tvMobileLoginTitle.visibility = View.VISIBLE
            binding.tvLoginTitle.visibility = View.GONE
            binding.layoutLoginInput.visibility = View.VISIBLE
            binding.btnLoginPhoneNumberNext.visibility = View.VISIBLE
            binding.btnEmailLogin.visibility = View.GONE
            binding.btnGoogleLogin.visibility = View.GONE
            binding.btnFacebookLogin.visibility = View.GONE
            binding.btnPhoneLogin.visibility = View.GONE
            binding.layoutOrDivider.visibility = View.GONE
            binding.layoutSkip.visibility = View.GONE
            binding.layoutLoginSignupSwitchV2.visibility = View.GONE
            binding.layoutLoginSignupSwitch.visibility = View.GONE
            if (!isFbLoginEnabled) {
                binding.btnFacebookLogin.visibility = View.GONE
                binding.ivFacebookLogin.visibility = View.GONE
            }
            if (!isGoogleLoginEnabled) {
                binding.btnGoogleLogin.visibility = View.GONE
                binding.ivGoogleLogin.visibility = View.GONE
            }
            if (!isKakaoLoginEnabled) {
                binding.btnKakaoLogin.visibility = View.GONE
            }
            binding.layoutSuggestLogin.visibility = View.GONE
            binding.llGoogleLogin.visibility = View.VISIBLE
            binding.tvTermsPrivacyV2.visibility = View.VISIBLE
            binding.tvTermsPrivacy.visibility = View.GONE
            // The skip button shows only when the skipSignUpWelcomeScreen preference is set, the
            // is_galridex_app flag is false and the launch is not post-payment.
            if (sessionUtility().getBooleanPreference("skipSignUpWelcomeScreen", false) && !resources.getBoolean(
                    BoolRes.is_galridex_app
                ) && !isPostPayment
            ) {
                binding.btnSkipLogin.visibility = View.VISIBLE
            } else {
                binding.btnSkipLogin.visibility = View.GONE
            }

            binding.layoutSocialLogin.visibility = View.GONE
            binding.layoutPhoneLoginV2.visibility = View.VISIBLE
            return

        } else {
            // Classic sign-up layout: email, Google and Facebook buttons, plus a switch row that
            // reads "already have an account / log in". The per-provider checks after this branch
            // hide any disabled social button again.
            if (isSignUp) {
                binding.btnEmailLogin.visibility = View.VISIBLE
                binding.btnGoogleLogin.visibility = View.VISIBLE
                binding.btnFacebookLogin.visibility = View.VISIBLE
                binding.btnPhoneLogin.visibility = View.GONE
                binding.layoutSocialLogin.visibility = View.GONE
                binding.layoutLoginSignupSwitch.visibility = View.VISIBLE
                binding.tvTermsPrivacy.visibility = View.VISIBLE
                binding.layoutSkip.visibility = View.GONE
                binding.txtLoginSignupLabel.text = appController().getLocalizedString(
                    StringRes.already_have_an_account,
                    "already_have_an_account"
                )
                binding.txtLoginSignup.text = appController().getLocalizedString(StringRes.log_in_msg, "login")

                // The cast requires the switch row's parent to be a LinearLayoutCompat; any other
                // parent makes it throw ClassCastException. Here only an 8dp top margin is set.
                val layoutParams = binding.layoutLoginSignupSwitch.layoutParams as LinearLayoutCompat.LayoutParams
                layoutParams.setMargins(
                    0,
                    ToastUtils.dpToPx(8),
                    0,
                    0
                )
                binding.layoutLoginSignupSwitch.layoutParams = layoutParams

            } else if (mSession.isNewLoginUiEnabled()) {
                // New login UI: a phone field with the country picker, and a Compose row of social
                // icons under it.
                binding.layoutLoginOptions.visibility = View.GONE
                binding.layoutPhoneLoginV2.visibility = View.VISIBLE

                // Single-click checkout prefills the phone field. A "+91" number such as
                // "+919876543210" sets the picker to 91 and fills in "9876543210".
                if (isSingleClickCheckout && !phoneNumber.isNullOrEmpty()) {
                    if (phoneNumber!!.startsWith("+91")) {
                        binding.countryCodePicker.setCountryForPhoneCode(91)

                        val phoneNumberWithoutCode = phoneNumber!!.replace("+91", "")
                        binding.editProfilePhone.setText(phoneNumberWithoutCode)
                    } else {

                        // Extract country code from phone number using AppUtils
                        val countryCode = AppUtils.getCountryCode(
                            this,
                            phoneNumber
                        )

                        // Set country code in the CountryCodePicker
                        binding.countryCodePicker.setCountryForPhoneCode(
                            countryCode!!.replace("+", "").toString().toInt()
                        )

                        // Format the phone number
                        val formattedPhone: String = formatPhoneNumber(phoneNumber!!)

                        binding.editProfilePhone.setText(formattedPhone)
                    }
                }

                // Disposes the composition when the view tree's lifecycle is destroyed rather than
                // when the view detaches.
                binding.composeSocialLogin.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                // True until the first option is placed; spacers only go between options
                var isFirstOption = true

                binding.composeSocialLogin.setContent {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        // Icons appear in the order Google, Facebook, email, and email is always
                        // present. Each has weight 1f, so they share the row width equally with
                        // 16dp spacers only between them; with both social options on, the row is
                        // Google, spacer, Facebook, spacer, email.
                        if (isGoogleLoginEnabled) {
                            SocialLoginOption(
                                modifier = Modifier
                                    .weight(1f)
                                    .align(Alignment.CenterVertically),
                                icon = DrawableRes.ic_logo_google,
                                onClick = { startGoogleLogin() }
                            )
                            isFirstOption = false
                        }
                        if (isFbLoginEnabled) {
                            if (!isFirstOption) {
                                Spacer(
                                    modifier = Modifier.width(16.dp)
                                )
                            }
                            SocialLoginOption(
                                modifier = Modifier
                                    .weight(1f)
                                    .align(Alignment.CenterVertically),
                                icon = DrawableRes.ic_logo_fb,
                                onClick = { startFacebookLogin() }
                            )

                            isFirstOption = false
                        }
                        if (!isFirstOption) {
                            Spacer(
                                modifier = Modifier.width(16.dp)
                            )
                        }
                        SocialLoginOption(
                            modifier = Modifier
                                .weight(1f)
                                .align(Alignment.CenterVertically),
                            icon = DrawableRes.ic_email_new,
                            onClick = { startEmailLogin() }
                        )
                    }
                }

                // The new UI reuses the mobile title as a black "welcome back" heading.
                binding.tvMobileLoginTitle.text = resources.getString(StringRes.welcome_back_msg)
                binding.tvMobileLoginTitle.setTextColor(ContextCompat.getColor(this, ColorRes.black))

            } else {

                // Classic login layout. With OTP login on, the phone button shows, and the email
                // button is replaced by the social row whenever Google or Facebook is enabled.
                // With OTP off, the email, Google and Facebook buttons all show.
                binding.layoutLoginOptions.visibility = View.VISIBLE
                binding.layoutPhoneLoginV2.visibility = View.GONE
                binding.tvTermsPrivacy.visibility = View.GONE
                if (isLoginWithOtp) {
                    binding.btnPhoneLogin.visibility = View.VISIBLE
                    binding.btnEmailLogin.visibility = View.VISIBLE

                    binding.btnGoogleLogin.visibility = View.GONE
                    binding.btnFacebookLogin.visibility = View.GONE

                    if (!isGoogleLoginEnabled && !isFbLoginEnabled) {
                        binding.btnEmailLogin.visibility = View.VISIBLE
                        binding.layoutSocialLogin.visibility = View.GONE
                    } else {
                        binding.btnEmailLogin.visibility = View.GONE
                        binding.layoutSocialLogin.visibility = View.VISIBLE
                    }
                } else {
                    binding.btnPhoneLogin.visibility = View.GONE
                    binding.btnEmailLogin.visibility = View.VISIBLE
                    binding.btnGoogleLogin.visibility = View.VISIBLE
                    binding.btnFacebookLogin.visibility = View.VISIBLE
                    binding.layoutSocialLogin.visibility = View.GONE
                }


                // The skip row and the sign-up switch are shown as alternatives. The skip row wins
                // when the skipSignUpWelcomeScreen preference is set and this is not the
                // is_galridex_app build.
                if (sessionUtility().getBooleanPreference("skipSignUpWelcomeScreen", false) && !resources.getBoolean(
                        BoolRes.is_galridex_app
                    )
                ) {
                    binding.layoutSkip.visibility = View.VISIBLE
                    binding.layoutLoginSignupSwitch.visibility = View.GONE
                } else {
                    binding.layoutSkip.visibility = View.GONE
                    binding.layoutLoginSignupSwitch.visibility = View.VISIBLE
                    // Same LinearLayoutCompat cast as the sign-up branch, with an extra 70dp
                    // bottom margin under the switch.
                    val layoutParams = binding.layoutLoginSignupSwitch.layoutParams as LinearLayoutCompat.LayoutParams
                    layoutParams.setMargins(
                        0,
                        ToastUtils.dpToPx(8),
                        0,
                        ToastUtils.dpToPx(70)
                    )
                    binding.layoutLoginSignupSwitch.layoutParams = layoutParams

                    binding.txtLoginSignupLabel.text = appController().getLocalizedString(
                        StringRes.signup_label,
                        "signup_label"
                    )
                    binding.txtLoginSignup.text = appController().getLocalizedString(StringRes.signup_, "signup_")

                }


            }

            // These hides run after every branch above, so a provider disabled in config ends up
            // hidden even where a branch made its button visible; for example, sign-up with
            // Facebook off ends with btnFacebookLogin GONE.
            if (!isFbLoginEnabled) {
                binding.btnFacebookLogin.visibility = View.GONE
                binding.ivFacebookLogin.visibility = View.GONE
            }
            if (!isGoogleLoginEnabled) {
                binding.btnGoogleLogin.visibility = View.GONE
                binding.ivGoogleLogin.visibility = View.GONE
            }
            if (!isKakaoLoginEnabled) {
                binding.btnKakaoLogin.visibility = View.GONE
            }
        }

        // Sets the localized button labels after the visibility choices; in login mode it changes
        // no text on the Google or Kakao buttons.
        applyLoginTexts()

        // Suggest login, for non-sign-up only: "emailOtp" and "google" both offer a Google button
        // and hide the regular Google button, "fb" offers Facebook and hides the Facebook button,
        // and any other value or null hides the banner. The email button is relabeled to email OTP
        // in every case.
        if (isSuggestLogin && !isSignUp) {
            binding.btnEmailLogin.text = appController().getLocalizedString(
                StringRes.login_with_email_otp,
                "login_with_email_otp"
            )

            if (suggestType.equals("emailOtp")) {
                binding.tvSuggestLogin.text = appController().getLocalizedString(
                    StringRes.suggest_email_otp_login,
                    "suggest_email_otp_login"
                )
                binding.btnSuggestedLogin.text = appController().getLocalizedString(
                    StringRes.login_with_google,
                    "login_with_google"
                )
                binding.btnSuggestedLogin.icon = getDrawable(DrawableRes.ic_logo_google)

                binding.btnGoogleLogin.visibility = View.GONE
                binding.layoutSuggestLogin.visibility = View.VISIBLE
            } else if (suggestType.equals("google")) {
                binding.tvSuggestLogin.text = appController().getLocalizedString(
                    StringRes.suggest_google_login,
                    "suggest_google_login"
                )
                binding.btnSuggestedLogin.text = appController().getLocalizedString(
                    StringRes.login_with_google,
                    "login_with_google"
                )
                binding.btnSuggestedLogin.icon = getDrawable(DrawableRes.ic_logo_google)

                binding.btnGoogleLogin.visibility = View.GONE
                binding.layoutSuggestLogin.visibility = View.VISIBLE
            } else if (suggestType.equals("fb")) {
                binding.tvSuggestLogin.text = appController().getLocalizedString(
                    StringRes.suggest_fb_login, "suggest_fb_login"
                )
                binding.btnSuggestedLogin.text = appController().getLocalizedString(
                    StringRes.login_with_facebook, "login_with_facebook"
                )
                binding.btnSuggestedLogin.icon = getDrawable(DrawableRes.ic_logo_fb)

                binding.btnFacebookLogin.visibility = View.GONE
                binding.layoutSuggestLogin.visibility = View.VISIBLE
            } else {
                binding.layoutSuggestLogin.visibility = View.GONE
            }

        } else {
            binding.layoutSuggestLogin.visibility = View.GONE
        }


    }

    private fun setupTermsText() {
        var mainUrl = mSession.getBaseUrl()!!
        if (!mainUrl.startsWith("http")) {
            mainUrl = "https://${mSession.getBaseUrl()}"
        }
        var termsofuse = "$mainUrl/termsofuse?mobile"
        var privacypolicy = "$mainUrl/privacypolicy?mobile"

        val message = getString(
            StringRes.by_continuing_you_agree_to_our_terms_of_service_and_privacy_policy
        )
        val spannableString = SpannableString(message)

        // Fixed character offsets into the localized message, with the end index exclusive:
        // characters 32–47 become the terms link and 53–66 the privacy link. The translation must
        // put those words at these positions, and a message shorter than 67 characters makes
        // setSpan throw IndexOutOfBoundsException.
        val termsOfUseStart = 32
        val termsOfUseEnd = 48
        val privacyPolicyStart = 53
        val privacyPolicyEnd = 67
        // Each link opens its page in a custom tab when AppUtils provides one, and otherwise in
        // WebviewActivity with a localized title.
        val clickableSpanTermsOfUse = object : ClickableSpan() {
            override fun onClick(widget: View) {

                val customTabsIntent = AppUtils.getCustomTabsIntent(this@LoginActivity)
                if (customTabsIntent != null) {
                    customTabsIntent.launchUrl(this@LoginActivity, Uri.parse(termsofuse))
                } else {
                    val intent =
                        Intent(this@LoginActivity, WebviewActivity::class.java)
                    intent.putExtra("TITLE", getString(StringRes.termsofuse))
                    intent.putExtra("URL", termsofuse)
                    this@LoginActivity.startActivity(intent)
                }
            }
        }
        val clickableSpanPrivacy = object : ClickableSpan() {
            override fun onClick(widget: View) {

                val customTabsIntent = AppUtils.getCustomTabsIntent(this@LoginActivity)
                if (customTabsIntent != null) {
                    customTabsIntent.launchUrl(this@LoginActivity, Uri.parse(privacypolicy))
                } else {
                    val intent =
                        Intent(this@LoginActivity, WebviewActivity::class.java)
                    intent.putExtra("TITLE", getString(StringRes.privacypolicy))
                    intent.putExtra("URL", privacypolicy)
                    this@LoginActivity.startActivity(intent)
                }
            }

        }

        spannableString.setSpan(
            clickableSpanTermsOfUse,
            termsOfUseStart,
            termsOfUseEnd,
            0
        )
        spannableString.setSpan(
            clickableSpanPrivacy,
            privacyPolicyStart,
            privacyPolicyEnd,
            0
        )

        // Underlines cover the same ranges as the click spans, so the visible links match the
        // tappable areas.
        spannableString.setSpan(
            UnderlineSpan(),
            termsOfUseStart,
            termsOfUseEnd,
            0
        )
        spannableString.setSpan(
            UnderlineSpan(),
            privacyPolicyStart,
            privacyPolicyEnd,
            0
        )

        // Without LinkMovementMethod, a TextView does not pass taps to ClickableSpans.
        binding.tvTermsPrivacy.setMovementMethod(LinkMovementMethod.getInstance())
        binding.tvTermsPrivacy.setText(spannableString, TextView.BufferType.SPANNABLE)
        binding.tvTermsPrivacy.setSelected(true)

        // Both terms views get the same text; updateLoginUi decides which of them is visible.
        binding.tvTermsPrivacyV2.setMovementMethod(LinkMovementMethod.getInstance())
        binding.tvTermsPrivacyV2.setText(spannableString, TextView.BufferType.SPANNABLE)
        binding.tvTermsPrivacyV2.setSelected(true)
    }

    /**
     * Derives the country code from the full number and lets AppUtils format the number for it.
     */
    private fun formatPhoneNumber(phoneNumber: String): String {
        val countryCode = AppUtils.getCountryCode(this, phoneNumber)

        return AppUtils.getFormattedPhoneNumber(
            phoneNumber,
            countryCode
        )
    }

    /**
     * Returns "email" or "phone" for a valid input, or null when the input is neither.
     */
    private fun detectLoginType(input: String): String? {
        val trimmedInput = input.trim()
        // Email is tested on the trimmed text. Phone is tested after dropping a leading "+91" and
        // then, when more than ten digits remain, a leading "91": "+919876543210" and
        // "919876543210" both become "9876543210".
        val phoneDigits = trimmedInput.removePrefix("+91").let { if (it.length > 10) it.removePrefix("91") else it }
        // Email is tested first, so input that passes both checks counts as email. Input that
        // passes neither, such as "abc" or an empty string, returns null, and the Next handler
        // then shows a validation snackbar.
        return if (StringValidator.isValidEmail(trimmedInput)) {
            "email"
        } else if (StringValidator.getInstance().isValidPhoneNumber(phoneDigits)) {
            "phone"
        } else {
            null
        }
    }

    /**
     * Chooses between sign-up and login wording for each button. With websiteV2 on, the email
     * button uses the email-OTP wording.
     */
    private fun applyLoginTexts() {
        if (isSignUp) {
            binding.btnPhoneLogin.text = appController().getLocalizedString(
                StringRes.sign_up_with_phone_number,
                "sign_up_with_phone_number"
            )
            if (isWebsiteV2) {
                binding.btnEmailLogin.text = appController().getLocalizedString(
                    StringRes.sign_up_with_email_otp,
                    "sign_up_with_email_otp"
                )
            } else {
                binding.btnEmailLogin.text = appController().getLocalizedString(
                    StringRes.sign_up_with_email,
                    "sign_up_with_email"
                )
            }
            binding.btnFacebookLogin.text = appController().getLocalizedString(
                StringRes.sign_up_with_facebook,
                "sign_up_with_facebook"
            )
            binding.btnGoogleLogin.text = appController().getLocalizedString(
                StringRes.sign_up_with_google,
                "sign_up_with_google"
            )
            binding.btnKakaoLogin.text = appController().getLocalizedString(
                StringRes.sign_up_with_kakao,
                "sign_up_with_kakao"
            )

        } else {
            binding.btnPhoneLogin.text = appController().getLocalizedString(
                StringRes.login_with_phone_number,
                "login_with_phone_number"
            )
            if (isWebsiteV2) {
                binding.btnEmailLogin.text = appController().getLocalizedString(
                    StringRes.login_with_email_otp,
                    "login_with_email_otp"
                )
            } else {
                binding.btnEmailLogin.text = appController().getLocalizedString(
                    StringRes.login_with_email,
                    "login_with_email"
                )
            }
            binding.btnFacebookLogin.text = appController().getLocalizedString(
                StringRes.login_with_facebook,
                "login_with_facebook"
            )

        }

        binding.tvOrContinueWith.text = appController().getLocalizedString(
            StringRes.or_continue_with,
            "or_continue_with"
        )
        binding.tvSkipForNow.text = appController().getLocalizedString(
            StringRes.skip_for_now,
            "skip_for_now"
        )
        binding.tvEmailVerificationTitle.text = appController().getLocalizedString(
            StringRes.email_verification,
            "email_verification"
        )
        binding.tvKakaoEmailVerificationMessage.text = appController().getLocalizedString(
            StringRes.we_couldn_t_confirm_your_email_through_kakao_login_to_continue_please_verify_your_email,
            "we_couldn_t_confirm_your_email_through_kakao_login_to_continue_please_verify_your_email"
        )


    }

    /**
     * Runs only outside phone v2. It hides the switch, skip and terms rows; the terms row is
     * INVISIBLE and so still takes up space. The phone button stays only when OTP login, phone as
     * primary field and mobile verification are all enabled; otherwise the post-payment hint
     * replaces it.
     */
    private fun applyPostPaymentVisibility() {
        if (isPostPayment && !isPhoneLoginV2) {
            binding.layoutLoginSignupSwitch.visibility = View.GONE
            binding.layoutSkip.visibility = View.GONE
            binding.tvTermsPrivacy.visibility = View.INVISIBLE
            if (isLoginWithOtp && isPrimaryFieldPhone && isUserMobileVerify
            ) {
                binding.btnPhoneLogin.visibility = View.VISIBLE
            } else {
                binding.btnPhoneLogin.visibility = View.GONE
                binding.layoutPostPaymentHint.visibility = View.VISIBLE
            }
            if (isPhoneLoginV2 && sessionUtility().getUserCountryCode() != "IN") {
                binding.btnPhoneLogin.visibility = View.GONE
            }
        }
    }

    /**
     * Locks the country picker in three ways, so it can neither be tapped nor focused. The
     * email-or-phone field is disabled too when isPostPayment is already true at the time of the
     * call.
     */
    private fun disableLoginButton() {
        binding.countryCodePicker.isClickable = false
        binding.countryCodePicker.isFocusable = false
        binding.countryCodePicker.isEnabled = false

        if (isPostPayment) {
            binding.editEmailOrPhone.isEnabled = false
        }
    }

    /**
     * Logs the chosen method as "sign_up" or "login" before navigating.
     */
    private fun startEmailLogin() {
        AnalyticsTracker.trackLoginMethod(if (isSignUp) "sign_up" else "login", "email")
        navigateToEmailLogin()
    }

    /**
     * Clears the Kakao token so the later token choice in SocialState.Success falls to the
     * Facebook token. The result comes back through onActivityResult into the callback registered
     * in initFacebookSdk; if Facebook login is disabled the manager is null and nothing happens.
     */
    private fun startFacebookLogin() {
        kakaoAccessToken = ""
        provider = "fb"
        AnalyticsTracker.trackLoginMethod(
            if (isSignUp) "sign_up" else "login",
            "facebook"
        )

        facebookLoginManager?.logInWithReadPermissions(
            this,
            Arrays.asList(emailLoginType)
        )
    }

    /**
     * The provider must be "google" before the browser opens, because onNewIntent accepts the
     * id_token/code redirect only for that provider.
     */
    private fun startGoogleLogin() {
        kakaoAccessToken = ""
        provider = "google"
        AnalyticsTracker.trackLoginMethod(
            if (isSignUp) "sign_up" else "login",
            AnalyticsTracker.googleLoginMethod()
        )
        openGoogleAuthUrl()
    }

    /**
     * Opens the Kakao auth page in a custom tab. The click listener sets provider to "kakao"
     * first, so the returning redirect's "code" is routed to dispatchKakaoLogin. Without
     * custom-tab support the user is asked to log in by email instead.
     */
    private fun startKakaoLogin() {
        var mainUrl = sessionUtility().getBaseUrl()!!
        if (!mainUrl.startsWith("http")) {
            mainUrl = "https://${sessionUtility().getBaseUrl()}"
        }

        val authUrl =
            "$mainUrl/public/kakao/authenticate?redirectUrl=appscheme://auth.example"

        Log.d(logTag, "setClickAndUIListeners: $authUrl")

        // Try to open in a custom tab if available
        val intent = AppUtils.getCustomTabsIntent(this)
        if (intent != null) {
            intent.launchUrl(this, Uri.parse(authUrl))
        } else {
            ToastUtils.showToast(
                appController().getLocalizedString(
                    StringRes.please_login_via_email,
                    "please_login_via_email"
                )
            )
        }
    }

    /**
     * Restarts this screen in the other mode by finishing and relaunching with the same intent
     * object, so every original extra survives. ERROR_MESSAGE is blanked and IS_FIRST is inverted:
     * a first screen with IS_FIRST true slides forward and launches the next screen with false,
     * which then slides in reverse.
     */
    private fun toggleSignUpMode(signUp: Boolean) {
        if (signUp) {
            AnalyticsTracker.trackEvent(AnalyticsTracker.AnalyticsProvider.signUpClicked)
        } else {
            AnalyticsTracker.trackEvent(AnalyticsTracker.AnalyticsProvider.loginClicked)
        }
        val restartIntent = intent
        restartIntent.putExtra("ERROR_MESSAGE", "")
        restartIntent.putExtra("IS_SIGN_UP", signUp)
        restartIntent.putExtra("IS_FIRST", !isFirstLogin)
        finish()
        startActivity(restartIntent)
        if (isFirstLogin) {
            overridePendingTransition(AnimRes.slide_in, AnimRes.slide_out)
        } else {
            overridePendingTransition(AnimRes.reverse_slide_in, AnimRes.reverse_slide_out)
        }
    }

    /**
     * Registers click listeners and maps user interactions to feature methods/navigation.
     */
    private fun setClickAndUIListeners() {
        // Phone V2 Login button
        binding.btnLoginPhoneNumberNext.debounceClick {
            // Clears any auth token, session token and user type before a new attempt, except
            // after payment, when the existing session is kept.
            if (!isPostPayment) {
                appController().setAuthToken("")
                appController().setSessionToken("")
                appController().setUserType("")
            }
            if (isPhoneLoginV2) {


                // v2 path: a single field that may hold an email or a phone number;
                // detectLoginType decides which.
                val input = binding.editEmailOrPhone.text.toString()
                inputType = detectLoginType(input)

                if (inputType != null) {
                    // Phone numbers are accepted only when the stored country code is "IN";
                    // elsewhere the field must hold an email.
                    if (inputType == "phone" && userCountryCode != "IN") {
                        SnackbarHelper.show(
                            this,
                            binding.llGoogleLogin,
                            "Please enter a valid email"
                        )
                        return@debounceClick
                    }

                    if (inputType == "phone") {
                        // Uses the same normalisation as detectLoginType, so "919876543210",
                        // "+919876543210" and "9876543210" are all sent as "+919876543210". The
                        // OTP result arrives in the otpState branch of renderViewState.
                        val phoneNumber =
                            binding.editEmailOrPhone.text.toString().trim().removePrefix("+91")
                                .let { if (it.length > 10) it.removePrefix("91") else it }

                        this.phoneNumber = "+91$phoneNumber"
                        getViewModel().dispatch(
                            LoginEvent.OtpRequest(
                                phoneNumber = this.phoneNumber,
                                tenant = "YOUR_OTP_TENANT_ID",
                                isNewOtp = true,
                                isEmailLogin = false,
                                hashFlag = true
                            )
                        )
                    } else {

                        // After payment outside "IN", email users skip the OTP request: to
                        // CreateNewAccountActivity when sign-up fields are required, otherwise to
                        // EmailPhoneLoginActivity with the stored email.
                        if (isPostPayment && userCountryCode != "IN") {
                            if (sessionUtility().getSignUpFieldRequired()) {
                                startActivity(
                                    Intent(this, CreateNewAccountActivity::class.java)
                                        .putExtras(intent.extras ?: Bundle())
                                        .putExtra(
                                            "INPUT_TYPE",
                                            inputType
                                        )
                                )
                                return@debounceClick
                            }
                        }

                        if (isPostPayment && userCountryCode != "IN" && !sessionUtility().getSignUpFieldRequired()) {

                            startActivity(
                                Intent(this, EmailPhoneLoginActivity::class.java)
                                    .putExtras(intent.extras ?: Bundle())
                                    .putExtra(
                                        "IS_EMAIL_LOGIN",
                                        true
                                    )
                                    .putExtra(
                                        "EMAIL_ID",
                                        emailId
                                    )
                                    .putExtra(
                                        "INPUT_TYPE",
                                        inputType
                                    )
                            )
                        } else {
                            // Email OTP request. The backend's flowType in the reply decides
                            // between the sign-up and login screens in the OTP success branch.
                            val email = binding.editEmailOrPhone.text.toString().trim()
                            getViewModel().dispatch(
                                LoginEvent.OtpRequest(
                                    phoneNumber = null,
                                    tenant = "YOUR_OTP_TENANT_ID",
                                    isNewOtp = true,
                                    isEmailLogin = false,
                                    email = email,
                                    hashFlag = true
                                )
                            )
                        }
                    }


                } else {
                    // The validation message matches what the country allows: email or phone in
                    // "IN", email only elsewhere.
                    if (userCountryCode == "IN") {
                        SnackbarHelper.show(
                            this,
                            binding.llGoogleLogin,
                            "Please enter a valid email or phone number"
                        )
                    } else {
                        SnackbarHelper.show(
                            this,
                            binding.llGoogleLogin,
                            "Please enter a valid email"
                        )
                    }
                }

            } else {
                // Classic new-UI phone path: the number must be non-empty and at least 5
                // characters. It is then joined to the picker's code, e.g. "+44" and "7700900123"
                // give "+447700900123".
                val phoneNumber = binding.editProfilePhone.text.toString()
                if (phoneNumber.isEmpty()) {
                    ToastUtils.showToast(
                        appController().getLocalizedString(
                            StringRes.please_enter_your_mobile_number,
                            "please_enter_your_mobile_number"
                        )
                    )
                    return@debounceClick
                }
                if (phoneNumber.length < 5) {
                    ToastUtils.showToast(
                        appController().getLocalizedString(
                            StringRes.please_enter_a_valid_mobile_number,
                            "please_enter_a_valid_mobile_number"
                        )
                    )
                    return@debounceClick
                }
                this@LoginActivity.phoneNumber =
                    "${binding.countryCodePicker.getSelectedCountryCodeWithPlus()}${binding.editProfilePhone.text}"
                inputType = "phone"
                sendPhoneOtp("${binding.countryCodePicker.getSelectedCountryCodeWithPlus()}${binding.editProfilePhone.text}")
            }
        }

        // Phone input change listener
        binding.editProfilePhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Any edit hides the OTP error and shows the title again, undoing the swap made when
            // an OTP request fails.
            override fun afterTextChanged(s: Editable?) {
                if (binding.tvMobileLoginTitle.visibility != View.VISIBLE) {
                    binding.tvMobileLoginTitle.visibility = View.VISIBLE
                    binding.tvMobileLoginError.visibility = View.GONE
                }
            }
        })

        binding.btnGetStarted.setOnClickListener {
            toggleSignUpMode(true)
        }

        binding.btnSkip.setOnClickListener {
            AnalyticsTracker.trackEvent(
                AnalyticsTracker.AnalyticsProvider.skipClicked
            )
            goToHome()
        }

        binding.btnSkipLogin.setOnClickListener {
            AnalyticsTracker.trackEvent(
                AnalyticsTracker.AnalyticsProvider.skipClicked
            )
            // Skipping from the v2 layout also resets the stored skip-login data before going
            // home.
            mSession.setSkipLoginData("")
            goToHome()
        }

        // ======================= Suggest Login Listeners =======================

        // Full card click action
        binding.llGoogleLogin.setOnClickListener {
            // The card, the suggestion button and btnGoogleLogin all forward to ivGoogleLogin, so
            // every Google entry point runs the same startGoogleLogin.
            binding.ivGoogleLogin.performClick()
        }

        // Suggestion button click action
        binding.btnSuggestedLogin.setOnClickListener {
            // "emailOtp" and "google" suggestions both start Google login, "fb" starts Facebook,
            // and any other value does nothing.
            if (suggestType.equals("emailOtp") ||
                suggestType.equals("google")
            ) {
                binding.ivGoogleLogin.performClick()
            } else if (suggestType.equals("fb")) {
                binding.ivFacebookLogin.performClick()
            }
        }

        // ======================= Social Login Listeners =======================

        // Kakao Login
        binding.btnKakaoLogin.setOnClickListener {
            // The provider must be set before the browser opens, because onNewIntent checks it
            // when the Kakao redirect returns.
            provider = "kakao"
            startKakaoLogin()
        }

        // Google Login
        binding.btnGoogleLogin.setOnClickListener {
            binding.ivGoogleLogin.performClick()
        }

        binding.ivGoogleLogin.setOnClickListener {
            startGoogleLogin()
        }

        // Skip
        binding.tvSkipForNow.setOnClickListener {
            AnalyticsTracker.trackEvent(
                AnalyticsTracker.AnalyticsProvider.skipClicked
            )
            goToHome()
        }

        // Facebook Login
        binding.btnFacebookLogin.setOnClickListener {
            binding.ivFacebookLogin.performClick()
        }

        binding.ivFacebookLogin.setOnClickListener {
            startFacebookLogin()
        }

        // Email Login
        binding.btnEmailLogin.setOnClickListener {
            binding.ivEmailLogin.performClick()
        }

        binding.ivEmailLogin.setOnClickListener {
            startEmailLogin()
        }

        // Phone Login
        binding.btnPhoneLogin.setOnClickListener {
            // In v2 the phone button opens account creation in phone mode. In the classic UI it
            // logs the method and opens the phone login screen, passing along all launch extras.
            if (isPhoneLoginV2) {
                startActivity(
                    Intent(this, CreateNewAccountActivity::class.java)
                        .putExtras(intent.extras ?: Bundle())
                        .putExtra("IS_LOGIN_PHONE_V2", true)
                )

            } else {
                AnalyticsTracker.trackLoginMethod(
                    if (isSignUp) "sign_up" else "login",
                    "phone"
                )
                startActivity(
                    Intent(this, EmailPhoneLoginActivity::class.java)
                        .putExtras(intent.extras ?: Bundle())
                        .putExtra("IS_LOGIN_PHONE", true)
                )
            }
        }

        binding.btnCreateAccount.setOnClickListener {
            toggleSignUpMode(true)
        }

        // ======================= Login / Sign Up Switch =======================

        binding.layoutLoginSignupSwitch.setOnClickListener {
            // Both switch rows flip the current mode through a full restart of this screen.
            toggleSignUpMode(!isSignUp)
        }

        binding.layoutLoginSignupSwitchV2.setOnClickListener {
            toggleSignUpMode(!isSignUp)
        }
    }

    /**
     * Renders the view state and updates Activity UI/navigation.
     */
    override fun renderViewState(viewState: LoginState) {

        // Parses the auth response once into UserModel and, on success, stores the login token and
        // the raw JSON before deciding where to go. A JSON "null" body parses to null, and the let
        // then skips everything.
        viewState.authState?.let { authState ->

            when (authState) {

                is AuthState.Success -> {

                    binding.loader.progressView.visibility = View.GONE
                    val gson = Gson()
                    val userModel =
                        gson.fromJson(authState.data, UserModel::class.java)

                    userModel?.let {

                        sessionUtility().setLoginToken(it.loginToken)
                        sessionUtility().setUserJson(authState.data)
                        AnalyticsTracker.trackLoginSuccess()
                        // A fresh-login mark is set only for logins, not sign-ups.
                        if (!isSignUp) {
                            sessionUtility().setFreshLogin(true)
                        }

                        // A v2 user whose signUp is false is marked as having an incomplete
                        // profile. In "IN" they go to phone verification with
                        // phoneOTPLoginUnverified set, elsewhere to custom fields. The return
                        // without finish keeps this screen on the back stack.
                        if (userModel.signUp != null && !userModel.signUp && isPhoneLoginV2) {
                            sessionUtility().setProfileComplete(false)
                            if (sessionUtility().getUserCountryCode() == "IN") {
                                socialUserJson.put(
                                    "phoneOTPLoginUnverified",
                                    true
                                )

                                val nextIntent = Intent(this@LoginActivity, EmailPhoneLoginActivity::class.java)
                                    .putExtras(intent.extras ?: Bundle())
                                    .putExtras(intent)
                                    .putExtra("USER_OBJ", socialUserJson.toString())
                                    .putExtra("IS_SOCIAL_LOGIN", true)
                                    .putExtra("UPDATE_PROFILE", true)
                                    .putExtra("PHONE_NUMBER", socialUserJson.optString("phone", ""))
                                    .putExtra("SIGN_UP_FIELD_REQUIRED", true)

                                startActivity(nextIntent)

                            } else {
                                val nextIntent =
                                    Intent(this@LoginActivity, CustomFieldsActivity::class.java)
                                        .putExtras(intent.extras ?: Bundle())
                                        .putExtras(intent)
                                        .putExtra("USER_OBJ", socialUserJson.toString())
                                        .putExtra("SIGN_UP_FIELD_REQUIRED", true)

                                startActivity(nextIntent)
                            }
                            return
                        }

                        // finish() only marks the screen to close, so the analytics calls and
                        // startActivity calls below still run.
                        finish()
                        // Segment identify and a user_sign_in event are sent only when analytics
                        // is enabled. createdAt is the current time as day/month/year with 12-hour
                        // time and an am/pm marker.
                        if (appController().isAnalyticsEnabled()) {
                            Analytics.with(this@LoginActivity).identify(
                                /* newId = */ appController().getUserId_2(),
                                /* traits = */ Traits().putEmail(sessionUtility().getUserEmail())
                                    .putName(sessionUtility().getUserDetail("fname"))
                                    .putPhone(sessionUtility().getUserDetail("phone"))
                                    .putCreatedAt(
                                        AppUtils.formatDate(
                                            System.currentTimeMillis(),
                                            "dd/MM/yyyy hh:mm aaa"
                                        )
                                    ),
                                /* options = */ null
                            )

                            Analytics.with(this@LoginActivity).track(
                                /* event = */ "user_sign_in",
                                /* properties = */ Properties()
                                    .putValue("userId", appController().getUserId_2())
                                    .putValue(
                                        "createdAt",
                                        AppUtils.formatDate(
                                            System.currentTimeMillis(),
                                            "dd/MM/yyyy hh:mm aaa"
                                        )
                                    )
                                    .putValue(
                                        "deviceCategory",
                                        sessionUtility().getPreference("device_category")
                                    )
                                    .putValue("deviceType", "Android")
                            )
                        }

                        // With no stored books path, the download folder is switched to its hidden
                        // form: ".../Download" becomes ".../.Download", and replace changes every
                        // "Download" in the path. Only when the user's folder exists and
                        // cleanCourseFolder reports success is the path saved and the migration
                        // marked. A null folder path makes the !! throw.
                        val extractedCoursesFolderPath: String = sessionUtility().getDownloadedBooksBasePath("")
                        if (extractedCoursesFolderPath.isEmpty()) {
                            var downloadFolder: String? = ZipExtractor.getDownloadFolderPath(this@LoginActivity)
                            if (!downloadFolder!!.endsWith(".Download")) {
                                downloadFolder = downloadFolder.replace("Download", ".Download")
                            }
                            val courseFolderPath = "${downloadFolder}/${appController().getUserId_2()}"
                            val courseFolder = File(courseFolderPath)

                            if (courseFolder.exists() && AppUtils.cleanCourseFolder(courseFolder)) {
                                sessionUtility().setDownloadedBooksBasePath(downloadFolder, "")
                                sessionUtility().markDownloadsMigrated()
                            }
                        } else {
                            // With a stored path, the user id is appended unless the path already
                            // ends with it. The folder is cleaned when it holds more second-level
                            // folders than the user's course count; with a count of 3 and 5
                            // folders on disk, it is cleaned.
                            val userCourseCount = ZipExtractor.getUserCourseCount(sessionUtility())
                            val basePath: String = sessionUtility().getDownloadedBooksBasePath("")
                            val userId: String = appController().getUserId_2()
                            val courseFolderPath = if (!basePath.endsWith(userId)) {
                                "${sessionUtility().getDownloadedBooksBasePath("")}/${appController().getUserId_2()}"
                            } else {
                                basePath
                            }
                            val courseFolder = File(courseFolderPath)

                            if (courseFolder.exists() && countUserFolders(courseFolder) > userCourseCount) {
                                AppUtils.cleanCourseFolder(courseFolder)
                            }
                        }

                        // Live sessions: if the launch came from a live session with an EMAIL_ID
                        // that differs from the logged-in email, the post-payment screen opens
                        // with its bottom sheet. A matching email shows the bottom sheet with
                        // ORDER_ID on the landing page, and any other launch asks the landing page
                        // to trigger registration.
                        if (isLiveSession) {
                            var showBottomSheet = false
                            if (intent.hasExtra("EMAIL_ID") &&
                                intent.getStringExtra("source").equals("livesession")
                            ) {

                                val currentLoggedInEmail =
                                    intent.getStringExtra("EMAIL_ID")
                                val loggedInEmail = sessionUtility().getUserEmail()

                                if (!loggedInEmail.equals(currentLoggedInEmail)) {
                                    startActivity(
                                        Intent(
                                            this@LoginActivity,
                                            LiveSessionsPostPaymentActivity::class.java
                                        )
                                            .putExtras(
                                                intent.extras ?: Bundle()
                                            )
                                            .putExtra("show_bottom_sheet", true)
                                    )
                                    finish()
                                    return
                                }
                                showBottomSheet = true
                            }

                            startActivity(
                                Intent(this@LoginActivity, LiveSessionsLandingPageActivity::class.java).apply {
                                    // CLEAR_TOP together with NEW_TASK reuses an existing landing
                                    // page in the task and removes the screens above it.
                                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                                    putExtra("ITEM_ID", intent.getStringExtra("sourceId"))

                                    if (showBottomSheet) {
                                        putExtra("show_bottom_sheet", true)
                                        putExtra("ORDER_ID", intent.getStringExtra("ORDER_ID"))
                                    } else {
                                        putExtra("trigger_registration", true)
                                    }
                                }
                            )
                            finish()

                        } else {
                            // Routing after a normal login, in priority order: course URL to home,
                            // cart "true" to order details, book entity to simply closing this
                            // screen, and everything else to goToHome.
                            if (courseWebUrl != null) {
                                val goToHomeIntent = AppUtils.getHomeIntent(this@LoginActivity)
                                goToHomeIntent.putExtra(
                                    "COURSE_WEB_URL",
                                    courseWebUrl
                                )
                                startActivity(goToHomeIntent)
                            } else {
                                if (cartReady == "true") {
                                    startActivity(
                                        Intent(
                                            this@LoginActivity,
                                            OrderDetailsActivity::class.java
                                        )
                                    )
                                    finish()
                                } else if (isBookEntity) {
                                    finish()
                                } else {
                                    goToHome()
                                }
                            }
                        }
                    }
                }

                is AuthState.Error -> {
                    // Only hides the loader; this branch shows no message.
                    binding.loader.progressView.visibility = View.GONE
                }

                is AuthState.Loading -> {
                    binding.loader.progressView.visibility = View.VISIBLE
                }
            }
        }

        // Registration result, parsed and stored the same way as the auth result.
        viewState.registerState?.let { authState ->

            when (authState) {

                is AuthState.Success -> {

                    binding.loader.progressView.visibility = View.GONE
                    val gson = Gson()
                    val userModel =
                        gson.fromJson(authState.data, UserModel::class.java)

                    userModel?.let {

                        sessionUtility().setLoginToken(it.loginToken)
                        sessionUtility().setUserJson(authState.data)

                        AnalyticsTracker.trackLoginSuccess()

                        // A user whose signUp is false, and who cannot skip custom fields, gets
                        // pending-sign-up and incomplete-profile marks plus their first name in
                        // the social JSON. Outside "IN" they go to CustomFieldsActivity; in "IN"
                        // no screen is opened and this one stays.
                        if (userModel.signUp != null && !userModel.signUp && !AppUtils.shouldSkipCustomFields(
                                this@LoginActivity,
                                sessionUtility().getUserCountryCode()
                            )
                        ) {

                            sessionUtility().setSignUpPending(true)
                            sessionUtility().setProfileComplete(false)
                            if (socialUserJson == null) {
                                socialUserJson = JSONObject()
                            }
                            socialUserJson.put("fname", userModel.fname)

                            if (sessionUtility().getUserCountryCode() != "IN") {
                                val nextIntent =
                                    Intent(this@LoginActivity, CustomFieldsActivity::class.java)
                                        .putExtras(intent.extras ?: Bundle())
                                        .putExtra("UPDATE_PROFILE", true)
                                        .putExtra("USER_OBJ", socialUserJson.toString())
                                        .putExtra("SIGN_UP_FIELD_REQUIRED", true)

                                startActivity(nextIntent)
                            }
                            return
                        }

                        // v2 registration started from a live session returns to the landing page.
                        // It shows the bottom sheet when an ORDER_ID extra exists and otherwise
                        // asks the landing page to trigger registration.
                        if (isPhoneLoginV2 && triggerRegistration) {

                            sessionUtility().setProfileComplete(true)
                            val hasOrderId = intent.hasExtra("ORDER_ID")

                            startActivity(
                                Intent(
                                    this@LoginActivity,
                                    LiveSessionsLandingPageActivity::class.java
                                ).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    putExtra("ITEM_ID", intent.getStringExtra("sourceId"))

                                    if (hasOrderId) {
                                        putExtra("show_bottom_sheet", true)
                                        putExtra("ORDER_ID", intent.getStringExtra("ORDER_ID"))
                                    } else {
                                        putExtra("trigger_registration", true)
                                    }
                                }
                            )

                            finish()
                            return
                        }

                        // Home tab priority: the GO_TO_TAB extra, then the configured default tab,
                        // then "STORE" when the store is enabled, then the AppUtils fallback.
                        // goToHome uses the same chain.
                        val homeIntent =
                            Intent(this@LoginActivity, HomeActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                putExtra("IS_FROM_LOGIN_REGISTER", true)

                                when {
                                    !goToTab.isNullOrEmpty() -> {
                                        putExtra("GO_TO_TAB", goToTab)
                                    }

                                    sessionUtility().hasDefaultHomeTab() -> {
                                        putExtra(
                                            "GO_TO_TAB",
                                            AppUtils.getDefaultHomeTab(this@LoginActivity)
                                        )
                                    }

                                    sessionUtility().isStoreEnabled() -> {
                                        putExtra("GO_TO_TAB", "STORE")
                                    }

                                    else -> {
                                        putExtra(
                                            "GO_TO_TAB",
                                            AppUtils.getFallbackHomeTab(this@LoginActivity)
                                        )
                                    }
                                }
                            }

                        // Clears any pending redirect and its data so home does not replay them
                        // after registration.
                        sessionUtility().setPendingRedirect(null)
                        sessionUtility().setPendingRedirectData(null)

                        startActivity(homeIntent)
                        finish()
                    }
                }

                is AuthState.Error -> {
                    binding.loader.progressView.visibility = View.GONE
                }

                AuthState.Loading -> {
                    binding.loader.progressView.visibility = View.VISIBLE
                }
            }
        }

        // Once the social account is confirmed, and only for a new social user, the social login
        // is sent again with the Kakao token if one is present and the Facebook token otherwise.
        viewState.socialAccountState?.let { socialState ->

            when (socialState) {

                is SocialState.Success -> {

                    if (!socialState.data.isNullOrEmpty() && isSocialLogin) {

                        val token =
                            if (!kakaoAccessToken.isNullOrEmpty()) kakaoAccessToken else fbAccessToken

                        getViewModel().dispatch(
                            LoginEvent.SocialLogin(
                                provider,
                                fbUserId,
                                token,
                                googleIdToken,
                                googleAuthCode
                            )
                        )
                    }
                }

                is SocialState.Loading -> {
                    binding.loader.progressView.visibility = View.VISIBLE
                }

                is SocialState.Error -> {
                    binding.loader.progressView.visibility = View.GONE

                    // Falls back to a localized generic message when the error has no message or
                    // an empty one; the login branches below do the same.
                    val message = socialState.error.message
                    ToastUtils.showToast(
                        message?.takeIf { it.isNotEmpty() }
                            ?: appController().getLocalizedString(
                                StringRes.somethingwentwrong,
                                "somethingwentwrong"
                            )
                    )
                }
            }
        }

        viewState.loginState?.let { state ->

            when (state) {

                is LoginApiState.Error -> {
                    binding.loader.progressView.visibility = View.GONE

                    // Kakao with error code 403 shows the email-verification panel in place of the
                    // Kakao button; every other error only shows a toast.
                    if (provider.equals("kakao") && state.error.code == 403) {
                        binding.btnKakaoLogin.visibility = View.GONE
                        binding.layoutKakaoEmailVerification.visibility = View.VISIBLE
                    } else {
                        val message = state.error.message
                        ToastUtils.showToast(
                            message?.takeIf { it.isNotEmpty() }
                                ?: appController().getLocalizedString(
                                    StringRes.somethingwentwrong,
                                    "somethingwentwrong"
                                )
                        )
                    }
                }

                is LoginApiState.Loading -> {
                    binding.loader.progressView.visibility = View.VISIBLE
                }

                is LoginApiState.Success -> {

                    // Cleared so that every intent built later in this branch and later renders
                    // treat the user as not in a post-payment flow.
                    isPostPayment = false

                    val loginModel =
                        Gson().fromJson(state.data, LoginModel::class.java)

                    // newUser true means the backend knows no account yet. The social JSON gets a
                    // synthetic email made of the org prefix and the social id, e.g. prefix "acme"
                    // and id "12345" give "acme-12345". A null phone is stored as "", a 1–4
                    // character phone leaves any earlier value, and a longer one is stored.
                    loginModel?.let { model ->

                        if (model.newUser == true) {
                            isSocialLogin = true
                            if (socialUserJson == null) {
                                socialUserJson = JSONObject()
                            }

                            socialUserJson.put("type", provider)
                            socialUserJson.put("email", sessionUtility().getOrgPrefix() + "-" + model.socialId)
                            socialUserJson.put("fname", model.fname)
                            socialUserJson.put("group", provider)

                            val phone = model.phone
                            if (phone != null) {
                                if (phone.length >= 5) socialUserJson.put("phone", phone)
                            } else {
                                socialUserJson.put("phone", "")
                            }

                            socialUserJson.put("password", "")
                            socialUserJson.put("googleIdToken", googleIdToken)
                            socialUserJson.put("authCode", googleAuthCode)
                            socialUserJson.put("IS_SIGN_UP", true)

                            // New-user routing: in "IN" to phone verification; where custom fields
                            // can be skipped, straight to a SignUp event built from the JSON and
                            // launch extras; otherwise to CustomFieldsActivity.
                            if (mSession.getUserCountryCode() == "IN") {
                                binding.loader.progressView.visibility = View.GONE

                                socialUserJson.put(
                                    "phoneOTPLoginUnverified",
                                    model.phoneOtpLoginUnverified
                                )

                                val nextIntent = Intent(this, EmailPhoneLoginActivity::class.java)
                                    .putExtras(intent.extras ?: Bundle())
                                    .putExtra("IS_SOCIAL_LOGIN", true)
                                    .putExtra("IS_VERIFY_PHONE", false)
                                    .putExtra("IS_LOGIN_PHONE_V2", true)
                                    .putExtras(intent)
                                    .putExtra("USER_OBJ", socialUserJson.toString())
                                    .putExtra("IS_SIGN_UP", true)
                                    .putExtra("IS_POST_PAYMENT", false)

                                startActivity(nextIntent)

                            } else if (AppUtils.shouldSkipCustomFields(this, sessionUtility().getUserCountryCode())) {
                                val payload =
                                    IntentParamsBuilder.build(socialUserJson, intent)
                                        .toString()
                                getViewModel().dispatch(LoginEvent.SignUp(payload))
                            } else {
                                val nextIntent =
                                    Intent(this, CustomFieldsActivity::class.java)
                                        .putExtras(intent.extras ?: Bundle())
                                        .putExtra("IS_SOCIAL_LOGIN", true)
                                        .putExtras(intent)
                                        .putExtra(
                                            "USER_OBJ",
                                            socialUserJson.toString()
                                        )
                                        .putExtra("IS_POST_PAYMENT", false)
                                        .putExtra("IS_SIGN_UP", true)

                                startActivity(nextIntent)
                            }
                            return
                        }

                        // An empty or null provider leaves the stored login provider unchanged.
                        if (!provider.isNullOrEmpty()) {
                            sessionUtility().setLoginProvider(provider)
                        }

                        // Persists the credentials before the in-memory controller fields are set;
                        // the fourth argument is always empty on this path.
                        sessionUtility().saveLoginDetails(
                            model.email,
                            provider,
                            model.phone,
                            "",
                            model.authToken,
                            model.sessionToken
                        )

                        sessionUtility().setUserEmail(model.email)
                        appController().setUserId(model.userId)
                        appController().setAuthToken(model.authToken)
                        appController().setSessionToken(model.sessionToken)
                        appController().setUserType(model.userType)
                        appController().setUserRoles(model.userRoles)

                        // The raw response is parsed again for the downloadedCourses array, which
                        // LoginModel does not hold. getJSONArray throws if that key holds
                        // something other than an array.
                        val responseJson = JSONObject(state.data)
                        if (responseJson.has("downloadedCourses")) {
                            sessionUtility().setDownloadedCourses(
                                responseJson.getJSONArray("downloadedCourses")
                                    .toString()
                            )
                        }

                        // The !! throws when the response has no phoneOtpLoginUnverified value. An
                        // unverified user in "IN" is sent to profile update with phone
                        // verification, carrying a fresh JSON object with the real email rather
                        // than the synthetic one.
                        if (model.phoneOtpLoginUnverified!! && mSession.getUserCountryCode() == "IN") {
                            binding.loader.progressView.visibility = View.GONE

                            val userJson = JSONObject()
                            userJson.put("type", provider)
                            userJson.put("email", model.email)
                            userJson.put("fname", model.fname)
                            userJson.put("group", provider)

                            model.phone?.let {
                                if (it.length >= 5) userJson.put("phone", it)
                            } ?: userJson.put("phone", "")

                            userJson.put("password", "")
                            userJson.put("phoneOTPLoginUnverified", model.phoneOtpLoginUnverified)
                            sessionUtility().setProfileComplete(false)

                            val nextIntent = Intent(
                                this@LoginActivity,
                                EmailPhoneLoginActivity::class.java
                            )
                                .putExtras(
                                    intent.extras ?: Bundle()
                                )
                                .putExtra("IS_SOCIAL_LOGIN", true)
                                .putExtra("IS_VERIFY_PHONE", false)
                                .putExtra("UPDATE_PROFILE", true)
                                .putExtra(
                                    "PHONE_NUMBER",
                                    userJson.optString("phone", "")
                                )
                                .putExtras(intent)
                                .putExtra("USER_OBJ", userJson.toString())
                                .putExtra("IS_SIGN_UP", false)
                                .putExtra("IS_POST_PAYMENT", false)

                            startActivity(nextIntent)
                            return
                        }

                        // Verified users have their real details written into the shared social
                        // JSON before the session data is cleared and Finish is sent.
                        if (!model.phoneOtpLoginUnverified) {
                            socialUserJson.put("type", provider)
                            socialUserJson.put("email", model.email)
                            socialUserJson.put("fname", model.fname)
                            socialUserJson.put("group", provider)

                            model.phone?.let {
                                if (it.length >= 5) socialUserJson.put("phone", it)
                            } ?: socialUserJson.put("phone", "")

                            socialUserJson.put("password", "")
                            socialUserJson.put(
                                "phoneOTPLoginUnverified",
                                model.phoneOtpLoginUnverified
                            )
                        }

                        // Deletes stored user data on an IO-thread scope that is not tied to this
                        // screen, so it keeps running after finish. Finish is dispatched at once
                        // without waiting for it.
                        CoroutineScope(Dispatchers.IO).launch {
                            AppUtils.clearUserData(sessionUtility().getUserDataPath())
                        }

                        getViewModel().dispatch(LoginEvent.Finish)
                    }
                }
            }
        }

        // Result of a social login. The phone-primary, new-user, analytics and phone-verification
        // branches below decide whether to register, ask for more data or finish.
        viewState.socialLoginState?.let { state ->

            when (state) {

                is LoginApiState.Success -> {
                    binding.loader.progressView.visibility = View.GONE

                    val loginModel =
                        Gson().fromJson(state.data, LoginModel::class.java)

                    // When phone is the primary field, a new social user goes straight to phone
                    // entry with a JSON that carries every credential the later sign-up needs.
                    loginModel?.let { model ->

                        if (isPrimaryFieldPhone && model.newUser == true) {
                            isSocialLogin = true
                            val userJson = JSONObject()
                            userJson.put("type", provider)
                            userJson.put("email", sessionUtility().getOrgPrefix() + "-" + model.socialId)
                            userJson.put("fname", model.fname)
                            userJson.put("group", provider)

                            val phone = model.phone
                            if (phone != null) {
                                if (phone.length >= 5) userJson.put("phone", phone)
                            } else {
                                userJson.put("phone", "")
                            }

                            userJson.put("password", "")
                            userJson.put("googleIdToken", googleIdToken)
                            userJson.put("authCode", googleAuthCode)
                            userJson.put("IS_SIGN_UP", true)
                            userJson.put("phoneOTPLoginUnverified", model.phoneOtpLoginUnverified)

                            // Kakao takes its access token from the response. Facebook credentials
                            // are chosen by the launch intent's "group" extra rather than by
                            // provider, and every other case sends the Google tokens.
                            if (provider.equals("kakao")) {
                                kakaoAccessToken = model.accessToken
                                userJson.put("accessToken", kakaoAccessToken)
                            } else if (intent.getStringExtra("group") == "fb") {
                                userJson.put("accessToken", fbAccessToken)
                                userJson.put("userID", fbUserId)
                            } else {
                                userJson.put("id_token", googleIdToken)
                                userJson.put("auth_code", googleAuthCode)
                            }

                            startActivity(
                                Intent(this, EmailPhoneLoginActivity::class.java)
                                    .putExtras(intent.extras ?: Bundle())
                                    .putExtra("IS_SIGN_UP", true)
                                    .putExtra("IS_SOCIAL_LOGIN", true)
                                    .putExtra("IS_VERIFY_PHONE", false)
                                    .putExtras(intent)
                                    .putExtra("USER_OBJ", userJson.toString())
                            )
                            return
                        }

                        // A new user goes through custom fields when the org has required profile
                        // fields or profile completion is required, except in the live-session
                        // flow. NEW_TASK|CLEAR_TASK empties the back stack, and the provider
                        // decides which credentials travel with the intent.
                        if (model.newUser == true) {
                            val orgResponseJson: JSONObject = sessionUtility().getOrgResponseJson()
                            val orgModel = Gson().fromJson(orgResponseJson.toString(), OrgModel::class.java)
                            val requiredFields =
                                orgModel?.userProfileFields?.filter { it.required == true }

                            if ((!requiredFields.isNullOrEmpty() || sessionUtility().isProfileCompletionRequired()) && !isLiveSession) {
                                val customFieldsIntent = Intent(this, CustomFieldsActivity::class.java)
                                customFieldsIntent.putExtra("IS_SOCIAL_LOGIN", true)
                                customFieldsIntent.putExtra("IS_SIGN_UP", true)
                                customFieldsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                customFieldsIntent.putExtra("group", provider)
                                customFieldsIntent.putExtra("FNAME", model.fname)
                                customFieldsIntent.putExtra("EMAIL_ID", model.socialId)
                                if (provider == "fb") {
                                    customFieldsIntent.putExtra("userID", fbUserId)
                                    customFieldsIntent.putExtra("accessToken", fbAccessToken)
                                } else if (provider == "kakao") {
                                    customFieldsIntent.putExtra("accessToken", kakaoAccessToken)
                                } else {
                                    customFieldsIntent.putExtra("id_token", googleIdToken)
                                    customFieldsIntent.putExtra("auth_code", googleAuthCode)
                                }
                                startActivity(customFieldsIntent)
                                finish()
                                return
                            }

                            // Without required fields, the social sign-up is sent directly with a
                            // payload that IntentParamsBuilder builds from the JSON and the launch
                            // intent.
                            isSocialLogin = true
                            val userJson = JSONObject()
                            userJson.put("type", provider)
                            userJson.put("email", sessionUtility().getOrgPrefix() + "-" + model.socialId)
                            userJson.put("fname", model.fname)
                            userJson.put("group", provider)
                            if (provider.equals("kakao")) {
                                kakaoAccessToken = model.accessToken
                                userJson.put("accessToken", kakaoAccessToken)
                            } else if (intent.getStringExtra("group") == "fb") {
                                userJson.put("accessToken", fbAccessToken)
                                userJson.put("userID", fbUserId)
                            } else {
                                userJson.put("id_token", googleIdToken)
                                userJson.put("auth_code", googleAuthCode)
                            }

                            val payload = IntentParamsBuilder.build(userJson, intent).toString()
                            getViewModel().dispatch(LoginEvent.SocialSignUp(payload))
                            return
                        }

                        // Social-login analytics are logged only for returning users, never for
                        // accounts this screen has just flagged as social sign-ups.
                        if (!isSocialLogin) {
                            if (provider.equals("google")) {
                                AnalyticsTracker.trackSocialLogin(
                                    AnalyticsTracker.googleLoginMethod(),
                                    if (isSignUp) "sign_up" else null
                                )
                            } else if (provider.equals("fb")) {
                                AnalyticsTracker.trackSocialLogin("facebook", if (isSignUp) "sign_up" else null)
                            } else if (provider.equals("kakao")) {
                                AnalyticsTracker.trackSocialLogin("kakao", if (isSignUp) "sign_up" else null)
                            }
                        }

                        if (!provider.isNullOrEmpty()) {
                            sessionUtility().setLoginProvider(provider)
                        }

                        sessionUtility().saveLoginDetails(
                            model.email,
                            provider,
                            model.phone,
                            "",
                            model.authToken,
                            model.sessionToken
                        )

                        sessionUtility().setUserEmail(model.email)
                        appController().setUserId(model.userId)
                        appController().setAuthToken(model.authToken)
                        appController().setSessionToken(model.sessionToken)
                        appController().setUserType(model.userType)
                        appController().setUserRoles(model.userRoles)

                        val responseJson = JSONObject(state.data)
                        if (responseJson.has("downloadedCourses")) {
                            sessionUtility().setDownloadedCourses(
                                responseJson.getJSONArray("downloadedCourses")
                                    .toString()
                            )
                        }

                        // With phone as the primary field, an unverified user must confirm the
                        // phone before reaching home; the !! throws if the flag is missing from
                        // the response.
                        if (isPrimaryFieldPhone) {
                            if (model.phoneOtpLoginUnverified!!) {
                                val userJson = JSONObject()
                                userJson.put("type", provider)
                                userJson.put("email", sessionUtility().getOrgPrefix() + "-" + model.socialId)
                                userJson.put("fname", model.fname)
                                userJson.put("group", provider)

                                model.phone?.let {
                                    if (it.length >= 5) userJson.put("phone", it)
                                } ?: userJson.put("phone", "")

                                userJson.put("password", "")
                                userJson.put("phoneOTPLoginUnverified", model.phoneOtpLoginUnverified)
                                sessionUtility().setProfileComplete(false)

                                startActivity(
                                    Intent(this, EmailPhoneLoginActivity::class.java)
                                        .putExtras(intent.extras ?: Bundle())
                                        .putExtra("IS_SIGN_UP", false)
                                        .putExtra("IS_SOCIAL_LOGIN", true)
                                        .putExtra("IS_VERIFY_PHONE", false)
                                        .putExtras(intent)
                                        .putExtra("USER_OBJ", userJson.toString())
                                )
                                return
                            }
                        }

                        CoroutineScope(Dispatchers.IO).launch {
                            AppUtils.clearUserData(sessionUtility().getUserDataPath())
                        }

                        // Returning verified users end here: the stored user data is cleared in
                        // the background and SocialFinish goes to the view model.
                        getViewModel().dispatch(LoginEvent.SocialFinish)
                    }
                }

                is LoginApiState.Loading -> {
                    binding.loader.progressView.visibility = View.VISIBLE
                }

                is LoginApiState.Error -> {
                    binding.loader.progressView.visibility = View.GONE

                    if (provider.equals("kakao") && state.error.code == 403) {
                        binding.btnKakaoLogin.visibility = View.GONE
                        binding.layoutKakaoEmailVerification.visibility = View.VISIBLE
                    } else {
                        val message = state.error.message
                        ToastUtils.showToast(
                            message?.takeIf { it.isNotEmpty() }
                                ?: appController().getLocalizedString(
                                    StringRes.somethingwentwrong,
                                    "somethingwentwrong"
                                )
                        )
                    }
                }
            }
        }

        viewState.otpState?.let { otpState ->

            when (otpState) {

                is OtpState.Success -> {
                    binding.loader.progressView.visibility = View.GONE
                    val otpData = otpState.data

                    // A reply with success false keeps the user here and shows its message in
                    // place of the title; editing the phone field swaps them back.
                    if (otpData.success == false) {
                        binding.tvMobileLoginError.text = otpData.message
                        binding.tvMobileLoginError.visibility = View.VISIBLE
                        binding.tvMobileLoginTitle.visibility = View.GONE
                    } else if (inputType == "phone") {
                        // A phone OTP opens verification with the full number. IS_SIGN_UP is true
                        // only when the backend's flowType is "signup".
                        startActivity(
                            Intent(this, EmailPhoneLoginActivity::class.java)
                                .putExtras(intent)
                                .putExtra("MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW", phoneNumber)
                                .putExtra("IS_POST_PAYMENT", isPostPayment)
                                .putExtra("IS_SIGN_UP", otpData.flowType == "signup")
                                .putExtra("INPUT_TYPE", inputType)
                                .putExtra("FLOW_TYPE", otpData.flowType)
                        )
                    } else if (otpData.flowType == "signup") {
                        // An email that has no account yet opens account creation with the trimmed
                        // email prefilled.
                        startActivity(
                            Intent(this, CreateNewAccountActivity::class.java)
                                .putExtras(intent.extras ?: Bundle())
                                .putExtra("IS_SIGN_UP", true)
                                .putExtra("EMAIL_ID", binding.editEmailOrPhone.text.toString().trim())
                                .putExtra("INPUT_TYPE", inputType)
                                .putExtra("FLOW_TYPE", otpData.flowType)
                        )
                    } else {
                        // Any other flowType for email is treated as a login and opens email OTP
                        // verification.
                        startActivity(
                            Intent(this, EmailPhoneLoginActivity::class.java)
                                .putExtras(intent)
                                .putExtra("IS_POST_PAYMENT", isPostPayment)
                                .putExtra("IS_SIGN_UP", false)
                                .putExtra("IS_EMAIL_LOGIN", true)
                                .putExtra("EMAIL_ID", binding.editEmailOrPhone.text.toString().trim())
                                .putExtra("INPUT_TYPE", inputType)
                                .putExtra("FLOW_TYPE", otpData.flowType)
                        )
                    }
                }

                is OtpState.Loading -> {
                    binding.loader.progressView.visibility = View.VISIBLE
                }

                is OtpState.Error -> {
                    Log.d(logTag, "renderViewState: " + otpState.error)
                    binding.loader.progressView.visibility = View.GONE

                    val code = otpState.error.code
                    // Error code 408 counts as an OTP timeout: it is logged to analytics and shown
                    // as a short toast. Every other OTP error gets a blocking dialog.
                    if (code != null && code == 408) {
                        AnalyticsTracker.logEvent(AnalyticsTracker.AnalyticsProvider.otpTimeout)
                        ToastUtils.showToast(otpState.error?.message)
                        return
                    }
                    ToastUtils.showErrorDialog(this, otpState.error?.message)
                }
            }
        }

        viewState.googleAccountState?.let { socialState ->

            when (socialState) {

                is SocialState.Error -> {
                    binding.loader.progressView.visibility = View.GONE

                    val message = socialState.error.message
                    ToastUtils.showToast(
                        message?.takeIf { it.isNotEmpty() }
                            ?: appController().getLocalizedString(
                                StringRes.somethingwentwrong,
                                "somethingwentwrong"
                            )
                    )
                }

                is SocialState.Loading -> {
                    binding.loader.progressView.visibility = View.VISIBLE
                }

                is SocialState.Success -> {
                    // getString throws JSONException when either key is missing or null, so this
                    // branch relies on an earlier step having stored googleIdToken and authCode in
                    // the social JSON.
                    val idToken = socialUserJson.getString("googleIdToken").toString()
                    val authCode = socialUserJson.getString("authCode").toString()
                    getViewModel().dispatch(
                        LoginEvent.GoogleLogin("google", null, null, idToken, authCode)
                    )
                }
            }
        }

    }

    /**
     * Classic phone OTP request; unlike the v2 requests it passes no email and leaves hashFlag at
     * the event's default.
     */
    private fun sendPhoneOtp(phone: String) {
        getViewModel().dispatch(
            LoginEvent.OtpRequest(
                phoneNumber = phone,
                tenant = "YOUR_OTP_TENANT_ID",
                isNewOtp = true,
                isEmailLogin = false
            )
        )
    }

    /**
     * Routing for the email choice: v2 goes to account creation for sign-up or email login
     * otherwise. Classic sign-up uses email OTP with websiteV2 and account creation without it. A
     * suggest-login or websiteV2 login uses email OTP without the name field, and every other case
     * uses plain email login.
     */
    private fun navigateToEmailLogin() {
        if (isPhoneLoginV2) {
            if (isSignUp) {
                startActivity(
                    Intent(this, CreateNewAccountActivity::class.java)
                        .putExtras(intent.extras ?: Bundle())
                        .putExtra("IS_SIGN_UP", true)
                )
            } else {
                startActivity(
                    Intent(this, EmailPhoneLoginActivity::class.java)
                        .putExtras(intent.extras ?: Bundle())
                        .putExtra("IS_EMAIL_LOGIN", true)
                        .putExtra("IS_SIGN_UP", false)
                )
            }
            return
        } else if (isSignUp) {
            if (isWebsiteV2) {
                startActivity(
                    Intent(
                        this,
                        EmailPhoneLoginActivity::class.java
                    )
                        .putExtras(intent.extras ?: Bundle())
                        .putExtra("is_login_with_email_otp", true)
                        .putExtra("is_from_login_page", true)
                )
            } else {
                startActivity(
                    Intent(this, CreateNewAccountActivity::class.java)
                        .putExtras(intent.extras ?: Bundle())
                )
            }
        } else if (isSuggestLogin || isWebsiteV2) {
            startActivity(
                Intent(this, EmailPhoneLoginActivity::class.java)
                    .putExtras(intent.extras ?: Bundle())
                    .putExtra("is_login_with_email_otp", true)
                    .putExtra("is_from_login_page", true)
                    .putExtra("SHOW_NAME_FIELD", false)
            )
        } else {
            startActivity(
                Intent(this, EmailPhoneLoginActivity::class.java)
                    .putExtras(intent.extras ?: Bundle())
                    .putExtra("IS_EMAIL_LOGIN", true)
            )
        }
    }

    /**
     * A social login clears the fresh-login mark. NEW_TASK|CLEAR_TASK makes home the only screen
     * in the task, and IS_SIGN_UP mirrors isSocialLogin.
     */
    private fun goToHome() {
        if (isSocialLogin) sessionUtility().setFreshLogin(false)

        val goToHomeIntent = Intent(
            this,
            HomeActivity::class.java
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("IS_FROM_LOGIN_REGISTER", true)
            putExtra("IS_SOCIAL_LOGIN", isSocialLogin)
            putExtra("group", provider)

            putExtra("IS_SIGN_UP", isSocialLogin)

            // For ORDER_DETAILS every launch extra is copied onto the home intent, and the !!
            // throws if the launch intent has no extras.
            if (goToTab.equals("ORDER_DETAILS")) {
                putExtras(intent.extras!!)
            }

            // Same tab priority as the registration success branch: explicit tab, configured
            // default, STORE, then the fallback.
            if (!goToTab.isNullOrEmpty()) {
                putExtra("GO_TO_TAB", goToTab)
            } else if (sessionUtility().hasDefaultHomeTab()) {
                putExtra("GO_TO_TAB", AppUtils.getDefaultHomeTab(this@LoginActivity))
            } else if (sessionUtility().isStoreEnabled()) {
                putExtra("GO_TO_TAB", "STORE")
            } else {
                putExtra("GO_TO_TAB", AppUtils.getFallbackHomeTab(this@LoginActivity))
            }
        }

        startActivity(goToHomeIntent)
        finish()
    }

    /**
     * Opens the Google auth page in a custom tab, which redirects back to this screen's custom
     * scheme. The redirect arrives in onNewIntent, where provider must already be "google".
     */
    private fun openGoogleAuthUrl() {
        var mainUrl = sessionUtility().getBaseUrl()!!
        if (!mainUrl.startsWith("http")) {
            mainUrl = "https://${sessionUtility().getBaseUrl()}"
        }


        val authUrl =
            "$mainUrl/t/public/google/authenticate?redirectUri=appscheme://auth.example"

        Log.d(logTag, "setClickAndUIListeners: $authUrl")


        // Try to open in a custom tab if available
        val intent = AppUtils.getCustomTabsIntent(this)
        if (intent != null) {
            intent.launchUrl(this, Uri.parse(authUrl))
        } else {
            ToastUtils.showToast(
                appController().getLocalizedString(
                    StringRes.please_login_via_email,
                    "please_login_via_email"
                )
            )
        }
    }

    /**
     * Sends the redirect's tokens as a social login; the reply arrives in socialLoginState.
     */
    private fun startGoogleTokenFlow(idToken: String?, authCode: String?) {
        provider = "google"
        googleIdToken = idToken
        googleAuthCode = authCode
        getViewModel().dispatch(
            LoginEvent.SocialLogin(
                provider,
                idToken = googleIdToken,
                authCode = authCode
            )
        )
    }

    /**
     * The redirect's "code" value is stored as the Kakao token and sent as the login's
     * accessToken, with provider already set to "kakao" by the button.
     */
    private fun dispatchKakaoLogin(kakaoToken: String?) {
        kakaoAccessToken = kakaoToken

        getViewModel().dispatch(
            LoginEvent.SocialLogin(provider, accessToken = kakaoToken)
        )
    }

    /**
     * v2 variant: the tokens are sent as GoogleLogin instead of SocialLogin.
     */
    private fun startGoogleSignUpFlow(idToken: String?, authCode: String?) {
        provider = "google"
        googleIdToken = idToken
        googleAuthCode = authCode

        getViewModel().dispatch(
            LoginEvent.GoogleLogin(provider, idToken = googleIdToken, authCode = authCode)
        )
    }

    /**
     * Registers the login callback once. On success a Graph "me" request asks only for the id
     * field and, when it returns, sets provider, user id and token and dispatches the social
     * login. A response without "id" throws inside the try, so it is only printed and nothing is
     * dispatched.
     */
    private fun initFacebookSdk() {
        FacebookSdkHelper.initialize()
        facebookCallbackManager = CallbackManager.Factory.create()
        facebookLoginManager = LoginManager.getInstance()

        facebookLoginManager?.registerCallback(
            facebookCallbackManager, object : FacebookCallback<LoginResult> {

                override fun onSuccess(loginResult: LoginResult) {
                    val request = GraphRequest.newMeRequest(
                        loginResult.accessToken
                    ) { _, response ->
                        try {
                            provider = "fb"
                            val userData: JSONObject? = response?.jsonObject

                            fbUserId = userData?.getString("id")
                            fbAccessToken = loginResult.accessToken?.token

                            getViewModel().dispatch(
                                LoginEvent.SocialLogin(
                                    provider,
                                    fbUserId,
                                    fbAccessToken
                                )
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    val req = Bundle()
                    req.putString("fields", "id")
                    request.parameters = req
                    request.executeAsync()
                }

                // Cancelling or failing the Facebook dialog leaves the screen unchanged; errors
                // are only printed.
                override fun onCancel() {
                }

                override fun onError(e: FacebookException) {
                    e.printStackTrace()
                }
            }
        )
    }

    /**
     * Counts directories exactly two levels down and ignores files: two class folders with 2 and 3
     * subfolders give 5. listFiles returns null when the path is not a readable directory, and the
     * !! then throws.
     */
    private fun countUserFolders(coursesDir: File): Int {

        var folderCount = 0

        // Iterate through each folder inside the courses directory
        for (classFolder in coursesDir.listFiles()!!) {
            if (classFolder.isDirectory) {
                // Count the sub-folders of each folder
                for (entry in classFolder.listFiles()!!) {
                    if (entry.isDirectory) {
                        folderCount++
                    }
                }
            }
        }
        return folderCount
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Facebook's login dialog reports through onActivityResult, so its callback manager must
        // see every result before the default handling.
        facebookCallbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        ToastUtils.hideKeyboard(this)
        // Unless this screen serves registration or post-payment, going back also closes every
        // activity below it in the task.
        if (!triggerRegistration && !isPostPayment) {
            finishAffinity()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A suggest-login relaunch copies the new flags into the stored intent, so later restarts
        // in toggleSignUpMode keep them, and then redraws the UI and rebinds the listeners.
        if (intent != null && intent.hasExtra("is_suggest_login")) {
            isSuggestLogin = intent.getBooleanExtra("is_suggest_login", false)
            suggestType = intent.getStringExtra("suggest_type")
            this.intent.putExtra("is_suggest_login", isSuggestLogin)
            this.intent.putExtra("suggest_type", suggestType)
            updateLoginUi()
            setClickAndUIListeners()
            return
        }

        // A Google redirect is used only when it carries both id_token and code; v2 sends them as
        // a GoogleLogin, every other mode as a SocialLogin.
        if (provider.equals("google")) {
            // Redirect back from the Google auth page carries id_token and code
            if (!intent?.data?.getQueryParameter("id_token").isNullOrEmpty() &&
                !intent?.data?.getQueryParameter("code").isNullOrEmpty()
            ) {
                if (isPhoneLoginV2) {
                    startGoogleSignUpFlow(
                        intent?.data?.getQueryParameter("id_token"),
                        intent?.data?.getQueryParameter("code")
                    )
                    return
                }
                startGoogleTokenFlow(
                    intent?.data?.getQueryParameter("id_token"),
                    intent?.data?.getQueryParameter("code")
                )
                return
            }
        }

        // A Kakao redirect without a non-empty "code" parameter is ignored.
        if (provider.equals("kakao")) {
            if (!intent?.data?.getQueryParameter("code").isNullOrEmpty()) {
                dispatchKakaoLogin(intent?.data?.getQueryParameter("code"))
            }
        }
    }
}
