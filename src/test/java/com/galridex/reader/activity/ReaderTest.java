/*
 * Drives the fixed-format and PDF reader activities and the annotations screen under Robolectric
 * against StubServer, opening books with the same extras the library sends. Before every test, the
 * server is reset and user1 is signed in through the shared ApplicationLevel singleton. Server
 * calls finish on other threads, so waitFor polls a condition while advancing the main looper, and
 * page finds a pager page by its PAGE_ID argument once that page's view exists. Page actions reach
 * a reader through callPage, which calls the WebView's registered JavaScript bridge by reflection,
 * and saved annotations are read back from ReaderApi's recorded activities.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.BookmarksFragment;
import com.galridex.reader.fragments.HighlightsFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.LibraryApi;
import stubserver.ReaderApi;
import stubserver.StubServer;

/** The book readers against the stand-in server, opened as the library opens them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Kept from signIn so tests can change the user id, or build intents against the same
     * application object.
     */
    private ApplicationLevel app;

    @Before
    public void signIn() {
        // reset clears what an earlier test stored, so state written by one test does not carry
        // over to the next.
        StubServer server = StubServer.start();
        server.reset();
        app = ApplicationLevel.getInstance();
        app.setOrgId("org1");
        app.setUserId("user1");
        // The session id comes from the server's own store for user1, so requests sent with
        // user1's id pass its session check; aPageAnsweringAuthMismatchLogsOut relies on this by
        // changing only the id afterwards.
        app.setSessionId(server.store().createSession("user1"));
        // The watermark check in libraryOpensAFixedFormatBookAtItsFirstPage expects this address
        // on the page.
        SessionUtility.getInstance(app).setUserEmail("asha@courses.example");
    }

    /** The intent MyBooksFragment.openReader sends for a book that is read online. */
    private Intent libraryIntent(String readerClass, String bookId, String type) {
        // The web URL is derived from the id, e.g. b2 gives b2-url; BOOK_DOWNLOAD_FLAG starts
        // false, and the downloaded-book tests overwrite it with true on the returned intent.
        return new Intent().setClassName(app, readerClass)
                .putExtra("BOOK_ID_EXIST", bookId).putExtra("BOOK_TITLE", "A book")
                .putExtra("BOOK_WEB_URL", bookId + "-url").putExtra("BOOK_TYPE", type)
                .putExtra("BOOK_DOWNLOAD_FLAG", false);
    }

    /**
     * Polls at most 200 times; each round advances the main looper's clock by 50 ms and runs what
     * became due, then sleeps 50 ms of real time for background threads, so it gives up with an
     * AssertionError after about 10 s of each.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Checked after idling, so callbacks posted by a finished request have run before the
            // condition is read.
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * Looks only at fragments the manager currently holds and whose view exists, so it returns
     * null for a page the pager has not built yet.
     */
    private static Fragment page(FragmentActivity activity, String pageId) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null && fragment.getArguments() != null
                    && pageId.equals(fragment.getArguments().getString("PAGE_ID"))) {
                return fragment;
            }
        }
        return null;
    }

    /** Opens a fixed-format book and waits until the page's HTML is in its WebView. */
    private WebView openPage(FixedFormatReaderActivity reader, String pageId) throws InterruptedException {
        // page is called again after the wait because the lambda's result is not kept.
        waitFor(() -> page(reader, pageId) != null);
        WebView web = page(reader, pageId).getView().findViewById(R.id.reader_webview);
        // The HTML counts as loaded once a loadDataWithBaseURL call is recorded on the shadow; a
        // plain loadUrl would not satisfy this wait.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return web;
    }

    /**
     * getMethod needs a public method with this name taking exactly args.length String parameters,
     * otherwise it throws NoSuchMethodException and the test fails.
     */
    private static void callPage(WebView web, String method, String... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("ReaderJsInterface");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method call = bridge.getClass().getMethod(method, types);
        // Allows the call when the bridge's class itself is not public, where invoke would
        // otherwise be refused access.
        call.setAccessible(true);
        // The cast passes args as the whole argument array rather than as one Object argument.
        call.invoke(bridge, (Object[]) args);
    }

    /**
     * Walks the recorded activities from the end so the most recent match on type and documentId
     * wins; returns null when none match.
     */
    private static JSONObject activity(String type, String documentId) throws Exception {
        JSONArray all = ReaderApi.state().getJSONArray("activities");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject activity = all.getJSONObject(i);
            if (activity.getString("activity-type").equals(type) && activity.getString("documentId").equals(documentId)) {
                return activity;
            }
        }
        return null;
    }

    @Test
    public void libraryOpensAFixedFormatBookAtItsFirstPage() throws Exception {
        FixedFormatReaderActivity reader = Robolectric.buildActivity(FixedFormatReaderActivity.class,
                libraryIntent(SplashScreenActivity.FIXED_FORMAT_READER, "b2", "fixed")).setup().get();

        WebView web = openPage(reader, "s1");

        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("There are seven continents"));
        assertTrue(html.contains("https://courses.reader.example/readerapi/books/b2/styles/book.css"));
        assertTrue(html.contains("function addHighlight()"));
        assertEquals(3, ((ViewPager) reader.findViewById(R.id.reader_view_pager)).getAdapter().getCount());
        View pageView = page(reader, "s1").getView();
        boolean watermarked = false;
        // The watermark may sit in any of the three text views; the |= keeps the flag true once
        // one of them is visible and shows the signed-in email.
        for (int id : new int[]{R.id.water_mark_text_view1, R.id.water_mark_text_view2, R.id.water_mark_text_view3}) {
            TextView mark = pageView.findViewById(id);
            watermarked |= mark.getVisibility() == View.VISIBLE && mark.getText().toString().equals("asha@courses.example");
        }
        assertTrue(watermarked);
    }

    @Test
    public void aDownloadedBookIsReadFromItsFolder() throws Exception {
        // What the library leaves after a book's download is unpacked: {downloads}/{user}/{book}/
        File book = new File(SessionUtility.getInstance(app).getDownloadedBooksBasePath(""), "user1/b2");
        // sections holds the page files and assets holds the files they link to relatively;
        // toc.json carries only the book id.
        new File(book, "sections").mkdirs();
        new File(book, "assets").mkdirs();
        Files.writeString(new File(book, "toc.json").toPath(), "{\"bookId\":\"b2\"}");
        Files.writeString(new File(book, "sections/1.html").toPath(), "<html><head></head><body><img src=\"../assets/map.svg\">Offline atlas</body></html>");
        Files.writeString(new File(book, "assets/map.svg").toPath(), "<svg/>");
        // Same extras as an online open, with the flag switched to true so the reader reads from
        // the folder written above.
        Intent downloaded = libraryIntent(SplashScreenActivity.FIXED_FORMAT_READER, "b2", "fixed").putExtra("BOOK_DOWNLOAD_FLAG", true);
        FixedFormatReaderActivity reader = Robolectric.buildActivity(FixedFormatReaderActivity.class, downloaded).setup().get();

        // The page id awaited is 1, matching the name of the only section file written.
        WebView web = openPage(reader, "1");

        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Offline atlas"));
        // The section's relative ../assets/map.svg is expected to appear in the page as this
        // absolute URL, which the WebViewClient must then answer from the local file.
        String asset = "https://courses.reader.example/readerapi/assets/map.svg";
        assertTrue(html.contains(asset));
        // Asks the client for that URL as the WebView would; a null response would make the test
        // fail on getData.
        WebResourceResponse served = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, asset);
        assertEquals("<svg/>", new String(served.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aReaderBackFromAnotherDownloadedBookStillReadsItsOwn() throws Exception {
        // Two downloaded books, each with three sections whose bodies name the book and page, e.g.
        // b9 page 2, so content read from the wrong folder shows up in the assertion.
        for (String bookId : new String[]{"b2", "b9"}) {
            File book = new File(SessionUtility.getInstance(app).getDownloadedBooksBasePath(""), "user1/" + bookId);
            new File(book, "sections").mkdirs();
            for (int i = 1; i <= 3; i++) {
                Files.writeString(new File(book, "sections/" + i + ".html").toPath(), "<html><head></head><body>" + bookId + " page " + i + "</body></html>");
            }
        }
        ActivityController<FixedFormatReaderActivity> first = Robolectric.buildActivity(FixedFormatReaderActivity.class,
                libraryIntent(SplashScreenActivity.FIXED_FORMAT_READER, "b2", "fixed").putExtra("BOOK_DOWNLOAD_FLAG", true)).setup();
        openPage(first.get(), "1");
        // The first reader is only stopped, not destroyed, so it comes back with whatever state
        // the second reader's setup and destruction left behind.
        first.pause().stop();
        ActivityController<FixedFormatReaderActivity> second = Robolectric.buildActivity(FixedFormatReaderActivity.class,
                libraryIntent(SplashScreenActivity.FIXED_FORMAT_READER, "b9", "fixed").putExtra("BOOK_DOWNLOAD_FLAG", true)).setup();
        openPage(second.get(), "1");
        second.pause().stop().destroy();
        first.restart().resume();

        ((ViewPager) first.get().findViewById(R.id.reader_view_pager)).setCurrentItem(2);
        // Pager item 2 is the third page, id 3; it is built only after the restart and must still
        // come from b2's folder.
        WebView web = openPage(first.get(), "3");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("b2 page 3"));
    }

    @Test
    public void highlightAndNoteAreSavedAndRestoredOnTheirPage() throws Exception {
        FixedFormatReaderActivity reader = Robolectric.buildActivity(FixedFormatReaderActivity.class,
                libraryIntent(SplashScreenActivity.FIXED_FORMAT_READER, "b2", "fixed")).setup().get();
        WebView web = openPage(reader, "s1");

        // Sends a selection as the page script would: the selected text and a JSON array of
        // character ranges.
        callPage(web, "userSelectionResponse", "seven continents", "[{\"start\":20,\"end\":36}]");
        // uncheck lets the lambda call activity, which declares checked JSON exceptions; any
        // exception counts as not yet true.
        waitFor(() -> uncheck(() -> activity("highlight", "s1") != null));
        // A note selection does not save straight away; the looper is idled so the note form is in
        // place before its button and text field are used.
        callPage(web, "userSelectionResponseOfNotes", "globe", "[{\"start\":40,\"end\":45}]");
        shadowOf(Looper.getMainLooper()).idle();
        View notes = page(reader, "s1").getView();
        // Submitting an empty note is refused with this toast.
        notes.findViewById(R.id.submit_button).performClick();
        assertEquals("Please enter something.", ShadowToast.getTextOfLatestToast());
        ((EditText) notes.findViewById(R.id.notes_edittext)).setText("Count them");
        notes.findViewById(R.id.submit_button).performClick();
        // Waits for the newest s1 highlight record to carry the note text; a NullPointerException
        // while no record exists reads as false through uncheck.
        waitFor(() -> uncheck(() -> activity("highlight", "s1").optString("post-text").equals("Count them")));
        // This id is what the reopened page must show up in the restore call and what viewNote is
        // later given.
        String noteId = activity("highlight", "s1").getString("_id");

        // Opened again, the page draws both, the note as a note, and shows its text on a tap.
        FixedFormatReaderActivity again = Robolectric.buildActivity(FixedFormatReaderActivity.class,
                libraryIntent(SplashScreenActivity.FIXED_FORMAT_READER, "b2", "fixed")).setup().get();
        WebView page = openPage(again, "s1");
        // The shadow WebView does not run page loads, so the test fires onPageFinished itself with
        // the reader's base URL; restoring annotations is expected to follow from it.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://courses.reader.example/readerapi/");
        // String.valueOf turns a null last URL into text, so the wait does not throw while nothing
        // has been loaded yet.
        waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains(noteId));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:restoreHighlight("));
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(",true);"));
        // A tap on the note in the page is imitated by calling the bridge's viewNote with the
        // note's id.
        callPage(page, "viewNote", noteId);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Count them", ((TextView) page(again, "s1").getView().findViewById(R.id.view_note_text_view)).getText().toString());
    }

    @Test
    public void aBookmarkOpensItsPageInTheReader() throws Exception {
        FixedFormatReaderActivity reader = Robolectric.buildActivity(FixedFormatReaderActivity.class,
                libraryIntent(SplashScreenActivity.FIXED_FORMAT_READER, "b2", "fixed")).setup().get();
        openPage(reader, "s1");
        // The annotations menu item is expected to start AnnotationsActivity2; the started intent
        // is reused to build that activity.
        shadowOf(reader).clickMenuItem(R.id.reader_menu_annotations);
        Intent open = shadowOf(reader).getNextStartedActivity();
        assertEquals(AnnotationsActivity2.class.getName(), open.getComponent().getClassName());

        AnnotationsActivity2 annotations = Robolectric.buildActivity(AnnotationsActivity2.class, open).setup().get();
        // The bookmarks list exists only once its fragment has a view, and fills once the server
        // answers, so both are polled.
        waitFor(() -> {
            RecyclerView list = bookmarksList(annotations);
            return list != null && list.getChildCount() == 1;
        });
        RecyclerView list = bookmarksList(annotations);
        assertEquals("Mountains", ((TextView) list.getChildAt(0).findViewById(R.id.annotation_text)).getText().toString());
        list.getChildAt(0).performClick();

        // Clicking a bookmark finishes the annotations screen with result code 1; receiveResult
        // then hands that result to the reader as a returning activity would.
        assertTrue(annotations.isFinishing());
        assertEquals(1, shadowOf(annotations).getResultCode());
        shadowOf(reader).receiveResult(open, 1, shadowOf(annotations).getResultIntent());
        // The bookmark is expected to move the pager to item 2.
        assertEquals(2, ((ViewPager) reader.findViewById(R.id.reader_view_pager)).getCurrentItem());
    }

    @Test
    public void everyHighlightIsListedPastTheFirstHundred() throws Exception {
        JSONArray all = ReaderApi.state().getJSONArray("activities");
        for (int i = 0; i < 100; i++) {
            // Each copy is parsed from the first entry's text, so setting _id changes only the
            // copy; waiting for 101 rows assumes the state starts with just that one entry, 1 +
            // 100 copies.
            all.put(new JSONObject(all.getJSONObject(0).toString()).put("_id", "hl-more-" + i));
        }
        Intent open = new Intent(app, AnnotationsActivity2.class).putExtra("ITEM_TITLE", "A book").putExtra("BOOK_ID_EXIST", "b2");
        AnnotationsActivity2 annotations = Robolectric.buildActivity(AnnotationsActivity2.class, open).setup().get();
        waitFor(() -> {
            for (Fragment fragment : annotations.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof HighlightsFragment && fragment.getView() != null) {
                    // Only the first HighlightsFragment with a view is checked, and the wait
                    // continues until its adapter holds all 101 items.
                    return ((RecyclerView) fragment.getView().findViewById(R.id.annotations_recycler_view)).getAdapter().getItemCount() == 101;
                }
            }
            return false;
        });
    }

    @Test
    public void aPdfBooksSectionShowsItsPages() throws Exception {
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class,
                libraryIntent(SplashScreenActivity.PDF_READER, "b3", "pdf")).setup().get();
        waitFor(() -> page(reader, "f1") != null);
        ViewGroup wrapper = page(reader, "f1").getView().findViewById(R.id.mupdf_wrapper);
        // The section's document view is added to the wrapper after its data arrives, so the test
        // waits for exactly one child.
        waitFor(() -> wrapper.getChildCount() == 1);

        ViewGroup document = (ViewGroup) wrapper.getChildAt(0);
        assertEquals(2, document.getChildCount());
        assertEquals("Page 1 of 2", ((TextView) document.getChildAt(0)).getText().toString());
        // two sections and the last page
        assertEquals(3, ((ViewPager) reader.findViewById(R.id.reader_view_pager)).getAdapter().getCount());
    }

    @Test
    public void aSamplesLastPageOffersTheBookForSale() throws Exception {
        // The cart is a single shared instance, so it is emptied first in case an earlier test
        // left items in it.
        ShoppingCartFragment.getInstance().clearCart();
        Intent sample = libraryIntent(SplashScreenActivity.PDF_READER, "b3", "pdf").putExtra("IS_SAMPLE", true);
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, sample).setup().get();
        ViewPager pager = reader.findViewById(R.id.reader_view_pager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount()); // the one sample section and the last page
        // false jumps without a smooth scroll, so a single idle is enough for the last page to be
        // shown.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();

        Button buy = reader.findViewById(R.id.sample_buy_button);
        // The price is matched loosely: any text between Buy and a trailing 99.
        assertTrue(buy.getText().toString().matches("Buy .*99"));
        assertEquals(" (50 % OFF)", ((TextView) reader.findViewById(R.id.sample_discount)).getText().toString());
        // Buying is expected to show the shared cart dialog holding the sample's book.
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShoppingCartFragment.getInstance().isAdded());
        assertEquals("b3", ShoppingCartFragment.getInstance().getCartItems().get(0).getItemId());
        // The cart is one shared dialog: close and empty it for the tests that follow.
        ShoppingCartFragment.getInstance().dismissAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
        ShoppingCartFragment.getInstance().clearCart();
    }

    /**
     * Returns null until a BookmarksFragment has its view, so callers poll it.
     */
    private static RecyclerView bookmarksList(AnnotationsActivity2 annotations) {
        for (Fragment fragment : annotations.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BookmarksFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.annotations_recycler_view);
            }
        }
        return null;
    }

    @Test
    public void aPageAnsweringAuthMismatchLogsOut() throws Exception {
        // The session belongs to user1, but the app sends user2's id.
        app.setUserId("user2");
        // The controller is kept so the finished reader can be destroyed at the end.
        ActivityController<FixedFormatReaderActivity> controller = Robolectric.buildActivity(FixedFormatReaderActivity.class,
                libraryIntent(SplashScreenActivity.FIXED_FORMAT_READER, "b2", "fixed")).setup();
        FixedFormatReaderActivity reader = controller.get();

        // A page request answered with an auth mismatch should finish the reader and start the
        // login screen.
        waitFor(reader::isFinishing);
        Intent login = shadowOf(reader).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The finished reader goes, and its other pages' loads with it (one answering later would log out the next test).
        controller.pause().stop().destroy();
    }

    @Test
    public void aPageTheServerRefusesStopsTheSpinnerAndSaysSo() throws Exception {
        // The book has left user1's library (its validity ended) while the reader opens it.
        JSONArray owned = LibraryApi.state().getJSONObject("owned").getJSONArray("user1");
        // Removes every b2 entry, iterating from the end so each removal does not shift entries
        // not yet checked.
        for (int i = owned.length() - 1; i >= 0; i--) {
            if (owned.getString(i).equals("b2")) {
                owned.remove(i);
            }
        }
        FixedFormatReaderActivity reader = Robolectric.buildActivity(FixedFormatReaderActivity.class,
                libraryIntent(SplashScreenActivity.FIXED_FORMAT_READER, "b2", "fixed")).setup().get();

        waitFor(() -> page(reader, "s1") != null);
        // The spinner must be hidden even though the page never loaded, and the latest toast must
        // say why.
        View spinner = page(reader, "s1").getView().findViewById(R.id.reader_progress_bar);
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals("Unable to load the page.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Like BooleanSupplier, but allowed to throw, so checks can call JSON methods that declare
     * checked exceptions.
     */
    private interface Check {
        boolean test() throws Exception;
    }

    /**
     * Any exception, including a NullPointerException before a record exists, reads as false so a
     * polling loop keeps going.
     */
    private static boolean uncheck(Check check) {
        try {
            return check.test();
        } catch (Exception e) {
            return false;
        }
    }
}
