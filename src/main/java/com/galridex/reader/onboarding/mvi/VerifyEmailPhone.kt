package com.galridex.reader.onboarding.mvi

/**
 * The answer to an OTP check: whether it was right (verified), whether an account uses that phone
 * or email, and the emails of the accounts that do (more than one: the user picks one).
 */
data class VerifyEmailPhone(
    val verified: Boolean? = null,
    val accountExists: Boolean? = null,
    val accounts: List<String>? = null,
    val phoneNumbers: List<String>? = null
)
