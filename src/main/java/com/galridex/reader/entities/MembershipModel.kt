/*
 * Builds a membership from a server JSON object and decides whether it still counts as active.
 */
package com.galridex.reader.entities

import org.json.JSONObject

/** A user's membership as the server answers it. */
class MembershipModel(
    val status: String,
    val planName: String,
    val expiresAt: Long,
    val community: Boolean
) {
    /**
     * Needs status "active" and an expiresAt of 0 (no expiry, which is also the fromJson default)
     * or a time later than the device clock in milliseconds.
     */
    fun isActive(): Boolean = status == "active" && (expiresAt == 0L || expiresAt > System.currentTimeMillis())

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject) = MembershipModel(
            json.optString("status", "none"),
            json.optString("planName", ""),
            json.optLong("expiresAt", 0),
            json.optBoolean("community", false)
        )
    }
}
