package chat

/** The chat service's callbacks. */
object ChatClient {
    interface UnreadStatusListener {
        fun onUnreadStatusChanged(hasUnread: Boolean)
    }
}
