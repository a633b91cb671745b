package login

import com.galridex.reader.onboarding.mvi.VerifyEmailPhone
import com.galridex.reader.retrofit.ApiError

/*
 * The results the login view model publishes, one sealed type per kind of call. "data" is the
 * server's answer (JSON text where the screens parse it themselves).
 */

/** The logged-in user, loaded after a login or sign-up (JSON of UserModel). */
sealed class AuthState {
    data class Success(val data: String) : AuthState()
    data class Error(val error: ApiError) : AuthState()
    object Loading : AuthState()
}

/** A social account check. */
sealed class SocialState {
    data class Success(val data: String?) : SocialState()
    data class Error(val error: ApiError) : SocialState()
    object Loading : SocialState()
}

/** A login (JSON of LoginModel). The email/phone screen imports it as LoginResult. */
sealed class LoginApiState {
    data class Success(val data: String) : LoginApiState()
    data class Error(val error: ApiError) : LoginApiState()
    object Loading : LoginApiState()
}

/** The answer to an OTP request. */
data class OtpResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val flowType: String? = null,
    val otp: String? = null
)

/** An OTP request (login screen). */
sealed class OtpState {
    data class Success(val data: OtpResponse) : OtpState()
    data class Error(val error: ApiError) : OtpState()
    object Loading : OtpState()
}

/** An OTP request (email/phone screen). */
sealed class OtpSendResult {
    data class Success(val data: OtpResponse) : OtpSendResult()
    data class Error(val error: ApiError) : OtpSendResult()
    object Loading : OtpSendResult()
}

sealed class OtpSentResult {
    data class Success(val data: OtpResponse) : OtpSentResult()
    data class Error(val error: ApiError) : OtpSentResult()
    object Loading : OtpSentResult()
}

/** An OTP check. */
sealed class OtpIntent {
    data class Success(val data: VerifyEmailPhone) : OtpIntent()
    data class Error(val error: ApiError) : OtpIntent()
    object Loading : OtpIntent()
}

/** The user loaded after a login on the email/phone screen (JSON of UserModel). */
sealed class UserResult {
    data class Success(val data: String) : UserResult()
    object Empty : UserResult()
    object Loading : UserResult()
}

class ResetPasswordResponse(var message: String? = null)

sealed class ResetPasswordResult {
    data class Success(val data: ResetPasswordResponse?) : ResetPasswordResult()
    data class Error(val error: ApiError) : ResetPasswordResult()
    object Loading : ResetPasswordResult()
}

/** A phone verified on the user's profile. */
sealed class VerifyPhoneResult {
    data class Success(val data: String?) : VerifyPhoneResult()
    data class Error(val error: ApiError) : VerifyPhoneResult()
}

/** An email verified on the user's profile. */
sealed class EmailVerifyResult {
    data class Success(val data: String?) : EmailVerifyResult()
    data class Error(val error: ApiError) : EmailVerifyResult()
    object Loading : EmailVerifyResult()
}

/** A verification code sent to the user's email. */
sealed class EmailOtpResult {
    data class Success(val data: String?) : EmailOtpResult()
    data class Error(val error: ApiError) : EmailOtpResult()
    object Loading : EmailOtpResult()
}

/** An email login code sent: JSON with "response" (sent or not) and "message". */
sealed class EmailOtpSendResult {
    data class Success(val data: String) : EmailOtpSendResult()
    data class Error(val error: ApiError) : EmailOtpSendResult()
    object Loading : EmailOtpSendResult()
}

/** The answer to an email-OTP login. */
data class EmailOtpLoginResponse(
    val success: Boolean? = null,
    val loginToken: String? = null,
    val userName: String? = null,
    val userPhone: String? = null,
    val userEmail: String? = null,
    val userToken: String? = null,
    val email: String? = null,
    val phoneVerificationRequired: Boolean? = null
)

sealed class LoginRequestIntent {
    data class Success(val data: EmailOtpLoginResponse) : LoginRequestIntent()
    data class Error(val error: ApiError) : LoginRequestIntent()
    object Loading : LoginRequestIntent()
}

/** An account created. */
sealed class RegistrationResult {
    data class Success(val data: String?) : RegistrationResult()
    data class Error(val error: ApiError) : RegistrationResult()
    object Loading : RegistrationResult()
}

/**
 * One published view state: only the result that changed is set, so a screen acts on each
 * result once. LoginActivity reads the first group, EmailPhoneLoginActivity the second (loginState
 * is read by both).
 */
data class LoginState(
    val authState: AuthState? = null,
    val registerState: AuthState? = null,
    val socialAccountState: SocialState? = null,
    val googleAccountState: SocialState? = null,
    val loginState: LoginApiState? = null,
    val socialLoginState: LoginApiState? = null,
    val otpState: OtpState? = null,
    val userState: UserResult? = null,
    val signUpUserState: UserResult? = null,
    val otpLoginState: LoginApiState? = null,
    val passwordLoginState: LoginApiState? = null,
    val resetPasswordState: ResetPasswordResult? = null,
    val verifyPhoneState: VerifyPhoneResult? = null,
    val sendOtpState: OtpSendResult? = null,
    val resendOtpState: OtpSendResult? = null,
    val otpSentState: OtpSentResult? = null,
    val verifyOtpState: OtpIntent? = null,
    val verifyLoginOtpState: OtpIntent? = null,
    val verifyEmailState: EmailVerifyResult? = null,
    val emailOtpState: EmailOtpResult? = null,
    val sendEmailOtpState: EmailOtpSendResult? = null,
    val emailOtpLoginState: LoginRequestIntent? = null,
    val phoneSignUpState: RegistrationResult? = null,
    val signUpState: RegistrationResult? = null
)
