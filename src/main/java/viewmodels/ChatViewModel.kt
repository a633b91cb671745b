/*
 * Holds chat state for a live class in LiveData: a group-chat model with on/off, this user's block
 * flag, the set of blocked ids and a message limit, and a private-chat model with on/off and its
 * own limit. The identity strings are fixed at construction. Each factory passes these constructor
 * arguments, which a no-argument default factory could not supply. The setters assign value, so
 * they must run on the main thread.
 */
package viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** A live class's group chat: on/off, whether this user is blocked, who is blocked, the message limit. */
class ChatViewModel(
    application: Application,
    val itemId: String,
    val userName: String,
    val chatToken: String,
    val adminId: String,
    val userId: String,
    blocked: Boolean
) : AndroidViewModel(application) {
    private val enabled = MutableLiveData(true)
    /**
     * Starts from the blocked flag given at construction.
     */
    private val userBlocked = MutableLiveData(blocked)
    private val blockedUsers = MutableLiveData<Set<String>>(emptySet())
    /**
     * 500 until setMessageLimit changes it.
     */
    private val messageLimit = MutableLiveData(500L)

    fun chatEnabled(): LiveData<Boolean> = enabled
    fun userBlocked(): LiveData<Boolean> = userBlocked
    fun blockedUsers(): LiveData<Set<String>> = blockedUsers
    fun messageLimit(): LiveData<Long> = messageLimit

    fun setChatEnabled(on: Boolean) { enabled.value = on }
    fun setUserBlocked(blocked: Boolean) { userBlocked.value = blocked }
    /**
     * Builds a new set so observers receive a new value; blocking an id already in the set still
     * notifies them with an equal set.
     */
    fun blockUser(id: String) { blockedUsers.value = blockedUsers.value.orEmpty() + id }
    /**
     * Removing an id that is not blocked still notifies observers with an unchanged set.
     */
    fun unblockUser(id: String) { blockedUsers.value = blockedUsers.value.orEmpty() - id }
    fun setMessageLimit(limit: Long) { messageLimit.value = limit }
}

class ChatViewModelFactory(
    private val itemId: String,
    private val userName: String,
    private val chatToken: String,
    private val adminId: String,
    private val userId: String,
    private val blocked: Boolean,
    private val application: Application
) : ViewModelProvider.Factory {
    /**
     * Returns a ChatViewModel whatever class is requested; the cast is unchecked, so requesting
     * another class fails only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ChatViewModel(application, itemId, userName, chatToken, adminId, userId, blocked) as T
}

/** A live class's private chat with the admin: on/off and the message limit. */
class PrivateChatViewModel(
    val itemId: String,
    val userId: String,
    val userName: String,
    val chatToken: String,
    val adminId: String
) : ViewModel() {
    private val enabled = MutableLiveData(true)
    /**
     * The private chat's limit is 100 until setMessageLimit changes it.
     */
    private val messageLimit = MutableLiveData(100L)

    fun privateChatEnabled(): LiveData<Boolean> = enabled
    fun messageLimit(): LiveData<Long> = messageLimit

    fun setPrivateChatEnabled(on: Boolean) { enabled.value = on }
    fun setMessageLimit(limit: Long) { messageLimit.value = limit }
}

class PrivateChatViewModelFactory(
    private val itemId: String,
    private val userId: String,
    private val userName: String,
    private val chatToken: String,
    private val adminId: String
) : ViewModelProvider.Factory {
    /**
     * Like the group factory, it builds a PrivateChatViewModel for any requested class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PrivateChatViewModel(itemId, userId, userName, chatToken, adminId) as T
}
