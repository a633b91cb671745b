package com.galridex.reader.utility

/** Keys of the extras the screens hand each other. */
object BundleKeys {
    /** Set on an intent that a tapped notification opened. */
    const val isFromNotificiation = "isFromNotification"

    // ==== live classes ====
    /** Argument keys of the webinar options sheet: whether each option row shows. */
    fun showOptionOneKey() = "showOptionOne"
    fun showOptionTwoKey() = "showOptionTwo"
    fun showOptionThreeKey() = "showOptionThree"
    // ==== end live classes ====
}
