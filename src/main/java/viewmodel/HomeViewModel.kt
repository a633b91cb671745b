package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galridex.reader.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The AI bot published for a login state: its page slug and display name. */
data class BotDetail(val slug: String?, val name: String?)

/**
 * The home screen's server data: the AI bot page and the community link.
 * Server calls (stand-in: stubs/server HomeApi): GET ai/botDetails?platform=..., GET community/link.
 */
class HomeViewModel : ViewModel() {

    private val _communityLink = MutableLiveData<String?>()
    val communityLink: LiveData<String?> = _communityLink

    private val _botDetail = MutableLiveData<BotDetail?>()
    val botDetail: LiveData<BotDetail?> = _botDetail

    private val _botLoginStatus = MutableLiveData<Boolean?>()
    val botLoginStatus: LiveData<Boolean?> = _botLoginStatus

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    /** The bot page last opened, and the login state it was built for. */
    var botUrl: String = ""
        private set
    private var botUrlLoggedIn: Boolean? = null
    private var requestedLoggedIn: Boolean = false

    /**
     * The bot page for this login state: the saved page again when it was built for the same
     * state (botLoginStatus), else the bot's details from the server (botDetail).
     */
    fun fetchBotDetails(platform: String, loggedIn: Boolean) {
        requestedLoggedIn = loggedIn
        if (botUrl.isNotEmpty() && botUrlLoggedIn == loggedIn) {
            _botLoginStatus.value = true
            return
        }
        viewModelScope.launch {
            val result = get("ai/botDetails", hashMapOf("platform" to platform))
            if (result == null) return@launch
            val bot = result.optJSONObject("bot")
            if (bot == null) {
                _errorMessage.value = result.optString("message", "No bot is published")
            } else {
                _botDetail.value = BotDetail(bot.optString("slug"), bot.optString("name"))
            }
        }
    }

    fun fetchCommunityLink() {
        viewModelScope.launch {
            val result = get("community/link", HashMap()) ?: return@launch
            _communityLink.value = result.optString("link", "")
        }
    }

    fun saveBotUrl(url: String) {
        botUrl = url
        botUrlLoggedIn = requestedLoggedIn
    }

    /** The server's JSON answer, or null after posting the error message. */
    private suspend fun get(path: String, params: HashMap<String, String>): JSONObject? {
        val response = try {
            withContext(Dispatchers.IO) { ApiClient.doGetRequest(path, params) }
        } catch (e: Exception) {
            null
        }
        if (response == null) {
            _errorMessage.value = "Could not reach the server"
            return null
        }
        if (response.statusCode != 200) {
            _errorMessage.value = response.response
            return null
        }
        return try {
            JSONObject(response.response)
        } catch (e: Exception) {
            _errorMessage.value = response.response
            null
        }
    }
}
