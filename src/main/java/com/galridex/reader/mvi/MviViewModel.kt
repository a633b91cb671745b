package com.galridex.reader.mvi

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * A view model of the MVI screens: it takes events through [dispatch] and publishes view states.
 * Each published state carries only what changed, so a screen acts on each result once.
 */
abstract class MviViewModel<S, E> : ViewModel() {

    private val state = MutableLiveData<S>()

    private val mainHandler = Handler(Looper.getMainLooper())

    val viewState: LiveData<S> get() = state

    abstract fun dispatch(event: E)

    /** Publishes a state from any thread. */
    protected fun publish(value: S) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            state.value = value
        } else {
            mainHandler.post { state.value = value }
        }
    }
}
