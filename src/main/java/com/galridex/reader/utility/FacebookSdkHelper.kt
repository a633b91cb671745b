package com.galridex.reader.utility

/** Starts the Facebook SDK before a Facebook login (the SDK here is a stand-in: nothing to start). */
object FacebookSdkHelper {
    @JvmStatic
    fun initialize() {
    }
}
