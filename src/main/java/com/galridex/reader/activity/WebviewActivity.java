package com.galridex.reader.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.CourseDecryptManager;

/**
 * A web page in the app: URL, with TITLE as the screen's title when given; for a downloaded
 * course's item (IS_DOWNLOADED, ITEM_ID) with no URL, the item's page in the course package.
 */
public class WebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_fragment);
        String title = getIntent().getStringExtra("TITLE");
        if (title != null) {
            setTitle(title);
        }
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getStringExtra("URL");
        // A downloaded course's item comes with no URL: its page is in the course's package.
        if (getIntent().getBooleanExtra("IS_DOWNLOADED", false) && TextUtils.isEmpty(url) && CourseDecryptManager.sInstance != null) {
            url = CourseDecryptManager.sInstance.getItemPagePath(getIntent().getStringExtra("ITEM_ID")).toString();
            webView.getSettings().setAllowFileAccess(true);
        }
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
