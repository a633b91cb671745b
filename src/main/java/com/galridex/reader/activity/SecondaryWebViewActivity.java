package com.galridex.reader.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;

/**
 * A course video hosted elsewhere, in a web view: a YouTube link (url_extra, shown through its
 * embed address) or a Vimeo video (IS_VIMEO with the video id in ITEM_ID, in Vimeo's player).
 */
public class SecondaryWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary_webview);
        WebView webView = (WebView) findViewById(R.id.secondary_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(pageUrl());
        boolean track = !getIntent().getBooleanExtra("IS_DOWNLOADED", false);
        CourseItemNavigation.attach(this, track);
    }

    /** The address shown: Vimeo's player for IS_VIMEO, else the YouTube link's embed page. */
    String pageUrl() {
        if (getIntent().getBooleanExtra("IS_VIMEO", false)) {
            return "https://player.vimeo.com/video/" + getIntent().getStringExtra("ITEM_ID");
        }
        String link = getIntent().getStringExtra("url_extra");
        if (link == null) {
            return "about:blank";
        }
        String videoId = null;
        if (link.contains("youtu.be/")) {
            videoId = link.substring(link.indexOf("youtu.be/") + 9);
        } else if (link.contains("v=")) {
            videoId = link.substring(link.indexOf("v=") + 2);
        } else if (link.contains("/embed/")) {
            return link;
        }
        if (videoId == null) {
            return link;
        }
        int end = videoId.indexOf('&');
        if (end < 0) {
            end = videoId.indexOf('?');
        }
        return "https://www.youtube.com/embed/" + (end < 0 ? videoId : videoId.substring(0, end));
    }
}
