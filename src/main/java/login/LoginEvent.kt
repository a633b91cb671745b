package login

/**
 * What the login screens ask of LoginViewModel. The screens were joined from pieces that wrote
 * some events in more than one shape; each shape is a constructor here.
 */
sealed class LoginEvent {

    /** Sends an OTP to a phone or an email. */
    class OtpRequest : LoginEvent {
        val phoneNumber: String?
        val tenant: String
        val isNewOtp: Boolean
        val isEmailLogin: Boolean
        val email: String?
        val hashFlag: Boolean

        constructor(
            phoneNumber: String?,
            tenant: String,
            isNewOtp: Boolean,
            isEmailLogin: Boolean,
            email: String? = null,
            hashFlag: Boolean = false
        ) {
            this.phoneNumber = phoneNumber
            this.tenant = tenant
            this.isNewOtp = isNewOtp
            this.isEmailLogin = isEmailLogin
            this.email = email
            this.hashFlag = hashFlag
        }

        /** ("otp", phone[, email of the account it is for]). */
        constructor(type: String, phone: String, email: String? = null) {
            this.phoneNumber = phone
            this.tenant = type
            this.isNewOtp = true
            this.isEmailLogin = false
            this.email = email
            this.hashFlag = false
        }
    }

    data class SocialLogin(
        val provider: String?,
        val fbUserId: String? = null,
        val accessToken: String? = null,
        val idToken: String? = null,
        val authCode: String? = null
    ) : LoginEvent()

    data class GoogleLogin(
        val provider: String?,
        val fbUserId: String? = null,
        val accessToken: String? = null,
        val idToken: String? = null,
        val authCode: String? = null
    ) : LoginEvent()

    data class GoogleSignUp(
        val provider: String?,
        val fbUserId: String? = null,
        val accessToken: String? = null,
        val idToken: String? = null,
        val authCode: String? = null
    ) : LoginEvent()

    /** Creates the account described by the JSON payload (LoginActivity). */
    data class SignUp(val payload: String) : LoginEvent()
    data class SocialSignUp(val payload: String) : LoginEvent()

    /** Loads the user just logged in (LoginActivity). */
    object Finish : LoginEvent()
    object SocialFinish : LoginEvent()

    /** A login: from a JSON of fields (phone and otp, or email and password), or email and password. */
    class Login : LoginEvent {
        val json: String?
        val email: String?
        val password: String?

        constructor(json: String) {
            this.json = json
            this.email = null
            this.password = null
        }

        constructor(
            token: String,
            appId: String,
            isOtpLogin: Boolean,
            rememberMe: Boolean,
            email: String? = null,
            password: String? = null
        ) {
            this.json = null
            this.email = email
            this.password = password
        }
    }

    /** Sends a login code to an email; token may carry the sign-up fields as JSON. */
    data class RequestOtp(val type: String, val token: String, val email: String) : LoginEvent()
    data class Signup(val email: String, val token: String, val fname: String, val json: String) : LoginEvent()
    data class VerifyAccount(
        val token: String,
        val appId: String,
        val isOtpLogin: Boolean,
        val rememberMe: Boolean,
        val email: String
    ) : LoginEvent()

    /** Email ("<orgId>-<email>" or plain) and password. */
    data class EmailLogin(val username: String, val password: String) : LoginEvent()
    data class EmailCheck(val username: String, val password: String) : LoginEvent()
    data class ForgotPassword(val username: String) : LoginEvent()

    /** Checks the OTP sent by the last OtpRequest. */
    data class OtpIntent(val otp: String) : LoginEvent()
    data class TokenLogin(val phone: String, val tenant: String, val otp: String) : LoginEvent()
    data class Registration(
        val authParams: String,
        val email: String,
        val password: String,
        val phone: String,
        val json: String
    ) : LoginEvent()

    data class VerifyRequest(val phone: String, val tenant: String, val otp: String, val registrationParams: String?) :
        LoginEvent()

    /** (orgId, JSON with phone and otp): verify the phone on the profile; (email, password): log in. */
    data class Credentials(val first: String?, val second: String) : LoginEvent()

    /** Logs in (or signs up) with an email and its login code. */
    data class OtpVerify(val email: String, val otp: String, val json: String? = null, val signedIn: String? = null) :
        LoginEvent()

    /**
     * (otp): verifies the email of the last code sent; (email, otp): logs in with an email code;
     * ("otp", phone, account email or null): logs in with the phone code just checked.
     */
    class OtpSubmit : LoginEvent {
        val type: String?
        val phone: String?
        val email: String?
        val otp: String?

        constructor(otp: String) {
            type = "verifyEmail"; phone = null; email = null; this.otp = otp
        }

        constructor(email: String, otp: String) {
            type = "emailLogin"; phone = null; this.email = email; this.otp = otp
        }

        constructor(type: String, phone: String, email: String?) {
            this.type = type; this.phone = phone; this.email = email; otp = null
        }
    }

    /** Logs in with the JSON fields (phone, otp, completeSignup). */
    data class LoginRequestIntent(val baseUrl: String?, val json: String) : LoginEvent()
    object NoOp : LoginEvent()

    /** Loads the user just logged in (email/phone screen). */
    object Continue : LoginEvent()
    object Verify : LoginEvent()

    /** Adds the verified phone in the JSON to the user's account. */
    data class Account(val userId: String?, val json: String) : LoginEvent()

    /** Sends a verification code of the given length to the user's email. */
    data class Email(val email: String, val length: Int?) : LoginEvent()

    /** Completes the sign-up with the JSON fields (the verified phone). */
    data class Sync(val json: String) : LoginEvent()

    /** A changed phone number on the profile: a code goes to it for verification. */
    data class PhoneSubmit(val phone: String, val tenant: String, val isNewOtp: Boolean, val hashFlag: Boolean) : LoginEvent()
}
