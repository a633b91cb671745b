package com.galridex.reader.utility

import android.content.Intent
import org.json.JSONObject

/** A request's fields: the JSON's own, plus each text or flag extra of the intent it lacks. */
object IntentParamsBuilder {
    @JvmStatic
    fun build(json: JSONObject, intent: Intent): JSONObject {
        val params = JSONObject(json.toString())
        val extras = intent.extras ?: return params
        for (key in extras.keySet()) {
            if (params.has(key)) continue
            when (val value = extras.get(key)) {
                is String, is Boolean -> params.put(key, value)
            }
        }
        return params
    }

    /** dp in pixels on this device. */
    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * android.content.res.Resources.getSystem().displayMetrics.density).toInt()
}
