package club

import android.util.Log

/** The club's analytics events; no analytics service is wired up here, so they are logged. */
object ClubAnalytics {
    @JvmStatic
    fun logEvent(source: String, event: String) {
        Log.d("ClubAnalytics", "$event from=$source")
    }
}
