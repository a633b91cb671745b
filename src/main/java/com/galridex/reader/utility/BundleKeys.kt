package com.galridex.reader.utility

/** Keys of the extras the screens hand each other. */
object BundleKeys {
    /** Set on an intent that a tapped notification opened. */
    const val isFromNotificiation = "isFromNotification"
}
