package com.galridex.reader.utility

import android.util.Patterns

/** Checks of what users type: emails and (Indian, 10-digit) mobile numbers. */
object StringValidator {

    @JvmStatic
    fun isValidEmail(text: String?): Boolean =
        !text.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches()

    @JvmStatic
    fun getInstance(): StringValidator = this

    /** Ten digits, the first 6 to 9. */
    fun isValidPhoneNumber(text: String?): Boolean = text != null && Regex("[6-9]\\d{9}").matches(text.trim())
}
