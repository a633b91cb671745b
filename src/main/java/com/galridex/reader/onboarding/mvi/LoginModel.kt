package com.galridex.reader.onboarding.mvi

/**
 * A login answer as the login screens read it. The view model fills both sets of names the
 * screens use (fname/userName, phone/userPhone, email/userEmail, authToken/userToken).
 */
data class LoginModel(
    val newUser: Boolean? = null,
    val socialId: String? = null,
    val accessToken: String? = null,
    val userId: String? = null,
    val fname: String? = null,
    val userName: String? = null,
    val email: String? = null,
    val userEmail: String? = null,
    val phone: String? = null,
    val userPhone: String? = null,
    val authToken: String? = null,
    val userToken: String? = null,
    val sessionToken: String? = null,
    val userType: String? = null,
    val userRoles: String? = null,
    val phoneOtpLoginUnverified: Boolean? = null,
    val phoneVerificationRequired: Boolean? = null
)
