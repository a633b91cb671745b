/*
 * Shows one embedded video in a WebView, sized to a third of the display height in portrait and to
 * the full display in landscape, and hides parts of the player again and again by injecting
 * JavaScript. onCreate posts PlayerSetupTask, which configures the WebView and loads the embed
 * URL. When the page finishes loading, PlayerWebViewClient fills hiddenClassNames, runs
 * hideElementsByClass once and calls schedulePlayerHiding, whose HidePlayerElementsTask repeats
 * the hiding every three seconds. Each hiding pass also posts ShowPlayerControlsTask, which sets
 * the settings and fullscreen buttons back to inline display two seconds later. The tasks share
 * the webView field and three Handlers, and onBackPressed and onDestroy remove pending callbacks
 * and destroy the WebView.
 */
package com.galridex.reader;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.esaral.reader.R;

import java.util.ArrayList;

public class Youtube extends AppCompatActivity {

    /**
     * Posted once by onCreate on setupHandler and kept here so that onBackPressed and onDestroy
     * can remove it if it has not run yet.
     */
    public Runnable setupTask;
    public WebView webView;
    /**
     * The current HidePlayerElementsTask. It waits on hideHandler for its first run and on
     * repeatHandler for each repeat, so it has to be removed from both.
     */
    public Runnable hideTask;

    public Handler repeatHandler = new Handler();
    public Handler hideHandler = new Handler();
    public Handler setupHandler = new Handler();

    // Class names of the player controls to hide
    public ArrayList<String> hiddenClassNames = new ArrayList<>();

    // Hides the player controls by their class names
    public void hideElementsByClass(WebView view) {
        try {
            // Each name gets two scripts: the first sets display none on the first match only, and
            // the second removes every match from the DOM. getElementsByClassName treats a
            // space-separated name such as "ytp-button ytp-endscreen-next" as a set of classes
            // that an element must all carry.
            for (final String name : hiddenClassNames) {
                view.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('" + name + "')[0].style.display='none'; " +
                        "})()");
                view.loadUrl("javascript:(function() {  " +
                        "var elements = document.getElementsByClassName('" + name + "');   " +
                        " while(elements.length > 0){" +
                        "        elements[0].parentNode.removeChild(elements[0]);" +
                        "    } " +
                        "})()");
            }
            // Each pass posts its own ShowPlayerControlsTask on a new Handler, two seconds after
            // the scripts are queued.
            Handler handler = new Handler();
            handler.postDelayed(new ShowPlayerControlsTask(this, view), 2000);
        } catch (Exception e) {
            Log.e("error player", e.toString());
        }
    }

    public class ShowPlayerControlsTask implements Runnable {
        public final WebView webView;

        public ShowPlayerControlsTask(Youtube activity, WebView web) {
            webView = web;
        }

        @Override
        public void run() {
            // Each script changes only the first element that carries both listed classes, setting
            // its display to inline.
            webView.loadUrl("javascript:(function() { " +
                    "document.getElementsByClassName('ytp-button ytp-settings-button')[0].style.display='inline'; " +
                    "})()");
            webView.loadUrl("javascript:(function() { " +
                    "document.getElementsByClassName('ytp-fullscreen-button ytp-button')[0].style.display='inline'; " +
                    "})()");

        }
    }

    public class HidePlayerElementsTask implements Runnable {
        public final WebView webView;

        public HidePlayerElementsTask(WebView web) {
            webView = web;
        }

        @Override
        public void run() {
            hideElementsByClass(webView);
            // Reposts itself on repeatHandler. After its first run from hideHandler, the task
            // repeats every 3000 ms until it is removed from repeatHandler.
            repeatHandler.postDelayed(this, 3000);
        }
    }


    /**
     * Starts hiding the player elements every three seconds, after an initial delay of three seconds.
     */
    public void schedulePlayerHiding(WebView view) {
        // Removes the previous task from both handlers before replacing it, so that a second page
        // load does not leave two hiding loops running.
        hideHandler.removeCallbacks(hideTask);
        repeatHandler.removeCallbacks(hideTask);
        hideTask = new HidePlayerElementsTask(view);
        hideHandler.postDelayed(hideTask, 3000);
    }


    public class PlayerSetupTask implements Runnable {
        @Override
        public void run() {
            // Caching is turned off. JavaScript must be enabled, or the javascript: URLs used by
            // the hiding tasks do nothing.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            WebSettings webSettings = webView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webView.setWebChromeClient(new WebChromeClient());
            webSettings.setUserAgentString("Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:50.0) Gecko/20100101 Firefox/50.0");
            webSettings.setDisplayZoomControls(true);
            webSettings.setAllowContentAccess(false);
            // The client is installed before loadUrl, so its onPageFinished fires for this load.
            webView.setWebViewClient(new PlayerWebViewClient());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and above the renderer gets bound priority, and that priority is
                // waived while the WebView is not visible (second argument true).
                webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
            }

            // autoplay=1 asks the embedded player to start playing as soon as it loads.
            String video = "https://www.youtube.com/embed/" + "VjBWJZL_eso" + "?autoplay=1";

            webView.loadUrl(video);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int h = metrics.heightPixels;
            int w = metrics.widthPixels;
            // For example, a 1080 by 2340 pixel display gives a WebView of 1080 by 780, one third
            // of the height. onConfigurationChanged uses the same rule for portrait.
            webView.setLayoutParams(new RelativeLayout.LayoutParams(w, h / 3));
        }

        // Web view client that hides the player controls once the page has loaded
        public class PlayerWebViewClient extends WebViewClient {

            PlayerWebViewClient() {
                super();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView on the loaded page. Navigations started from
                // inside the page are neither loaded nor handed to another app.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Checks the activity's webView field rather than the view argument, so nothing is
                // done once onBackPressed or onDestroy has set the field to null.
                if (webView != null) {
                    // The names are appended on each call of onPageFinished and the list is never
                    // cleared, so after two page loads each name appears twice and is processed
                    // twice per pass.
                    hiddenClassNames.add("ytp-chrome-top-buttons");
                    hiddenClassNames.add("ytp-title");
                    hiddenClassNames.add("ytp-youtube-button ytp-button yt-uix-sessionlink");
                    hiddenClassNames.add("ytp-button ytp-endscreen-next");
                    hiddenClassNames.add("ytp-button ytp-endscreen-previous");
                    hiddenClassNames.add("ytp-show-cards-title");

                    hiddenClassNames.add("ytp-endscreen-content");
                    hiddenClassNames.add("ytp-chrome-top");
                    hiddenClassNames.add("ytp-ce-covering-overlay");
                    hiddenClassNames.add("ytp-share-button");
                    hiddenClassNames.add("ytp-watch-later-button");
                    hiddenClassNames.add("ytp-pause-overlay");
                    hiddenClassNames.add("ytp-ce-element");
                    hiddenClassNames.add("ytp-ce-channel");
                    hiddenClassNames.add("ytp-ce-channel-this");
                    hiddenClassNames.add("ytp-ce-bottom-right-quad");
                    hiddenClassNames.add("ytp-ce-size-1280");
                    // One immediate pass, after which schedulePlayerHiding starts the repeat three
                    // seconds later.
                    hideElementsByClass(webView);
                    schedulePlayerHiding(webView);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                return super.onRenderProcessGone(view, detail);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (webView != null) {
                    // Shows a short text message in place of the failed page, but only while the
                    // activity still holds its WebView.
                    view.loadData("Please try after some time.", "text/html", "UTF-8");
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int h = metrics.heightPixels;
        int w = metrics.widthPixels;

        // Landscape gives the WebView the full display size, and portrait restores the one-third
        // height set by PlayerSetupTask. Any other orientation value leaves the size unchanged.
        // The null checks cover a change that arrives after the WebView has been destroyed.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (webView == null) return;
            webView.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (webView == null) return;
            webView.setLayoutParams(new RelativeLayout.LayoutParams(w, h / 3));
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);
        webView = (WebView) findViewById(R.id.youtube_player_view);
        setupTask = new PlayerSetupTask();
        // Setup is posted rather than run inline, so it runs on a later pass of the main looper,
        // after onCreate returns.
        setupHandler.post(setupTask);
    }


    @Override
    public void onBackPressed() {
        // Pauses and destroys the WebView before finish, then clears the field. This lets
        // onDestroy skip a second destroy and makes the client's null checks stop further work.
        // The hiding tasks stay posted until onDestroy removes them.
        webView.onPause();
        webView.pauseTimers();
        webView.destroy();
        webView = null;
        setupHandler.removeCallbacks(setupTask);
        finish();

    }




    @Override
    public void onDestroy() {
        // webView is already null here if onBackPressed ran first.
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
        setupHandler.removeCallbacks(setupTask);
        // Both handlers are cleared because hideTask may be waiting on either one.
        hideHandler.removeCallbacks(hideTask);
        repeatHandler.removeCallbacks(hideTask);
        System.out.println("ON Destrou Called");
        super.onDestroy();

    }



    @Override
    public void onResume() {
        super.onResume();
        // resumeTimers is process-wide: it resumes layout, parsing and JavaScript timers for every
        // WebView, not just this one, and undoes the pauseTimers call made in onBackPressed.
        webView.resumeTimers();
        webView.onResume();

    }
}
