/*
 * Shows one page of a fixed-format book in a WebView and lets the reader highlight text and attach
 * notes to it. In onActivityCreated it reads the page arguments, then starts two background tasks:
 * one fetches the page HTML (offline from the host activity or from the API), rewrites relative
 * asset paths and hands the HTML to the WebView; the other fetches this page's annotations into a
 * shared list. Whichever of page finish and annotation arrival comes second replays the
 * highlights, using the pageFinished and annotationsPending flags. Script in the page calls back
 * through a JavaScript bridge to save highlights, open the note editor or show a note. Each save
 * is posted by a task that then adds the entity to the list and draws it. onAttach and
 * onCreateView must run before onActivityCreated, because it uses the activity and the views they
 * set.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.entities.AnnotationEntity;
import com.galridex.reader.utility.AppConfig;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.UrlBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiClient;
import network.ApiResponse;
import resources.IdResources;
import resources.LayoutIds;

/**
 * Each instance serves a single page; the reader activity, the WebView and the annotation list are
 * instance state, while noteLongPressed is static and so shared by every page.
 */
public class ReaderPageFragment extends Fragment {

    // Layout views
    private WebView webView;
    /**
     * The view fields are bound in onCreateView and stay null until then.
     */
    private ProgressBar progressBar;
    private ViewStub notesStub;
    private View notesView;
    private TextView waterMarkTextView1;
    private TextView waterMarkTextView2;
    private TextView waterMarkTextView3;

    // State
    private int totalWidth = 0;
    /**
     * bookId and pageId come from the arguments and go into every API path and request built here;
     * they stay "" if no arguments were set.
     */
    private String bookId = "";
    private String pageId = "";
    /**
     * pageReady starts true; onPageStarted clears it, and onPageFinished sets it again unless a
     * link navigation was intercepted in between.
     */
    boolean pageReady = true;
    /**
     * Set by shouldOverrideUrlLoading when a link is clicked while a load is still in progress;
     * the next onPageFinished then skips revealing the page and clears this flag.
     */
    boolean urlOverridden = false;
    /**
     * Set when annotations arrive before the page has finished loading, so that onPageFinished
     * replays the highlights instead.
     */
    private boolean annotationsPending = false;
    private boolean pageFinished = false;
    /**
     * Toggled by showNote so that a second tap on the same note closes the panel.
     */
    private boolean notesVisible = false;
    Handler handler = new Handler();

    // Interaction
    private View.OnTouchListener touchListener;
    private GestureDetector gestureDetector;
    /**
     * Static, so one value is shared by all page fragments; this class only ever sets it to true.
     */
    public static boolean noteLongPressed;
    /**
     * Set in onAttach by casting the host activity, so hosting this fragment in any other activity
     * type throws ClassCastException.
     */
    private FixedFormatReaderActivity readerActivity;

    // Async tasks
    private PageContentLoader pageContentTask;
    private AnnotationsLoader annotationsTask;
    private HighlightSaveTask highlightTask;

    // Data
    private ArrayList annotations;

    /**
     * Hide the notes editor view.
     */
    private void hideNotesView() {
        // The flag is cleared even when the panel is not showing, so the next showNote call opens
        // a note rather than closing one.
        notesVisible = false;
        if (notesView != null && notesView.getVisibility() == View.VISIBLE) {
            // The soft keyboard is hidden with the panel's window token before the panel is set to
            // GONE; otherwise the keyboard could stay open over the page.
            InputMethodManager imm = (InputMethodManager) readerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(notesView.getWindowToken(), 0);
            notesView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes a value as a single-quoted JavaScript string literal.
     */
    private static String jsString(String value) {
        // A null argument becomes the four letters null through String.valueOf, so the result is
        // always a quoted literal.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII letters and digits pass through unchanged.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Factory method to create a new fragment for a page.
     */
    public static Fragment newInstance(String pid, String bookId, int width) {
        // The argument keys must match the ones read in onActivityCreated.
        Fragment fragment = new ReaderPageFragment();
        Bundle args = new Bundle();
        args.putString("PAGE_ID", pid);
        args.putString("BOOK_ID_EXIST", bookId);
        args.putInt("TOTAL_WIDTH", width);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parse annotation data from API response.
     */
    private void parseAnnotations(String jsonBody) throws JSONException {
        // getJSONArray throws if "data" is missing, so dataArray is never null after this line;
        // the caller logs the exception and leaves the list as it was.
        JSONObject jsonObject = new JSONObject(jsonBody);
        JSONArray dataArray = jsonObject.getJSONArray("data");

        // An empty data array leaves the existing list and its entries unchanged.
        if (dataArray != null && dataArray.length() > 0) {
            // A non-empty list is reused and cleared; a null or empty list is replaced with a new
            // one.
            if (annotations != null && annotations.size() > 0) {
                annotations.clear();
            } else {
                annotations = new ArrayList();
            }

            for (int i = 0; i < dataArray.length(); i++) {
                AnnotationEntity entity = new AnnotationEntity();
                JSONObject item = dataArray.getJSONObject(i);
                // Color and creation date are fixed here and do not come from the server.
                entity.setColor("fee087");
                entity.setCreatedDate("");
                entity.setId(item.getString("_id"));
                entity.setSectionId(item.getString("documentId"));
                // Segments are stored as JSON text and later passed as-is to the page's
                // restoreHighlight script.
                entity.setSegments(item.getJSONArray("segments").toString());
                entity.setSelectedText(item.getString("selected-text"));
                // The presence of post-text alone marks an entry as a note.
                if (item.has("post-text")) {
                    entity.setIsNote(true);
                    entity.setPostText(item.getString("post-text"));
                } else {
                    entity.setIsNote(false);
                }
                annotations.add(entity);
            }
        }
    }

    /**
     * Restore highlights from loaded annotations.
     */
    private void restoreHighlights() {
        // Nothing happens unless annotations are enabled and the list holds at least one entry.
        if (FixedFormatReaderActivity.annotationsEnabled && annotations != null && annotations.size() > 0) {
            for (int i = 0; i < annotations.size(); i++) {
                AnnotationEntity entity = (AnnotationEntity) annotations.get(i);
                // The list can hold entries for other pages, so only those whose section id equals
                // this pageId are drawn.
                if (pageId.equals(entity.getSectionId())) {
                    if (entity.isNote()) {
                        // restoreHighlight gets the color, the escaped id, the escaped segments
                        // JSON and the note flag; note and plain highlights differ only in that
                        // last argument.
                        webView.loadUrl("javascript:restoreHighlight('fee087'," +
                                jsString(entity.getId()) + "," + jsString(entity.getSegments()) + ",true);");
                    } else {
                        webView.loadUrl("javascript:restoreHighlight('fee087'," +
                                jsString(entity.getId()) + "," + jsString(entity.getSegments()) + ",false);");
                    }
                }
            }
        }
    }

    /**
     * Save a highlight or highlight+note to the API.
     */
    private void saveHighlight(String selectedText, String segments, String postText) {
        // A save still in flight is cancelled; a cancelled AsyncTask skips onPostExecute, so that
        // earlier highlight is neither added to the list nor drawn.
        if (highlightTask != null) {
            highlightTask.cancel(true);
        }
        highlightTask = new HighlightSaveTask();
        // The parameter order is selectedText, segments, postText; an empty postText saves a plain
        // highlight.
        highlightTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{selectedText, segments, postText});
    }

    /**
     * Show the note editor for a new note.
     */
    private void showNoteEditor(final String selectedText, final String segments) {
        // Selection mode is dismissed first so that the selection UI does not stay up over the
        // editor.
        readerActivity.dismissSelectionMode();
        // A ViewStub can be inflated only once, so later calls reuse the inflated panel and just
        // make it visible.
        if (notesView == null) {
            notesView = notesStub.inflate();
        } else {
            notesView.setVisibility(View.VISIBLE);
        }

        Button cancelButton = (Button) notesView.findViewById(IdResources.cancel_button);
        Button submitButton = (Button) notesView.findViewById(IdResources.submit_button);
        TextView viewNoteTextView = (TextView) notesView.findViewById(IdResources.view_note_text_view);
        final EditText editText = (EditText) notesView.findViewById(IdResources.notes_edittext);

        // The same panel serves both for editing and for viewing a note; these lines switch it to
        // edit mode and clear any earlier text.
        editText.setVisibility(View.VISIBLE);
        viewNoteTextView.setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
        editText.setText("");
        editText.requestFocus();
        InputMethodManager inputMgr = (InputMethodManager) readerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        // Returning false keeps the EditText's normal long-press handling, such as text selection.
        editText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                noteLongPressed = true;
                return false;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNotesView();
            }
        });

        // An empty note shows a toast and keeps the editor open; non-empty text is saved as a
        // highlight with post-text and the panel closes.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String noteText = editText.getText().toString();
                if (noteText.isEmpty()) {
                    Toast.makeText(readerActivity, "Please enter something.", Toast.LENGTH_SHORT).show();
                } else {
                    saveHighlight(selectedText, segments, noteText);
                    hideNotesView();
                }
            }
        });
    }

    /**
     * Show a random watermark overlay.
     */
    private void showWatermark() {
        // One of the three watermark views is picked at random, once per fragment; the other two
        // keep whatever visibility the layout gives them.
        Random rand = new Random();
        int choice = rand.nextInt(3);
        switch (choice) {
            case 0:
                waterMarkTextView1.setText(readerActivity.getWatermarkText());
                waterMarkTextView1.setVisibility(View.VISIBLE);
                break;
            case 1:
                waterMarkTextView2.setText(readerActivity.getWatermarkText());
                waterMarkTextView2.setVisibility(View.VISIBLE);
                break;
            case 2:
                waterMarkTextView3.setText(readerActivity.getWatermarkText());
                waterMarkTextView3.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Show a note for a given annotation ID.
     */
    private void showNote(final String annotationId) {
        // Acts as a toggle: if a note is already showing, this call closes it and shows nothing
        // new.
        if (notesVisible) {
            notesVisible = false;
            hideNotesView();
            return;
        }
        notesVisible = true;

        // notesVisible is already true at this point, so even when there is nothing to show, the
        // next call takes the closing branch.
        if (annotations == null || annotations.size() <= 0) {
            return;
        }

        // The first entry whose id matches wins; noteText stays null if no id matches or the
        // match's getPostText returns null, and then no panel is shown.
        String noteText = null;
        for (Object obj : annotations) {
            AnnotationEntity entity = (AnnotationEntity) obj;
            if (entity.getId().equals(annotationId)) {
                noteText = entity.getPostText();
                break;
            }
        }

        if (noteText != null) {
            if (notesView == null) {
                notesView = notesStub.inflate();
            } else {
                notesView.setVisibility(View.VISIBLE);
            }

            Button cancelButton = (Button) notesView.findViewById(IdResources.cancel_button);
            Button submitButton = (Button) notesView.findViewById(IdResources.submit_button);
            TextView viewNoteTextView = (TextView) notesView.findViewById(IdResources.view_note_text_view);
            EditText editText = (EditText) notesView.findViewById(IdResources.notes_edittext);

            // View mode: the editor and submit button are hidden and the note is shown read-only;
            // only cancel remains active.
            editText.setVisibility(View.GONE);
            viewNoteTextView.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
            viewNoteTextView.setText(noteText);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideNotesView();
                }
            });
        }
    }

    /**
     * Runs the page's addHighlight script on the current selection.
     */
    public void addHighlight2() {
        // Nothing is returned to Java by this call; it only runs the page's function.
        webView.loadUrl("javascript:addHighlight();");
    }

    /**
     * Runs the page's addNote script on the current selection.
     */
    public void addNote2() {
        webView.loadUrl("javascript:addNote();");
    }

    /**
     * This runs after onAttach and onCreateView, so readerActivity and all view fields are already
     * set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments the ids stay "" and totalWidth stays 0; with a width of 0, a single
        // tap at any positive X never toggles the reader controls.
        Bundle args = getArguments();
        if (args != null) {
            pageId = args.getString("PAGE_ID");
            bookId = args.getString("BOOK_ID_EXIST");
            totalWidth = args.getInt("TOTAL_WIDTH");
        }

        // Load annotations
        if (FixedFormatReaderActivity.annotationsEnabled) {
            annotationsTask = new AnnotationsLoader();
            annotationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{pageId});
        }

        // Show random watermark
        showWatermark();

        // Set up gesture detection
        gestureDetector = new GestureDetector(readerActivity, new TapGestureListener());
        // Every touch goes to the gesture detector, and a false result lets the WebView still
        // handle the event itself for scrolling and zooming.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        };
        webView.setOnTouchListener(touchListener);

        // Configure WebView
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Exposes the bridge to page script under the name ReaderJsInterface; only its
        // @JavascriptInterface methods can be called from the page.
        webView.addJavascriptInterface(new ReaderJsBridge(), "ReaderJsInterface");
        // Built-in zoom is on but its on-screen controls are hidden, so the page can be
        // pinch-zoomed without buttons.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // WebView client for content loading
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (FixedFormatReaderActivity.offlineMode && !url.contains("video")) {
                    return loadLocalResource(url);
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (FixedFormatReaderActivity.offlineMode && !request.getUrl().toString().contains("video")) {
                    return loadLocalResource(request.getUrl().toString());
                }
                return super.shouldInterceptRequest(view, request);
            }

            private WebResourceResponse loadLocalResource(String url) {
                return FixedFormatReaderActivity.getLocalResource(url);
            }

            // A normal load runs onPageStarted (pageReady false) and then this method with
            // urlOverridden false, so pageReady becomes true and the page is revealed. If a link
            // was intercepted during the load, urlOverridden is true, so reveal is skipped and the
            // flag is reset here.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!urlOverridden) {
                    pageReady = true;
                }
                // preProcessContent runs on every finished load, even when the reveal below is
                // skipped.
                webView.loadUrl("javascript:preProcessContent();");
                // pageFinished is set even when the reveal is skipped, so annotations arriving
                // later are drawn right away.
                pageFinished = true;
                if (pageReady && !urlOverridden) {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // Replays highlights whose fetch finished before the page did.
                    if (annotationsPending) {
                        restoreHighlights();
                    }
                } else {
                    urlOverridden = false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageReady = false;
                // The page is hidden behind the progress bar from the start of each load until
                // onPageFinished reveals it.
                progressBar.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
            }

            // Always returns true, so the WebView never navigates away; a clicked link only
            // changes the flags. For example, a click during loading sets urlOverridden, while a
            // click after loading only clears pageReady.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (!pageReady) {
                    urlOverridden = true;
                }
                pageReady = false;
                return true;
            }
        });

        // WebView console logging
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to logcat at debug level along with its source line,
                // and returning true marks the message as handled.
                Log.d("MyApplication", consoleMessage.message() + " -- From line " +
                        consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Load page content
        pageContentTask = new PageContentLoader();
        pageContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{pageId});
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        readerActivity = (FixedFormatReaderActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view fields bound here are used later in onActivityCreated and by the task
        // callbacks.
        View view = inflater.inflate(LayoutIds.ff_reader_webview, container, false);
        webView = (WebView) view.findViewById(IdResources.reader_webview);
        progressBar = (ProgressBar) view.findViewById(IdResources.reader_progress_bar);
        notesStub = (ViewStub) view.findViewById(IdResources.stub_notes);
        waterMarkTextView1 = (TextView) view.findViewById(IdResources.water_mark_text_view1);
        waterMarkTextView2 = (TextView) view.findViewById(IdResources.water_mark_text_view2);
        waterMarkTextView3 = (TextView) view.findViewById(IdResources.water_mark_text_view3);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelled tasks skip onPostExecute, so the loaders do not touch views after they are
        // destroyed; the page task's onCancelled still hides the progress bar.
        if (pageContentTask != null) {
            pageContentTask.cancel(true);
        }
        if (annotationsTask != null) {
            annotationsTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Remove highlights from the page via JavaScript.
     */
    public void removeHighlights(String segments) {
        // segments must be non-null whenever the list has entries, since contains is called on it
        // for each one.
        if (annotations != null && annotations.size() > 0) {
            // Matches are collected first and removed after the loop, because removing inside a
            // for-each over the same list would throw ConcurrentModificationException.
            ArrayList toRemove = new ArrayList();
            for (Object obj : annotations) {
                AnnotationEntity entity = (AnnotationEntity) obj;
                String entityId = entity.getId();
                // This is a substring test: any entity whose id appears anywhere in the segments
                // text is removed, e.g. segments [{"id":"a1"}] removes the entity with id a1.
                if (segments.contains(entityId)) {
                    toRemove.add(entity);
                    webView.loadUrl("javascript:removeHighlight(" + jsString(entityId) + ",'fee087');");
                }
            }
            annotations.removeAll(toRemove);
        }
    }

    /**
     * Loads page content and shows it in the WebView.
     */
    private class PageContentLoader extends AsyncTask {
        /**
         * Holds the HTML between doInBackground and onPostExecute; AsyncTask makes sure the
         * background write happens before the main-thread read.
         */
        String content = "";

        /**
         * Returns a status rather than the HTML: "true" on success, "" on failure, or the token
         * mismatch text; the HTML itself is kept in content.
         */
        protected String loadPageContent(String... params) {
            // In offline mode, both ../assets and ../styles are rewritten to BASE_URL followed by
            // assets, and only the head text is injected.
            if (FixedFormatReaderActivity.offlineMode) {
                content = FixedFormatReaderActivity.readOfflinePage(params[0]);
                if (content != null && content.length() > 0) {
                    // The regex [.][.]/assets matches the literal text ../assets, so
                    // ../assets/a.png becomes BASE_URL + assets/a.png.
                    String fixedContent = content.replaceAll("[.][.]/assets",
                            UrlBuilder.INSTANCE.getValue(AppConfig.BASE_URL.name()) + "assets");
                    content = fixedContent.replaceAll("[.][.]/styles",
                            UrlBuilder.INSTANCE.getValue(AppConfig.BASE_URL.name()) + "assets");
                    content = content.replace("</head>", readerActivity.getHeadInjection() + "</head>");
                    return "true";
                }
                return "";
            }

            // A default response means that an IOException or IllegalStateException falls through
            // to the status check below and gives "".
            ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
            Map map = new HashMap();

            try {
                // Free books are fetched under a free/ prefix; otherwise the path is
                // books/<bookId>/<pageId>.
                if (FixedFormatReaderActivity.freeBook) {
                    response = ApiClient.get("free/books/" + bookId + "/" + params[0], map);
                } else {
                    response = ApiClient.get("books/" + bookId + "/" + params[0], map);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                content = response.getBody();
                // A token mismatch arrives as plain text, so it is checked before the JSON parse,
                // which would otherwise throw.
                if (content.trim().equals("Auth token do not match")) {
                    return content.trim();
                }
                try {
                    // The body is a JSON object whose content field holds the page HTML.
                    JSONObject jsonObject = new JSONObject(content);
                    content = jsonObject.getString("content");
                    content = content.replace("</head>", readerActivity.getHeadInjection() + "</head>");
                    content = content.replace("</body>", readerActivity.getBodyInjection() + "</body>");
                    // Online, ../assets/x.png becomes BASE_URL + books/<bookId>/mob/assets/x.png
                    // and ../styles maps to books/<bookId>/styles.
                    content = content.replaceAll("[.][.]/assets",
                            UrlBuilder.INSTANCE.getValue(AppConfig.BASE_URL.name()) +
                                    "books/" + bookId + "/mob/assets");
                    content = content.replaceAll("[.][.]/styles",
                            UrlBuilder.INSTANCE.getValue(AppConfig.BASE_URL.name()) +
                                    "books/" + bookId + "/styles");
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
                return "true";
            }
            return "";
        }

        protected void onContentLoaded(String result) {
            super.onPostExecute(result);
            // Only "true" loads content; the token text ends the session, and "" hides the spinner
            // and shows an error.
            if (result.equals("Auth token do not match")) {
                // A token mismatch logs the user out and closes the reader activity.
                cancel(true);
                AppUtils.logout(readerActivity);
                readerActivity.finish();
            } else if (result.equalsIgnoreCase("true")) {
                // Using BASE_URL as the base lets the rewritten and other relative URLs resolve
                // against the server; this load triggers onPageStarted and onPageFinished.
                webView.loadDataWithBaseURL(UrlBuilder.INSTANCE.getValue(AppConfig.BASE_URL.name()),
                        content, "text/html", "UTF-8", null);
            } else {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(readerActivity, "Unable to load page.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPageContent((String[]) params);
        }

        @Override
        protected void onCancelled() {
            // On cancel only the spinner is hidden; the WebView stays invisible.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Object o) {
            onContentLoaded((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The WebView stays hidden behind the spinner until onPageFinished reveals it.
            webView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads annotation data from the API.
     */
    private class AnnotationsLoader extends AsyncTask {
        protected String fetchAnnotations(String... params) {
            // With annotations disabled, or on a non-200 response, the result is null.
            if (FixedFormatReaderActivity.annotationsEnabled) {
                ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
                Map map = new HashMap();
                // Requests at most the first 15 activities for this page (skip 0).
                map.put("limit", "15");
                map.put("skip", "0");
                map.put("documentId", pageId);

                try {
                    response = ApiClient.get("activities/books/" + bookId, map);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    return response.getBody();
                }
            }
            // Otherwise the result is null and onAnnotationsFetched leaves the shared list as it
            // is.
            return null;
        }

        protected void onAnnotationsFetched(String result) {
            super.onPostExecute(result);
            // A JSON failure is logged only, and the highlight replay below still runs on whatever
            // the list already holds.
            if (result != null) {
                try {
                    parseAnnotations(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // If the page has already finished, the highlights are drawn now; otherwise the flag
            // hands the job to onPageFinished.
            if (pageFinished) {
                restoreHighlights();
            } else {
                annotationsPending = true;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAnnotations((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onAnnotationsFetched((String) o);
        }
    }

    /**
     * Saves a highlight/note to the API.
     */
    private class HighlightSaveTask extends AsyncTask {
        /**
         * Both fields are written in the background and read in onHighlightPosted; AsyncTask
         * orders these accesses.
         */
        boolean hasNote = false;
        AnnotationEntity savedEntity;

        protected String postHighlight(String... params) {
            savedEntity = new AnnotationEntity();

            // Formats the current time in UTC with milliseconds and a literal Z suffix.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date now = new Date();

            ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
            Map map = new HashMap();
            JSONObject jsonObject = new JSONObject();

            try {
                // params[1] must be JSON array text; a JSONException skips the remaining puts, and
                // the object is still posted with whatever fields were set.
                JSONArray segmentsArray = new JSONArray(params[1]);
                jsonObject.put("activity-type", "highlight");
                jsonObject.put("privacy-level", "private");
                jsonObject.put("bookId", bookId);
                jsonObject.put("documentId", pageId);
                jsonObject.put("segments", segmentsArray);
                jsonObject.put("selected-text", params[0]);
                jsonObject.put("color", "fee087");

                // An empty note means a plain highlight, so no post-text is sent and hasNote stays
                // false.
                String noteText = params[2];
                if (!noteText.isEmpty()) {
                    hasNote = true;
                    jsonObject.put("post-text", noteText);
                    savedEntity.setPostText(noteText);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The whole activity is sent as one form field, activityData, holding the JSON text.
            map.put("activityData", jsonObject.toString());
            savedEntity.setCreatedDate(AppUtils.formatDate(sdf.format(now), sdf));
            savedEntity.setSelectedText(params[0]);
            savedEntity.setSectionId(pageId);
            savedEntity.setSegments(params[1]);
            savedEntity.setColor("fee087");

            try {
                response = ApiClient.post("activities", map);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                // The response body becomes the new entity's id, which is later used to draw,
                // match and remove the highlight.
                savedEntity.setId(response.getBody());
                return "true";
            }
            return null;
        }

        protected void onHighlightPosted(String result) {
            super.onPostExecute(result);
            // A failed save (null) does nothing here: there is no message, and the selection mode
            // stays active.
            if (result != null) {
                readerActivity.dismissSelectionMode();
                // The list is created here if no annotations were ever loaded.
                if (annotations != null) {
                    annotations.add(savedEntity);
                } else {
                    annotations = new ArrayList();
                    annotations.add(savedEntity);
                }

                // The note flag is passed as the fourth argument so the page can tell notes from
                // plain highlights.
                if (hasNote) {
                    webView.loadUrl("javascript:restoreHighlight('fee087'," +
                            jsString(savedEntity.getId()) + "," + jsString(savedEntity.getSegments()) + ",true);");
                } else {
                    webView.loadUrl("javascript:restoreHighlight('fee087'," +
                            jsString(savedEntity.getId()) + "," + jsString(savedEntity.getSegments()) + ",false);");
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postHighlight((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onHighlightPosted((String) o);
        }
    }

    /**
     * Gesture listener for tap navigation.
     */
    private class TapGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        /**
         * Every callback except onSingleTapConfirmed returns false or does nothing, so those
         * gestures stay with the WebView.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // Only taps in the middle half of the page reach the activity
            if (!(motionEvent.getX() > totalWidth * 0.75) && !(motionEvent.getX() < totalWidth * 0.25)) {
                // With totalWidth 1080, a tap at X between 270 and 810 toggles the controls, while
                // X of 100 or 900 does not.
                readerActivity.toggleReaderControls();
            }
            // Returns true even for edge taps that do nothing.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }
    }

    /**
     * JavaScript interface for WebView communication.
     */
    private class ReaderJsBridge {

        /**
         * Page script calls these methods on a WebView background thread, so each one hands its
         * work to the UI thread with runOnUiThread; the try only guards that handoff.
         */
        @JavascriptInterface
        public void setScale(String scale) {
            try {
                readerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } catch (Exception e) {
            }
        }

        @JavascriptInterface
        public void userSelectionResponse(String selectedText, String segments) {
            try {
                readerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Selections of 1000 characters or more are refused with a toast; shorter
                        // ones are saved as plain highlights with an empty note.
                        if (selectedText.length() < 1000) {
                            saveHighlight(selectedText, segments, "");
                        } else {
                            Toast.makeText(readerActivity, "You cannot select more than 1000 characters.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {
            }
        }

        @JavascriptInterface
        public void userSelectionResponseOfNotes(String selectedText, String segments) {
            try {
                readerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the same 1000-character limit as plain highlights, but opens the
                        // note editor instead of saving right away.
                        if (selectedText.length() < 1000) {
                            showNoteEditor(selectedText, segments);
                        } else {
                            Toast.makeText(readerActivity, "You cannot select more than 1000 characters.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {
            }
        }

        @JavascriptInterface
        public void viewNote(final String annotationId) {
            try {
                readerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Calling this again while a note is showing closes the panel, because
                        // showNote toggles.
                        showNote(annotationId);
                    }
                });
            } catch (Exception e) {
            }
        }
    }
}
