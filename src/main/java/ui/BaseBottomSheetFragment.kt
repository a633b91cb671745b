package ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A screen's view model: it takes the screen's events and gives out its state. */
abstract class BaseViewModel<VS, E> : ViewModel() {
    protected val state = MutableLiveData<VS>()
    val viewState: LiveData<VS> get() = state

    abstract fun onEvent(event: E)
}

/** A bottom sheet that draws each state of its view model. */
abstract class BaseBottomSheetFragment<VS, E, VM : BaseViewModel<VS, E>> : BottomSheetDialogFragment() {

    abstract val viewModel: VM

    abstract fun renderState(viewState: VS)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.viewState.observe(viewLifecycleOwner) { renderState(it) }
    }
}
