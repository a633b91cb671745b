package com.galridex.reader.activity;

import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Shows a question's image (extra URL: an address or a data: URI) full screen with pinch zoom,
 * or an HTML table (extra TABLE_HTML) when one is given. In a downloaded course (course_path) the
 * image comes from the course folder, as the question page's images do.
 */
public class ImageZoomerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoomer);
        WebView webView = findViewById(R.id.image_zoomer_web_view);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        String table = getIntent().getStringExtra("TABLE_HTML");
        String url = getIntent().getStringExtra("URL");
        String html = table != null && !table.isEmpty() ? table
                : "<html><body style='margin:0'><img style='width:100%' src='" + url + "'/></body></html>";
        String coursePath = getIntent().getStringExtra("course_path");
        if (coursePath != null) {
            String marker = "/assessments/" + getIntent().getStringExtra("assessment_id") + "/";
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    int at = url.indexOf(marker);
                    try {
                        return at < 0 ? null : new WebResourceResponse(Utility.getMimeType(url), "UTF-8",
                                new FileInputStream(new File(coursePath, url.substring(at + marker.length()))));
                    } catch (IOException e) {
                        return null;
                    }
                }
            });
        }
        webView.loadDataWithBaseURL("https://courses.example/readerapi/", html, "text/html", "UTF-8", null);
    }
}
