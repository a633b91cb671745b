package com.galridex.reader.utility

import com.galridex.applicationlevel.ApplicationLevel

/** A phone or an email as the login screens show it: "<orgId>-" prefixes dropped, spaces trimmed. */
object ContactFormatter {
    @JvmStatic
    fun format(contact: String?): String = contact?.trim()?.removePrefix(ApplicationLevel.getInstance().orgId + "-") ?: ""
}
