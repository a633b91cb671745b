package com.galridex.reader.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;

/**
 * Shows a question's image (extra URL: an address or a data: URI) full screen with pinch zoom,
 * or an HTML table (extra TABLE_HTML) when one is given.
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
        webView.loadDataWithBaseURL("https://courses.example/readerapi/", html, "text/html", "UTF-8", null);
    }
}
