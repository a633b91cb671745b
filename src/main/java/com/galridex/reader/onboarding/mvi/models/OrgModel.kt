package com.galridex.reader.onboarding.mvi.models

/** The organisation's settings as the login screens read them: the profile fields it asks for. */
data class OrgModel(val userProfileFields: List<ProfileField>? = null) {
    data class ProfileField(val name: String? = null, val required: Boolean? = null)
}
