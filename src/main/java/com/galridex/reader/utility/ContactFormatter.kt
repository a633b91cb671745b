package com.galridex.reader.utility

/** A phone or an email as the login screens show it: "<orgId>-" prefixes dropped, spaces trimmed. */
object ContactFormatter {
    @JvmStatic
    fun format(contact: String?): String = contact?.trim()?.replace(Regex("^[^@\\s]+-(?=[^@]+@)"), "") ?: ""
}
