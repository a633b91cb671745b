package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galridex.reader.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import login.LoginEvent
import org.json.JSONObject

/**
 * Edit profile's server steps beyond the save: a changed phone number gets a verification code
 * (POST otp/send, stand-in: stubs/server LoginApi); phoneVerifyNeeded then turns true and the
 * screen opens the code entry. A refusal is published as errorMessage.
 */
class ProfileViewModel : ViewModel() {

    private val _phoneVerifyNeeded = MutableLiveData<Boolean?>()
    val phoneVerifyNeeded: LiveData<Boolean?> = _phoneVerifyNeeded

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    fun submitProfile(event: LoginEvent) {
        if (event !is LoginEvent.PhoneSubmit) return
        viewModelScope.launch {
            val error = withContext(Dispatchers.IO) {
                try {
                    val response = ApiClient.doPostRequest(
                        "otp/send", hashMapOf("phone" to event.phone, "purpose" to "updateProfile")
                    )
                    val body = if (response?.statusCode == 200) JSONObject(response.response) else null
                    when {
                        body == null -> response?.response ?: ""
                        body.optBoolean("success") -> null
                        else -> body.optString("message")
                    }
                } catch (e: Exception) {
                    e.message ?: ""
                }
            }
            if (error == null) _phoneVerifyNeeded.value = true else _errorMessage.value = error
        }
    }
}
