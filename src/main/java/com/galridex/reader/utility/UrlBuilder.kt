package com.galridex.reader.utility

/** The app's fixed addresses, by name. */
object UrlBuilder {

    private val config = mapOf(
        // the web app's base, under which pages such as ai/bot live
        "BASE_URL" to "https://courses.example/",
        "API_URL" to "https://courses.example/readerapi/"
    )

    @JvmStatic
    fun getConfigValue(key: String): String = config[key] ?: ""

    @JvmStatic
    fun getUrl(key: String): String = getConfigValue(key)
    /** The address named key, as AppConfig names it (e.g. "BASE_URL"). */
    @JvmStatic
    fun getValue(key: String): String = getConfigValue(key)
}
