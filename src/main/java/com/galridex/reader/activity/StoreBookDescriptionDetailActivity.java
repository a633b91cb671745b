/*
 * Shows a store item's title in the toolbar and its description HTML in one web view, plus usage
 * HTML in a second web view that is only made visible when that extra is present; both are loaded
 * as inline data with no base URL.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/** The full description of a store item (BOOK_TITLE, BOOK_DESCRIPTION html, optional HOW_TO_USE html). */
public class StoreBookDescriptionDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.galridex.learn.reader.R.layout.activity_store_book_description_detail);
        setSupportActionBar((Toolbar) findViewById(com.galridex.learn.reader.R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        }
        // A missing description is loaded as empty content, so null is never handed to the web
        // view.
        String description = getIntent().getStringExtra("BOOK_DESCRIPTION");
        ((WebView) findViewById(com.galridex.learn.reader.R.id.description_webview))
                .loadDataWithBaseURL(null, description == null ? "" : description, "text/html", "UTF-8", null);
        String howToUse = getIntent().getStringExtra("HOW_TO_USE");
        WebView howToUseView = (WebView) findViewById(com.galridex.learn.reader.R.id.how_to_use_webview);
        // Without HOW_TO_USE the second view keeps the visibility its layout gives it and loads
        // nothing.
        if (howToUse != null) {
            howToUseView.loadDataWithBaseURL(null, howToUse, "text/html", "UTF-8", null);
            howToUseView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
