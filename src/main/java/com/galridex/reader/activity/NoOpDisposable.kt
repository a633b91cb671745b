package com.galridex.reader.activity

import androidx.compose.runtime.DisposableEffectResult

/** [DisposableEffectResult] whose dispose does nothing */
class NoOpDisposable : DisposableEffectResult {
  /**
   * Calling this repeatedly is harmless because it changes no state.
   */
  override fun dispose() {
    // no op
  }
}
