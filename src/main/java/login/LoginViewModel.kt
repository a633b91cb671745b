/*
 * Turns each login-screen event into one or two server calls on an IO coroutine and publishes
 * every outcome as a LoginState with only the matching field set, usually Loading and then Success
 * or Error. The call, auth and user helpers wrap a request block in that pattern. post, get and
 * answer turn ApiClient responses into JSONObjects or throw ServerError, which the helpers publish
 * as errors. Login answers pass through loginModel and remember, which store the user id and token
 * so later calls run as that user. The OTP steps share otpPhone, otpEmail and checkedOtp, so a
 * check must follow the send that set them.
 */
package login

import androidx.lifecycle.viewModelScope
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.mvi.MviViewModel
import com.galridex.reader.network.ApiClient
import com.galridex.reader.network.ServiceResponse
import com.galridex.reader.onboarding.mvi.VerifyEmailPhone
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.SessionUtility
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * The login screens' view model: each event is one or two calls to the server (through ApiClient,
 * on an IO thread), and each answer is published as the LoginState field that the screen renders.
 *
 * Server calls (under https://courses.example/readerapi/, see stubs/server LoginApi):
 * login (email, password), otp/send, otp/verify, login/otp, login/social, signup,
 * password/reset, users/verify (a phone or email on the logged-in user's profile),
 * users/{userId} (the user after a login), loginSettings (the org's login settings).
 */
class LoginViewModel : MviViewModel<LoginState, LoginEvent>() {

    /** Where the last OTP went, and the code last checked, for the steps that follow. */
    private var otpPhone: String? = null
    private var otpEmail: String? = null
    /**
     * Set only after otp/verify succeeds. The phone OTP login of OtpSubmit and addPhone fall back
     * to it when no code is passed.
     */
    private var checkedOtp: String? = null

    /**
     * A getter, so each use calls getInstance again instead of keeping a reference in the view
     * model.
     */
    private val app: ApplicationLevel get() = ApplicationLevel.getInstance()
    private val session: SessionUtility get() = SessionUtility.getInstance(app)

    init {
        // Fetched once when the view model is created, before any event arrives. Nothing is
        // published for it.
        loadLoginSettings()
    }

    /**
     * Maps each event to a helper and to the LoginState field it publishes into. Several events
     * share a handler: EmailLogin and EmailCheck both run a password login into
     * passwordLoginState.
     */
    override fun dispatch(event: LoginEvent) {
        when (event) {
            is LoginEvent.OtpRequest -> sendOtp(event)
            is LoginEvent.SocialLogin -> call({ LoginState(socialLoginState = it) }) {
                socialLogin(event.provider, event.fbUserId, event.accessToken, event.idToken)
            }
            is LoginEvent.GoogleLogin -> call({ LoginState(loginState = it) }) {
                // A missing provider defaults to google. The answer goes to loginState, not to
                // socialLoginState as it does for SocialLogin.
                socialLogin(event.provider ?: "google", event.fbUserId, event.accessToken, event.idToken)
            }
            is LoginEvent.GoogleSignUp -> user({ LoginState(signUpUserState = it) }) {
                // Signs up with the id token as socialId and an empty first name. A null token is
                // dropped by post, and the loaded user goes to signUpUserState.
                signUp(mapOf("provider" to (event.provider ?: "google"), "socialId" to event.idToken, "fname" to ""))
            }
            is LoginEvent.SignUp -> auth({ LoginState(registerState = it) }) { signUp(fields(event.payload)) }
            is LoginEvent.SocialSignUp -> auth({ LoginState(registerState = it) }) { signUp(fields(event.payload)) }
            // Nothing is sent for these events. auth with an empty block only loads the user
            // stored by an earlier login and publishes it to authState.
            LoginEvent.Finish, LoginEvent.SocialFinish -> auth({ LoginState(authState = it) }) { }
            is LoginEvent.Login -> if (event.json != null) {
                // JSON with an otp key means a phone OTP login, and anything else means email and
                // password. The text is parsed on the calling thread, so malformed JSON throws
                // here instead of becoming an Error state.
                val json = JSONObject(event.json)
                call({ LoginState(loginState = it) }) {
                    if (json.has("otp")) otpLogin(json.optString("phone"), null, json.optString("otp"), json.optString("email"))
                    else passwordLogin(json.optString("email"), json.optString("password"))
                }
            } else {
                // A null email or password is sent as an empty string.
                call({ LoginState(passwordLoginState = it) }) { passwordLogin(event.email ?: "", event.password ?: "") }
            }
            is LoginEvent.RequestOtp -> sendEmailCode(event.email, event.type, fields(event.token).optString("fname"))
            is LoginEvent.Signup -> register(event.json)
            is LoginEvent.Registration -> register(event.json)
            is LoginEvent.VerifyAccount -> sendVerificationCode(event.email, null)
            is LoginEvent.EmailLogin -> call({ LoginState(passwordLoginState = it) }) {
                passwordLogin(event.username, event.password)
            }
            is LoginEvent.EmailCheck -> call({ LoginState(passwordLoginState = it) }) {
                passwordLogin(event.username, event.password)
            }
            is LoginEvent.ForgotPassword -> resetPassword(event.username)
            is LoginEvent.OtpIntent -> verifyOtp(otpPhone, otpEmail, event.otp)
            is LoginEvent.VerifyRequest -> verifyOtp(event.phone, null, event.otp)
            is LoginEvent.TokenLogin -> call({ LoginState(otpLoginState = it) }) {
                otpLogin(event.phone, null, event.otp, null)
            }
            is LoginEvent.Credentials -> if (event.second.trimStart().startsWith("{") && runCatching { JSONObject(event.second) }.isSuccess) {
                verifyPhoneOnProfile(JSONObject(event.second))
            } else {
                call({ LoginState(loginState = it) }) { passwordLogin(event.first ?: "", event.second) }
            }
            is LoginEvent.OtpVerify -> emailCodeLogin(event.email, event.otp)
            is LoginEvent.OtpSubmit -> when (event.type) {
                "verifyEmail" -> verifyEmailOnProfile(event.otp ?: "")
                "emailLogin" -> emailCodeLogin(event.email ?: "", event.otp ?: "")
                else -> call({ LoginState(otpLoginState = it) }) {
                    // This constructor carries no code, so the login reuses the code from the last
                    // successful verifyOtp. If none was checked, an empty otp is sent.
                    otpLogin(event.phone, null, checkedOtp ?: "", event.email)
                }
            }
            is LoginEvent.LoginRequestIntent -> {
                val json = JSONObject(event.json)
                call({ LoginState(otpLoginState = it) }) {
                    otpLogin(json.optString("phone"), null, json.optString("otp"), null)
                }
            }
            LoginEvent.NoOp -> Unit
            // As with Finish, nothing is sent, and the stored user is loaded into userState.
            LoginEvent.Continue, LoginEvent.Verify -> user({ LoginState(userState = it) }) { }
            is LoginEvent.Account -> user({ LoginState(signUpUserState = it) }) { addPhone(JSONObject(event.json)) }
            is LoginEvent.Sync -> user({ LoginState(signUpUserState = it) }) { addPhone(JSONObject(event.json)) }
            is LoginEvent.Email -> sendVerificationCode(event.email, event.length)
            is LoginEvent.PhoneSubmit -> sendOtp(LoginEvent.OtpRequest(event.phone, event.tenant, event.isNewOtp, false))
        }
    }

    // ---- the calls, each on an IO thread ----

    private fun io(block: suspend () -> Unit) {
        // Network work runs on the IO dispatcher, never on the main thread, and results are
        // published from that thread.
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    /** A login-like call published as a LoginApiState: Loading, then Success(JSON) or Error. */
    private fun call(state: (LoginApiState) -> LoginState, block: () -> JSONObject) {
        // Loading is published before the coroutine starts, so the screen sees it ahead of any
        // result.
        publish(state(LoginApiState.Loading))
        io {
            try {
                publish(state(LoginApiState.Success(block().toString())))
            } catch (e: ServerError) {
                publish(state(LoginApiState.Error(e.error)))
            }
        }
    }

    /** A call that logs a user in (or does nothing), then the user's JSON as an AuthState. */
    private fun auth(state: (AuthState) -> LoginState, block: () -> Unit) {
        publish(state(AuthState.Loading))
        io {
            try {
                block()
                // The user is fetched only after the block succeeds, so a failed sign-up is
                // reported without a user request.
                publish(state(AuthState.Success(loadUser())))
            } catch (e: ServerError) {
                publish(state(AuthState.Error(e.error)))
            }
        }
    }

    /** The same as auth, published as a UserResult (Empty on failure). */
    private fun user(state: (UserResult) -> LoginState, block: () -> Unit) {
        publish(state(UserResult.Loading))
        io {
            try {
                block()
                publish(state(UserResult.Success(loadUser())))
            } catch (e: ServerError) {
                // This shape carries no ApiError. The screen only learns that no user came back.
                publish(state(UserResult.Empty))
            }
        }
    }

    private fun sendOtp(event: LoginEvent.OtpRequest) {
        // A blank phone counts as none, and the email is sent only when there is no phone. With
        // phone "123" and email "e", the request carries phone=123 and account=e but no email
        // field.
        val phone = event.phoneNumber?.takeIf { it.isNotBlank() }
        val email = if (phone == null) event.email else null
        otpPhone = phone
        otpEmail = email
        // Both fields are set, so the login screen and the email/phone screen each see the same
        // request.
        publish(LoginState(otpState = OtpState.Loading, sendOtpState = OtpSendResult.Loading))
        io {
            try {
                val params = mutableMapOf<String, String?>("phone" to phone, "email" to email)
                if (phone != null && event.email != null) params["account"] = event.email
                // Gson maps the answer onto OtpResponse. Keys other than success, message,
                // flowType and otp are dropped.
                val answer = gson.fromJson(post("otp/send", params).toString(), OtpResponse::class.java)
                publish(LoginState(otpState = OtpState.Success(answer), sendOtpState = OtpSendResult.Success(answer)))
            } catch (e: ServerError) {
                publish(LoginState(otpState = OtpState.Error(e.error), sendOtpState = OtpSendResult.Error(e.error)))
            }
        }
    }

    private fun sendEmailCode(email: String, purpose: String, fname: String) {
        // Clearing otpPhone sends a later OtpIntent check to this email.
        otpEmail = email
        otpPhone = null
        publish(LoginState(sendEmailOtpState = EmailOtpSendResult.Loading))
        io {
            try {
                val answer = post("otp/send", mapOf("email" to email, "purpose" to purpose, "fname" to fname))
                // Reshaped into the {response, message} JSON that the screens read. A missing
                // success becomes false.
                val result = JSONObject().put("response", answer.optBoolean("success")).put("message", answer.optString("message"))
                publish(LoginState(sendEmailOtpState = EmailOtpSendResult.Success(result.toString())))
            } catch (e: ServerError) {
                publish(LoginState(sendEmailOtpState = EmailOtpSendResult.Error(e.error)))
            }
        }
    }

    private fun sendVerificationCode(email: String, length: Int?) {
        otpEmail = email
        otpPhone = null
        publish(LoginState(emailOtpState = EmailOtpResult.Loading))
        io {
            try {
                // Without a length, 5 is sent.
                val answer = post("otp/send", mapOf("email" to email, "purpose" to "verify", "length" to (length ?: 5).toString()))
                publish(LoginState(emailOtpState = EmailOtpResult.Success(answer.toString())))
            } catch (e: ServerError) {
                publish(LoginState(emailOtpState = EmailOtpResult.Error(e.error)))
            }
        }
    }

    private fun verifyOtp(phone: String?, email: String?, otp: String) {
        publish(LoginState(verifyOtpState = OtpIntent.Loading))
        io {
            try {
                val answer = post("otp/verify", mapOf("phone" to phone, "email" to email, "otp" to otp))
                // Updated only after the server accepts the code, so a wrong code leaves both
                // fields as they were. A null phone keeps the phone stored by the last send.
                checkedOtp = otp
                otpPhone = phone ?: otpPhone
                publish(LoginState(verifyOtpState = OtpIntent.Success(gson.fromJson(answer.toString(), VerifyEmailPhone::class.java))))
            } catch (e: ServerError) {
                publish(LoginState(verifyOtpState = OtpIntent.Error(e.error)))
            }
        }
    }

    private fun emailCodeLogin(email: String, otp: String) {
        publish(LoginState(emailOtpLoginState = LoginRequestIntent.Loading))
        io {
            try {
                // The email code login goes through otpLogin with only email and otp, so remember
                // also stores its session.
                val model = otpLogin(null, withoutPrefix(email), otp, null)
                // loginToken and userToken both carry authToken. success is true because any
                // failure throws before this point.
                val answer = EmailOtpLoginResponse(
                    success = true,
                    loginToken = model.optString("authToken"),
                    userName = model.optString("fname"),
                    userPhone = model.optString("phone"),
                    userEmail = model.optString("email"),
                    userToken = model.optString("authToken"),
                    email = model.optString("email"),
                    phoneVerificationRequired = model.optBoolean("phoneVerificationRequired")
                )
                // Set here even when remember skipped it because the answer had no authToken.
                app.setUserId(model.optString("userId"))
                publish(LoginState(emailOtpLoginState = LoginRequestIntent.Success(answer)))
            } catch (e: ServerError) {
                publish(LoginState(emailOtpLoginState = LoginRequestIntent.Error(e.error)))
            }
        }
    }

    private fun register(json: String) {
        publish(LoginState(signUpState = RegistrationResult.Loading))
        io {
            try {
                signUp(fields(json))
                // Success carries the submitted JSON back, not the server's answer.
                publish(LoginState(signUpState = RegistrationResult.Success(json)))
            } catch (e: ServerError) {
                publish(LoginState(signUpState = RegistrationResult.Error(e.error)))
            }
        }
    }

    private fun resetPassword(username: String) {
        publish(LoginState(resetPasswordState = ResetPasswordResult.Loading))
        io {
            try {
                val answer = post("password/reset", mapOf("email" to withoutPrefix(username)))
                // A null fallback leaves message null when the server sends none.
                publish(LoginState(resetPasswordState = ResetPasswordResult.Success(ResetPasswordResponse(answer.optString("message", null)))))
            } catch (e: ServerError) {
                publish(LoginState(resetPasswordState = ResetPasswordResult.Error(e.error)))
            }
        }
    }

    /**
     * Publishes no Loading state, only the result.
     */
    private fun verifyPhoneOnProfile(json: JSONObject) {
        io {
            try {
                val answer = addPhone(json)
                publish(LoginState(verifyPhoneState = VerifyPhoneResult.Success(answer.toString())))
            } catch (e: ServerError) {
                publish(LoginState(verifyPhoneState = VerifyPhoneResult.Error(e.error)))
            }
        }
    }

    private fun verifyEmailOnProfile(otp: String) {
        publish(LoginState(verifyEmailState = EmailVerifyResult.Loading))
        io {
            try {
                // Uses the email of the last code sent. If no code was sent, otpEmail is null and
                // post leaves the email key out.
                val answer = post("users/verify", mapOf("email" to otpEmail, "otp" to otp))
                publish(LoginState(verifyEmailState = EmailVerifyResult.Success(answer.toString())))
            } catch (e: ServerError) {
                publish(LoginState(verifyEmailState = EmailVerifyResult.Error(e.error)))
            }
        }
    }

    private fun loadLoginSettings() {
        io {
            try {
                session.setLoginSettings(get("loginSettings").toString())
            } catch (e: ServerError) {
                // Keeps the settings stored before.
            }
        }
    }

    // ---- the server's answers ----

    private fun passwordLogin(username: String, password: String): JSONObject =
        remember(loginModel(post("login", mapOf("email" to withoutPrefix(username), "password" to password))))

    /**
     * Empty strings become null so that post leaves those keys out. The account email also loses
     * its org prefix.
     */
    private fun otpLogin(phone: String?, email: String?, otp: String, account: String?): JSONObject =
        remember(loginModel(post("login/otp", mapOf(
            "phone" to phone?.takeIf { it.isNotEmpty() },
            "email" to email?.takeIf { it.isNotEmpty() },
            "otp" to otp,
            "account" to account?.takeIf { it.isNotEmpty() }?.let { withoutPrefix(it) }
        ))))

    private fun socialLogin(provider: String?, fbUserId: String?, accessToken: String?, idToken: String?): JSONObject {
        // For fb the id sent is the user id. Otherwise it is the id token, or the access token
        // when there is no id token, because the else branch reads as idToken ?: accessToken.
        val socialId = if (provider == "fb") fbUserId else idToken ?: accessToken
        return remember(loginModel(post("login/social", mapOf("provider" to provider, "socialId" to socialId, "token" to accessToken))))
    }

    private fun signUp(fields: Map<String, String?>): JSONObject {
        // Any email field loses the org prefix before it is sent. Other fields go as given.
        val answer = post("signup", fields.mapValues { (key, value) -> if (key == "email") value?.let { withoutPrefix(it) } else value })
        return remember(loginModel(answer))
    }

    private fun signUp(json: JSONObject): JSONObject {
        val fields = mutableMapOf<String, String?>()
        for (key in listOf("email", "fname", "password", "phone", "type")) {
            // Only these five keys are copied, and type is sent under the name provider.
            if (json.has(key)) fields[if (key == "type") "provider" else key] = json.optString(key)
        }
        // socialId is the first non-empty value of userID, id_token and googleIdToken. If all are
        // empty, no socialId is sent.
        val socialId = json.optString("userID").ifEmpty { json.optString("id_token").ifEmpty { json.optString("googleIdToken") } }
        if (socialId.isNotEmpty()) fields["socialId"] = socialId
        return signUp(fields)
    }

    /**
     * When the JSON has no otp, the last checked code is used, or an empty string if there is
     * none.
     */
    private fun addPhone(json: JSONObject): JSONObject =
        post("users/verify", mapOf("phone" to json.optString("phone"), "otp" to json.optString("otp", checkedOtp ?: "")))

    /** The logged-in user (users/{userId}) with its login token, as the screens store it. */
    private fun loadUser(): String {
        // Needs a user already stored in ApplicationLevel by an earlier login.
        val user = get("users/" + app.userId_2)
        user.put("loginToken", app.sessionId)
        // A missing signUp defaults to true and a missing fname is copied from name, so the
        // screens always find both keys.
        if (!user.has("signUp")) user.put("signUp", true)
        if (!user.has("fname")) user.put("fname", user.optString("name"))
        return user.toString()
    }

    /** Keeps the session of a login answer, so the calls after it are the user's. */
    private fun remember(model: JSONObject): JSONObject {
        // Only a complete pair of userId and authToken replaces the session. An answer missing
        // either leaves the previous user in place.
        if (model.optString("userId").isNotEmpty() && model.optString("authToken").isNotEmpty()) {
            app.setUserId(model.optString("userId"))
            app.setAuthToken(model.optString("authToken"))
        }
        return model
    }

    /** The server's login answer under both sets of names the screens read (see LoginModel). */
    private fun loginModel(answer: JSONObject): JSONObject {
        // Copies the answer, so the original keys stay and the extra names are added beside them.
        // With name absent and fname "x", both fname and userName become "x".
        val model = JSONObject(answer.toString())
        val name = answer.optString("name", answer.optString("fname"))
        model.put("fname", name).put("userName", name)
        model.put("userEmail", answer.optString("email")).put("userPhone", answer.optString("phone"))
        model.put("userToken", answer.optString("authToken")).put("sessionToken", answer.optString("authToken"))
        model.put("phoneOtpLoginUnverified", answer.optBoolean("phoneOtpLoginUnverified", false))
        model.put("phoneVerificationRequired", answer.optBoolean("phoneVerificationRequired", false))
        return model
    }

    /**
     * With org prefix "org1", the username " org1-name " becomes "name". A username without the
     * prefix is only trimmed.
     */
    private fun withoutPrefix(username: String): String = username.trim().removePrefix(session.orgPrefix + "-")

    private fun fields(json: String): JSONObject = try {
        // Text that is not JSON gives an empty object, so callers read missing fields instead of
        // failing.
        JSONObject(json)
    } catch (e: Exception) {
        JSONObject()
    }

    private fun post(path: String, params: Map<String, String?>): JSONObject = answer {
        val form = HashMap<String, String>()
        // Null values are left out of the form instead of being sent as text.
        params.forEach { (key, value) -> if (value != null) form[key] = value }
        ApiClient.doPostRequest(path, form)
    }

    private fun get(path: String): JSONObject = answer { ApiClient.doGetRequest(path, HashMap()) }

    private fun answer(request: () -> ServiceResponse?): JSONObject {
        // The timeout catch must come before the IOException catch, because SocketTimeoutException
        // is a subclass of it. A timeout maps to 408, any other I/O error to status 0, and a null
        // response to 503.
        val response = try {
            request()
        } catch (e: SocketTimeoutException) {
            throw ServerError(ApiError(408, "The request timed out, please try again"))
        } catch (e: IOException) {
            throw ServerError(ApiError(0, e.message))
        } ?: throw ServerError(ApiError(503, "Server under maintenance"))
        // A null body is treated as empty text.
        val text = response.response ?: ""
        if (response.statusCode != 200) {
            throw ServerError(parseError(response.statusCode, text))
        }
        // A 200 answer whose body is not a JSON object becomes an error that carries the raw text.
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            throw ServerError(ApiError(response.statusCode, text))
        }
    }

    /** The server's error: plain text, or JSON {message, code, type}. */
    private fun parseError(status: Int, text: String): ApiError = try {
        // A JSON body gives its message, or the raw text if there is none, plus code and type in
        // ErrorBody. code is null when absent rather than 0.
        val json = JSONObject(text)
        ApiError(
            status, json.optString("message", text),
            ApiError.ErrorBody(if (json.has("code")) json.optInt("code") else null, json.optString("type", null), json.optString("message", null))
        )
    } catch (e: Exception) {
        ApiError(status, text)
    }

    /**
     * The only exception type the state helpers catch. It carries the ApiError they publish.
     */
    private class ServerError(val error: ApiError) : Exception(error.message)

    companion object {
        /**
         * One Gson instance is shared by every instance of this view model.
         */
        private val gson = Gson()
    }
}
