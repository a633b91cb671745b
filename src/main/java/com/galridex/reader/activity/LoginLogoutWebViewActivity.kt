/*
 * Loads the page named by the URL extra into a WebView with JavaScript enabled; when the extra is
 * absent the view stays empty.
 */
package com.galridex.reader.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.galridex.learn.reader.R

/** The org's message page shown after login or logout (extras URL, is_login). */
class LoginLogoutWebViewActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_web)
        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        intent.getStringExtra("URL")?.let { webView.loadUrl(it) }
    }
}
