/*
 * Loads the page named by the URL argument into a WebView with JavaScript turned on.
 */
package com.galridex.reader.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.galridex.learn.reader.R

/** A web page (argument "URL") inside the home screen. */
class WebFragment : Fragment(R.layout.fragment_web) {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = view.findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // With a plain WebViewClient set, links open inside this WebView rather than in an outside
        // browser.
        webView.webViewClient = WebViewClient()
        // Without a URL argument nothing is loaded and the view stays blank.
        arguments?.getString("URL")?.let { webView.loadUrl(it) }
    }
}
