/*
 * Adds file deletion, an auth-status check and link forwarding to the file-storage view model.
 * Delete and auth calls run as coroutines in viewModelScope. A non-blank link from getLink() is
 * republished through linkData, wrapped in Event.
 */
package com.belrozo.videobox.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import us.zoom.androidlib.util.ZMLog
import us.zoom.proguard.Event

class MMThreadsFragmentViewModel : MMFileStorageViewModel() {

    companion object {
        private const val TAG = "MMThreadsFragmentViewModel"
    }

    /**
     * Starts as an Event holding an empty string, so observers get a value before any link is
     * posted.
     */
    private val linkData = MutableLiveData(Event(""))

    fun deleteFile(sessionId: String, nodeId: String) {
        viewModelScope.launch {
            try {
                // An exception from the repository call is only logged, and handleResult is then
                // skipped.
                val result = getRepository().deleteFile(sessionId, nodeId)
                result.let {
                    handleResult(
                        it.reqId,
                        it.retCode.toInt(),
                        it.errorMessage,
                        it.oauthLink,
                        preProcess = true
                    )
                    ZMLog.d(TAG, "deleteFile ret code ${it.retCode}")
                }
            } catch (e: Exception) {
                ZMLog.e(TAG, "deleteFile EXCEPTION $e")
            }

        }
    }

    fun checkAuthed() {
        viewModelScope.launch {
            queryAuthStatus()
        }
    }

    /**
     * @return true if it's empty
     */
    fun checkEmptyLink(): Boolean {
        val empty = getLink().value.isNullOrBlank()
        if (!empty) {
            // getLink() is read a second time here, so the empty-string fallback still applies if
            // its value became null after the check.
            linkData.postValue(Event(getLink().value ?: ""))
        }
        return empty
    }

    fun getLinkData(): LiveData<Event<String>> {
        return linkData
    }


}
