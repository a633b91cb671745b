package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import com.google.gson.Gson
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.mvi.LoginModel
import com.galridex.reader.onboarding.mvi.models.UserModel
import com.galridex.reader.utility.AnalyticsTracker
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.IntentParamsBuilder
import com.galridex.reader.utility.SmsBroadcastReceiver
import com.galridex.reader.utility.ToastUtils
import com.galridex.reader.utility.ZipExtractor
import databinding.ActivityEmailPhoneLoginBinding
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import loginflow.EmailOtpResult
import loginflow.EmailOtpSendResult
import loginflow.EmailVerifyResult
import loginflow.LoginEvent
import loginflow.LoginRequestIntent
import loginflow.LoginResult
import loginflow.LoginState
import loginflow.LoginViewModel
import loginflow.OtpIntent
import loginflow.OtpSendResult
import loginflow.OtpSentResult
import loginflow.RegistrationResult
import loginflow.ResetPasswordResult
import loginflow.UserResult
import loginflow.VerifyPhoneResult
import org.json.JSONObject
import res.StringRes

class EmailPhoneLoginActivity : BaseMviActivity<LoginState, LoginEvent, LoginViewModel>() {
    private val TAG: String = EmailPhoneLoginActivity::class.java.simpleName

    private val loginViewModel: LoginViewModel by viewModels()
    override fun getViewModel(): LoginViewModel = loginViewModel
    private lateinit var binding: ActivityEmailPhoneLoginBinding
    private var isRememberMe: Boolean = false
    private var isOtpEnabled: Boolean = false
    private var smsReceiver: SmsBroadcastReceiver? = null

    private var courseWebUrl: String? = null
    private var isPasswordLogin = false
    private var billingRedirect: String? = null
    private var bookEntityFlag: Boolean = false
    private var goToTab: String? = null
    private var isFromCustomFields: Boolean = false
    private var isEmailOnly: Boolean = false
    private var isForgotPassword: Boolean = false
    private var loginParams: JSONObject? = null
    private var pendingPhone: String? = null
    private var resendTimer: CountDownTimer? = null

    private var lastPhoneNumber: String? = null
    private var loginMethod: String? = null

    private var resultLauncher: ActivityResultLauncher<Intent>? = null
    private var isOtpVerified: Boolean = false
    private var isOtpSentNotify: Boolean = false

    private var isLoginEmail: Boolean = false
    private var isOtpError: Boolean = false

    private var isAccountLocked: Boolean = false
    private var isEmailLocked: Boolean = false
    private var isEmailRequired: Boolean = false
    private var isPrimaryFieldPhone: Boolean = false
    private var isSignUpPending: Boolean = false

    private var isTermsAccepted: Boolean = false
    private var isSkipped: Boolean = false
    private var isBackPressed: Boolean = false
    private var isLoginPhone: Boolean = false
    private var isFromLoginPage: Boolean = false
    private var phoneNumber: String? = null
    private var isEmailFieldFilled = false
    private var isPhoneEditable = false
    private var otpLength: Int = 0
    override fun renderViewState(viewState: LoginState) {
        viewState.userState?.let { state ->
            when (state) {
                is UserResult.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val gson = Gson()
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
                        this.finish()

                        if (appLevel().isSegmentEnabled()) {
                            Analytics.with(this).identify(
                                appLevel().getUserId(),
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
                                Properties().putValue("userId", appLevel().getUserId())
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

                        if (sessionUtility().getDownloadedBooksBasePath("").isEmpty()) {
                            var downloadPath: String =
                                ZipExtractor.getDownloadRoot(this@EmailPhoneLoginActivity)
                            if (!downloadPath.contains(".Download")) {
                                downloadPath = downloadPath.replace("Download", ".Download")
                            }
                            val path = "$downloadPath/${appLevel().getUserId()}"
                            val oldFile = File(path)
                            if (oldFile.exists()) {
                                if (AppUtils.deleteFile(oldFile)) {
                                    sessionUtility().moveDownloads(downloadPath, "")
                                    sessionUtility().clearDownloadCache()
                                }
                            }
                        } else {
                            val freeSpace = ZipExtractor.freeSpaceOf(sessionUtility())
                            val defaultPath = sessionUtility().getDownloadedBooksBasePath("")
                            val userId = appLevel().getUserId()

                            val downloadPath =
                                if (!defaultPath.contains(userId)) {
                                    "${sessionUtility().getDownloadedBooksBasePath("")}/${appLevel().getUserId()}"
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
                        if (isFromLoginPage && !isFromCustomFields && isPhoneEditable) {
                            val intent = Intent(this@EmailPhoneLoginActivity, HomeActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            intent.putExtra("IS_FROM_LOGIN_REGISTER", true)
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
                        } else if (courseWebUrl != null) {
                            val intent2 = AppUtils.buildWebIntent(this)
                            intent2.putExtra("COURSE_WEB_URL", courseWebUrl)
                            startActivity(intent2)
                        } else if (billingRedirect == "true") {
                            val intent = Intent(this@EmailPhoneLoginActivity, BillingDetailsActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else if (bookEntityFlag) {
                            finish()
                        } else {
                            val intent = Intent(this@EmailPhoneLoginActivity, HomeActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            intent.putExtra("IS_FROM_LOGIN_REGISTER", true)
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

                        CoroutineScope(Dispatchers.IO).launch { AppUtils.clearUserData(sessionUtility().getUserToken()) }
                        getViewModel().dispatch(LoginEvent.Continue)
                    }
                }

                LoginResult.Loading -> {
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
                            if (isForgotPassword && isOtpEnabled) {
                                sessionUtility().setProfileComplete(true)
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
                        sessionUtility().saveLogin(it.email, binding.edtPassword.text.toString(), it.phone, "", it.userName, it.userPhone)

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
                    if (state.data?.message.isNullOrEmpty()) {
                        state.data?.message =
                            appLevel().getFormattedString(
                                StringRes.reset_password_success_msg,
                                "reset_password_success_msg",
                                binding.edtEmail.text.toString().trim()
                            )
                    }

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
                    sessionUtility().setEmail(loginParams!!.optString("email"))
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
                    if (isSignUpPending && AppUtils.isCheckoutRestricted(this, sessionUtility().getCountryCode())) {
                        sessionUtility().setSignUpPending(false)
                    }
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
                    if (isForgotPassword && isPhoneEditable) {
                        onPhoneVerified(state.data)
                    } else if (isPasswordLogin && !isEmailOnly && loginMethod == "phone") {
                        val intent = Intent(this, CreateNewAccountActivity::class.java).apply {
                            putExtras(getIntent().extras ?: Bundle())
                            putExtra("PHONE_NUMBER", phoneNumber)
                        }
                        startActivity(intent)
                    } else if (isPasswordLogin) {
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
                        if (isEmailOnly || isOtpError) {
                            loginParams!!.put("phone", phoneNumber)
                            getViewModel().dispatch(LoginEvent.Account(appLevel().getUserId(), loginParams.toString()))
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
                                getViewModel().dispatch(LoginEvent.Account(appLevel().getUserId(), loginParams.toString()))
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
                        val jsonObject = JSONObject(state.data)
                        if (jsonObject.optBoolean("response")) {
                            if (isPhoneEditable && isForgotPassword && isFromLoginPage) {
                                isOtpError = true
                            }
                            binding.otpView.setItemCount(5)
                            binding.otpView.setItemWidth(ToastUtils.dpToPx(55))
                            binding.otpView.setItemSpacing(ToastUtils.dpToPx(12))
                            binding.otpView.visibility = View.VISIBLE
                            binding.otpView.requestFocus()
                            ToastUtils.showKeyboard(binding.otpView, this)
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
                                getViewModel().dispatch(LoginEvent.Account(appLevel().getUserId(), loginParams.toString()))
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
                        binding.btnResend.performClick()
                        return
                    } else {
                        showError(state.error?.message.toString())
                    }
                }
            }
        }
    }

    fun sendEmailVerification(email: String, timeout: Int?) {
        getViewModel().dispatch(LoginEvent.Email(email, timeout))
    }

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
        isForgotPassword = sessionUtility().isPhoneEnabled()
        isForgotPassword = isForgotPassword && !isRememberMe
        if (isForgotPassword) {
            otpLength = 4
        }
        setContentView(binding.root)

        initScreen()
        applyLocalizedText()
        setupListeners()
        startSmsConsent()

    }

    override fun onDestroy() {
        super.onDestroy()

        cancelResendTimer()
    }

    override fun onStart() {
        super.onStart()

        registerSmsReceiver()
    }

    override fun onStop() {
        super.onStop()

        unregisterReceiver(smsReceiver)
    }

    fun getResultLauncher(): ActivityResultLauncher<Intent>? {
        return resultLauncher
    }

}
