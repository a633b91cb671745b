package com.galridex.reader.utility

import com.galridex.reader.retrofit.ApiError
import org.json.JSONObject

/**
 * Looks up the device's public IP details for a sign-up. The lookup service is outside this
 * build, so it answers that it is unavailable and sign-up goes on without them.
 */
object IpInfoFetcher {
    interface Callback {
        fun onFailure(error: ApiError)
        fun onSuccess(ipInfoJson: JSONObject)
    }

    @JvmStatic
    fun fetchIpInfo(callback: Callback) = callback.onFailure(ApiError(0, "IP lookup unavailable"))
}
