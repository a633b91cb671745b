package com.galridex.reader.activity

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.viewModels
import com.galridex.learn.reader.R
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.activities.CustomFieldsActivity
import com.galridex.reader.utility.ToastUtils
import login.AuthState
import login.LoginEvent
import login.LoginState
import login.LoginViewModel
import org.json.JSONObject

/**
 * Single sign-on: the org's SSO login page (URL) in a WebView. The page sends the browser back to
 * appscheme://auth.example, the address the Google and Kakao pages return to, with the new
 * session (userId, authToken): the user is then logged in as those logins do (the user loaded by
 * the login view model, the session stored) and goes on as a login does. Opened after a logout
 * with LOGOUT_URL, it loads that page and closes once it has loaded.
 */
class SSOActivity : BaseMviActivity<LoginState, LoginEvent, LoginViewModel>() {

    private val loginViewModel: LoginViewModel by viewModels()
    override fun getViewModel(): LoginViewModel = loginViewModel

    lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_web)
        webView = findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        val logoutUrl = intent.getStringExtra("LOGOUT_URL")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!url.startsWith(REDIRECT)) return false
                val redirect = Uri.parse(url)
                val userId = redirect.getQueryParameter("userId")
                val authToken = redirect.getQueryParameter("authToken")
                if (!userId.isNullOrEmpty() && !authToken.isNullOrEmpty()) {
                    appLevel().setUserId(userId)
                    appLevel().setAuthToken(authToken)
                    getViewModel().dispatch(LoginEvent.Finish)
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (logoutUrl != null && url == logoutUrl) finish()
            }
        }
        webView.loadUrl(logoutUrl ?: intent.getStringExtra("URL") ?: return)
    }

    override fun renderViewState(viewState: LoginState) {
        when (val state = viewState.authState) {
            is AuthState.Success -> {
                val user = JSONObject(state.data)
                sessionUtility().setLoginToken(user.optString("loginToken"))
                sessionUtility().setUserJson(state.data)
                sessionUtility().saveLoginDetails(user.optString("email"), "sso", user.optString("phone"), "",
                    user.optString("loginToken"), user.optString("loginToken"))
                startActivity(CustomFieldsActivity.afterLogin(this))
                finish()
            }
            is AuthState.Error -> ToastUtils.showToast(state.error.message)
            else -> Unit
        }
    }

    companion object {
        private const val REDIRECT = "appscheme://auth.example"
    }
}
