package com.galridex.reader.onboarding.mvi.models

/** The logged-in user as the login screens read it (the server's user JSON plus its login token). */
data class UserModel(
    val loginToken: String? = null,
    val signUp: Boolean? = null,
    val fname: String? = null,
    val email: String? = null,
    val dummyEmail: Boolean? = null
)
