// Stand-in for the Dyte UI kit's meeting screen view model (live video): start() joins the kit's
// meeting and moves the state from Loading to Default (or Error when joining fails).
package dyte.io.uikit.screens

import android.app.Activity
import android.widget.FrameLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import dyte.io.uikit.DyteUIKitBuilder
import io.dyte.core.DyteMobileClient
import kotlinx.coroutines.flow.MutableStateFlow

class DyteMeetingViewModel : ViewModel() {

    sealed class MeetingViewState {
        class Error(val exception: Exception?) : MeetingViewState()
        object Loading : MeetingViewState()
        object Default : MeetingViewState()
        object Leave : MeetingViewState()
        object Finish : MeetingViewState()
        object GridLayout : MeetingViewState()
        object SpotlightLayout : MeetingViewState()
    }

    private val state = MutableLiveData<MeetingViewState>()
    private val loader = MutableLiveData(false)

    val meeting: DyteMobileClient get() = DyteUIKitBuilder.dyteUIKit.meeting

    /** The id of the kit screen to show in the host's container ("" for none). */
    val currentFragmentId: Any = MutableStateFlow("")

    val meetingState: LiveData<MeetingViewState> get() = state

    val loaderVisibility: LiveData<Boolean> get() = loader

    fun start() {
        state.value = MeetingViewState.Loading
        loader.value = true
        meeting.joinRoom(
            { state.value = MeetingViewState.Default; loader.value = false },
            { e -> state.value = MeetingViewState.Error(e); loader.value = false }
        )
    }
}

object DyteFragmentNavigator {
    /** Shows the kit screen with this id in the container; the stand-in has none to show. */
    @JvmStatic
    fun show(activity: Activity, container: FrameLayout, fragmentId: String) {
    }
}
