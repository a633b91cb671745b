package club

import chat.ChatClient

/** Whether the club chat has unread messages; listeners hear each change. */
object ClubBadgeManager {

    private val listeners = mutableListOf<ChatClient.UnreadStatusListener>()
    private var hasUnread = false

    @JvmStatic
    fun observeUnread(listener: ChatClient.UnreadStatusListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun setUnread(unread: Boolean) {
        if (unread == hasUnread) return
        hasUnread = unread
        listeners.toList().forEach { it.onUnreadStatusChanged(unread) }
    }
}
