package com.galridex.reader.activity

import androidx.compose.runtime.MutableState

/** Sets the quiz report's loading flag (shown while its web view loads). */
fun setLoading(loadingState: MutableState<Boolean>, loading: Boolean) {
    loadingState.value = loading
}
