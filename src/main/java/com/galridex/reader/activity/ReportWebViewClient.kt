/*
 * Once a page finishes loading, runs the base handling and then calls setLoading with the shared
 * state and false.
 */
package com.galridex.reader.activity

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class ReportWebViewClient(
    private val loadingState: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        setLoading(loadingState, false)
    }
}
