package com.galridex.reader.utility

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.community.activities.MessageActivity

/** What a tapped chat notification opens. */
object NotificationUtils {

    /** True when the notification needs no screen of its own (it names no chat). */
    @JvmStatic
    fun handleNotification(extras: Bundle): Boolean = extras.getString("chatId").isNullOrEmpty()

    /** The chat the notification names. */
    @JvmStatic
    fun getIntent(context: Context, extras: Bundle): Intent = Intent(context, MessageActivity::class.java).putExtras(extras)
}
