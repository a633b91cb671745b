/*
 * Fetches the user's membership on a background thread, saves the server's JSON in the session,
 * then parses it and hands the model, or an error, to the callback on the main thread.
 */
package com.galridex.reader.utility

import android.os.Handler
import android.os.Looper
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.network.ApiClient
import com.galridex.reader.retrofit.ApiError
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * The user's membership from the server (GET users/membership), kept in the session; the
 * answer comes back on the main thread.
 */
object MembershipManager {

    interface MembershipCallback {
        fun onError(error: ApiError?)
        fun onSuccess(membershipModel: MembershipModel)
    }

    /**
     * One thread, so overlapping fetches run in turn and their callbacks are posted in the order
     * the fetches started.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun fetchUserMembership(callback: MembershipCallback) {
        val main = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val response = ApiClient.doGetRequest("users/membership", HashMap())
                // A null response gives code 0; any status but 200, e.g. 401, gives ApiError(401,
                // body) and leaves the session unchanged.
                if (response == null || response.statusCode != 200) {
                    main.post { callback.onError(ApiError(response?.statusCode ?: 0, response?.response)) }
                    return@execute
                }
                val json = JSONObject(response.response)
                // Saved before parsing: if fromJson throws, the new JSON stays stored and the
                // catch reports code 0.
                SessionUtility.getInstance(ApplicationLevel.getInstance()).setMembership(json)
                val model = MembershipModel.fromJson(json)
                main.post { callback.onSuccess(model) }
            } catch (e: Exception) {
                main.post { callback.onError(ApiError(0, e.message)) }
            }
        }
    }
}
