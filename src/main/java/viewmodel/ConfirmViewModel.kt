package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The answer of a ConfirmDialogFragment, shared with its host activity: confirmed turns true
 * when the user confirms (a cancel leaves it as it was).
 */
class ConfirmViewModel : ViewModel() {

    private val _confirmed = MutableLiveData(false)
    val confirmed: LiveData<Boolean> = _confirmed

    fun onConfirm() {
        _confirmed.value = true
    }
}
