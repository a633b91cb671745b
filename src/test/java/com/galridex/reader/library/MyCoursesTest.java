/*
 * Robolectric tests of the course list, against the stub server that signIn starts.
 * MyCoursesFragment is hosted alone in a bare activity, or reached through HomeActivity's library
 * tab. The tests cover offline listing, the empty library, a store item added for free, expired
 * courses, packages, the limit on days offline, per-item PDF downloads, device limits, downloads
 * that finish after the list was made again, offline progress uploaded later, and a course
 * imported from a folder served by StorageCardProvider. Each test reads and writes two shared
 * stores: the stub server's LibraryApi, CourseApi and store state, and the SessionUtility
 * preferences. Tests set up their cases by changing these before or between steps.
 */
package com.galridex.reader.library;

import static com.galridex.reader.library.LibraryTestSupport.completeDownload;
import static com.galridex.reader.library.LibraryTestSupport.host;
import static com.galridex.reader.library.LibraryTestSupport.setOnline;
import static com.galridex.reader.library.LibraryTestSupport.signIn;
import static com.galridex.reader.library.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.home.fragments.LibraryFragment;
import com.galridex.reader.utility.AddProductToLibrary;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.CourseApi;
import stubserver.LibraryApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyCoursesTest {

    private static RecyclerView list(AppCompatActivity activity) {
        // The course list's id, which the store tab's lists also use, hence library() when
        // HomeActivity is involved.
        return activity.findViewById(R.id.course_items_list);
    }

    private static View row(AppCompatActivity activity, int position) {
        RecyclerView list = list(activity);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Returns null for a position that was not laid out, so an out-of-range position fails
        // with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * user1's stub fixture holds three courses: c1 in row 0, an expired course in row 1 and a
     * package in row 2.
     */
    private static AppCompatActivity loadedCourses() throws InterruptedException {
        AppCompatActivity activity = host(new MyCoursesFragment());
        // The list fills in the load's background, so its end is seen by the sync time it keeps.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3
                && !SessionUtility.getInstance(activity).getCourseSyncTime().isEmpty());
        return activity;
    }

    /** Home, its library tab opened on My Courses (the organisation's default library). */
    private static HomeActivity libraryTab(String userId) throws Exception {
        // The default library "courses" makes the library tab open on My Courses rather than on
        // books.
        signIn(userId, "{\"defaultLibrary\": \"courses\"}");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.binding.bottomNavigation.setSelectedItemId(R.id.library);
        // Idling runs the fragment transactions that the navigation selection posts.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The library tab's view (the store tab holds lists with the same ids). */
    private static View library(HomeActivity home) {
        for (androidx.fragment.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Only the visible LibraryFragment is used, since searching the whole activity could
            // find a store list with the same id.
            if (fragment instanceof LibraryFragment && fragment.isVisible()) {
                return fragment.requireView();
            }
        }
        throw new AssertionError("the library tab is not shown");
    }

    @Test
    public void theLibraryTabShowsTheUsersCoursesAlsoOffline() throws Exception {
        HomeActivity home = libraryTab("user1");
        RecyclerView courses = library(home).findViewById(R.id.course_items_list);
        waitFor(() -> courses.getAdapter().getItemCount() == 3);

        setOnline(false);
        AppCompatActivity offline = host(new MyCoursesFragment());
        // The offline fragment is made after the online load, so its three rows come from what
        // that load stored on the device.
        waitFor(() -> list(offline).getAdapter().getItemCount() == 3);
    }

    @Test
    public void emptyLibraryOffersTheAccessCodeAndTheStore() throws Exception {
        // user3 owns no courses, so the empty-state buttons appear once the load finishes.
        HomeActivity home = libraryTab("user3");
        View button = library(home).findViewById(R.id.no_content_button);
        waitFor(() -> button.getVisibility() == View.VISIBLE);

        button.performClick();
        assertEquals(RedeemCouponActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The second empty-state button switches the bottom navigation to the home item.
        library(home).findViewById(R.id.no_content_button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.home, home.binding.bottomNavigation.getSelectedItemId());
    }

    @Test
    public void aCourseRedeemedIntoTheEmptyLibraryIsShownOnReturn() throws Exception {
        signIn("user3", "{}");
        // The controller is kept so the activity can be paused and resumed later, as when coming
        // back from the redeem screen.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyCoursesFragment()).commitNow();
        View button = activity.findViewById(R.id.no_content_button);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(activity).getVisibility());

        button.performClick();
        assertEquals(RedeemCouponActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The access code's course, as redeeming it gives it; then back to the library.
        LibraryApi.state().getJSONObject("owned").put("user3", new JSONArray().put("c3"));
        // Resuming makes the fragment load again; the sync-time check tells that load apart from
        // the first, empty one.
        controller.pause().resume();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1
                && !SessionUtility.getInstance(activity).getCourseSyncTime().isEmpty());
        assertEquals(View.VISIBLE, list(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_data_text2).getVisibility());
    }

    @Test
    public void aFreeCourseAddedFromTheStoreIsListedAndOpensWithItsContents() throws Exception {
        StubServer server = signIn("user1", "{}");
        // The item and its action are set as static fields of AddProductToLibrary before the task
        // is built and run.
        AddProductToLibrary.itemId = "chemistry-intro";
        AddProductToLibrary.itemLabel = "addCourse";
        AppCompatActivity store = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        store.setTheme(R.style.AppTheme);
        new AddProductToLibrary(store, false).execute();
        // Waits on the server side until the store's library for user1 holds the item.
        waitFor(() -> server.storeApi().library("user1").contains("chemistry-intro"));
        AppCompatActivity activity = host(new MyCoursesFragment());
        // Four rows: the three fixture courses, with the added course at position 3.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 4);
        assertEquals("Free Chemistry Intro", ((TextView) row(activity, 3).findViewById(R.id.course_item_title)).getText().toString());

        row(activity, 3).performClick();
        // The intent started by the click is used to build the contents activity.
        CourseTocActivity toc = Robolectric.buildActivity(CourseTocActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The store item's section "Atoms", as a row of the course's contents.
        waitFor(() -> toc.findViewById(R.id.course_item_list) != null
                && ((RecyclerView) toc.findViewById(R.id.course_item_list)).getAdapter().getItemCount() == 1);
        RecyclerView items = toc.findViewById(R.id.course_item_list);
        // A measure spec of 0 is UNSPECIFIED, so the list sizes itself to its rows and getChildAt
        // reaches them.
        items.measure(0, 0);
        items.layout(0, 0, 1080, 1920);
        assertEquals("Atoms", ((TextView) items.getChildAt(0).findViewById(R.id.course_toc_title)).getText().toString());
    }

    @Test
    public void anExpiredCourseLeadsToTheStore() throws Exception {
        signIn("user1", "{}");
        AppCompatActivity activity = loadedCourses();

        // Row 1 is the expired course; its dialog's positive button opens the store page for
        // "physics-2019".
        row(activity, 1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.course_validity_expired_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreCourseDetailActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("physics-2019", store.getStringExtra("COURSE_WEB_URL"));
    }

    @Test
    public void aPackageOpensItsCourses() throws Exception {
        signIn("user1", "{}");
        AppCompatActivity activity = loadedCourses();

        // Row 2 is a package; its own activity lists the courses it holds, here one.
        row(activity, 2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPackageCoursesActivity.class.getName(), intent.getComponent().getClassName());

        MyPackageCoursesActivity pack = org.robolectric.Robolectric.buildActivity(MyPackageCoursesActivity.class, intent).setup().get();
        android.widget.ListView courses = pack.findViewById(R.id.library_items_list);
        waitFor(() -> courses.getAdapter().getCount() == 1);
        // The adapter's item is the course title itself.
        assertEquals("Chemistry Lab", courses.getAdapter().getItem(0));
    }

    @Test
    public void tooManyDaysOfflineForcesTheAppToClose() throws Exception {
        // Allows 30 days without going online; the first load is made online so the list and sync
        // time are stored.
        signIn("user1", "{\"daysWithoutOnline\": 30}");
        loadedCourses();
        setOnline(false);
        // A last sync 31 days ago, one day past the limit, is written straight into the session
        // preferences.
        long lastOnline = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31);
        ApplicationLevel.getInstance().getSharedPreferences("galridex_session", Context.MODE_PRIVATE)
                .edit().putString("courseSyncTime", String.valueOf(lastOnline)).commit();

        AppCompatActivity activity = host(new MyCoursesFragment());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(activity.getString(R.string.days_without_login_forced_msg)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog cannot be dismissed; its one button finishes the activity, which closes the
        // app.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** The first course's contents, opened from its card as the library opens it, once they show. */
    private static CourseTocActivity openContents(AppCompatActivity activity) throws InterruptedException {
        // Row 0 is course c1.
        row(activity, 0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseTocActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("c1", open.getStringExtra("COURSE_ID"));
        CourseTocActivity course = Robolectric.buildActivity(CourseTocActivity.class, open).setup().get();
        // The contents are taken as loaded once the view pager has its adapter.
        waitFor(() -> ((ViewPager) course.findViewById(R.id.store_category_viewpager)).getAdapter() != null);
        return course;
    }

    private static View contentsRow(CourseTocActivity course, int position) {
        RecyclerView contents = course.findViewById(R.id.course_item_list);
        contents.measure(0, 0);
        // Laid out 2000 pixels high, enough for the rows these tests read.
        contents.layout(0, 0, 1080, 2000);
        return contents.getChildAt(position);
    }

    @Test
    public void aPdfItemKeptForOfflineUseOpensOfflineAndCanBeRemoved() throws Exception {
        // Two devices per course are allowed; the course-player guide is turned off so it does not
        // take the next started activity.
        signIn("user1", "{\"downloadsPerCourse\": 2}");
        SessionUtility prefs = SessionUtility.getInstance(ApplicationLevel.getInstance());
        prefs.updateUserGuideFlagForCoursePlayer(false); // no course guide
        AppCompatActivity activity = loadedCourses();
        // A course kept item by item: its card has no download icon, its contents' rows have.
        assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.download_icon_container).getVisibility());
        // Row 3 of c1's contents is the PDF item "Formula sheet".
        View pdf = contentsRow(openContents(activity), 3);
        assertEquals("Formula sheet", ((TextView) pdf.findViewById(R.id.course_toc_title)).getText().toString());

        pdf.findViewById(R.id.download_course_imageview).performClick();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first request fetches the item's zip.
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getUri().toString()
                .startsWith("https://courses.portal.example/readerapi/courses/c1/pdfs/i3/download/zip?"));
        assertEquals(200, completeDownload(0));
        // The item's answer in the zip names the PDF, which the app downloads next.
        waitFor(() -> shadowOf(manager).getRequestCount() == 2);
        assertEquals("https://courses.example/readerapi/files/formulas.pdf", shadowOf(shadowOf(manager).getRequest(1)).getUri().toString());
        assertEquals(200, completeDownload(1));
        File folder = new File(prefs.getDownloadedBooksBasePath("normal"), "user1/c1");
        waitFor(() -> prefs.getDownloadedCoursesIdList().equals("c1"));
        // After both downloads, c1 is listed as downloaded and its stored count is 2.
        assertEquals(2, prefs.getCourseDownloadCountByCourseId("c1"));

        setOnline(false);
        CourseTocActivity offline = openContents(activity);
        View offlinePdf = contentsRow(offline, 3);
        offlinePdf.findViewById(R.id.course_toc_title).performClick();
        // The start is waited for because the offline open prepares the file before starting the
        // player.
        waitFor(() -> shadowOf(offline).peekNextStartedActivity() != null);
        Intent player = shadowOf(offline).getNextStartedActivity();
        assertEquals(CoursePdfPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the PDF's path inside the course's item folder, together with a PASS
        // extra.
        assertEquals(new File(folder, "i3/book.pdf").getAbsolutePath(), player.getStringExtra("PATH"));
        assertEquals("algebra", player.getStringExtra("PASS"));

        // Removing the last item kept removes the course from the device and the server.
        setOnline(true);
        // Clicking the icon of a kept item asks first; the neutral button removes it.
        offlinePdf.findViewById(R.id.download_course_imageview).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> prefs.getDownloadedCoursesIdList().isEmpty());
        assertFalse(new File(folder, "i3").exists());
        // One device entry remains for c1 on the server after the removal.
        assertEquals(1, LibraryApi.state().getJSONObject("courseDownloads").getJSONObject("user1").getJSONArray("c1").length());
    }

    @Test
    public void aCourseHeldOnTooManyDevicesIsNotDownloaded() throws Exception {
        // One device per course, already held by tablet-7, so c1 cannot be downloaded on phone-1.
        signIn("user1", "{\"downloadsPerCourse\": 1}");
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveCourseDownloadCountJson(
                "[{\"courseId\":\"c1\",\"devices\":[{\"deviceId\":\"tablet-7\",\"model\":\"Tablet\"}]}]");
        AppCompatActivity activity = loadedCourses();

        row(activity, 0).findViewById(R.id.download_course_imageview).performClick();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(manager).getRequestCount());
        // No request was made; the dialog's title is the download-error string.
        assertEquals(activity.getString(R.string.download_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aCourseDownloadFinishingAfterTheListWasMadeAgainIsUnpacked() throws Exception {
        signIn("user1", "{\"downloadsPerCourse\": 2}");
        AppCompatActivity first = loadedCourses();
        row(first, 0).findViewById(R.id.download_course_imageview).performClick();
        SessionUtility prefs = SessionUtility.getInstance(first);
        // The pending id is set by background work, so the test waits for it before removing the
        // list.
        waitFor(() -> !prefs.getPendingCourseDownloadId().isEmpty());
        // The list is left and made again: the new one knows the download only from the session.
        first.getSupportFragmentManager().beginTransaction()
                .remove(first.getSupportFragmentManager().getFragments().get(0)).commitNow();
        loadedCourses();

        // Request 0 is the course download started from the first list.
        assertEquals(200, completeDownload(0));
        waitFor(() -> prefs.getDownloadedCoursesIdList().equals("c1"));
        // course_toc.json in the course's folder shows the package was unpacked.
        assertTrue(new File(prefs.getDownloadedBooksBasePath(""), "user1/c1/course_toc.json").exists());
        assertEquals("", prefs.getPendingCourseDownloadId());
    }

    @Test
    public void offlineProgressIsUploadedWhenBackOnline() throws Exception {
        signIn("user1", "{}");
        SessionUtility prefs = SessionUtility.getInstance(ApplicationLevel.getInstance());
        // Marks c1 as downloaded and stores an offline report with item i1 completed at version 0.
        prefs.updateCourseDownLoadList("c1");
        prefs.saveCourseReportJsonArray("c1", new JSONObject()
                .put("course_id", "c1")
                .put("report", new JSONObject("{\"courseItems\":{\"i1\":{\"completed\":true}},\"version\":0}")));

        loadedCourses();
        JSONObject enrollment = CourseApi.enrollment("user1", "c1");
        // The online load sends the report; the server then holds version 1 with i1 completed.
        waitFor(() -> enrollment.optInt("version") == 1);
        assertTrue(enrollment.getJSONObject("progress").getJSONObject("i1").getBoolean("completed"));
        assertEquals(1, enrollment.getInt("version"));
    }

    @Test
    public void aStorageCardCourseIsImportedFromThePickedFolderAndOpensOffline() throws Exception {
        // StorageCardProvider serves the card's files through its document-tree authority.
        signIn("user2", "{}");
        StorageCardProvider.register();
        ApplicationLevel app = ApplicationLevel.getInstance();
        // The card: the course's package in "Courses/sd1", unpacked as the server's download
        // unpacks, and a folder of photos beside it.
        URL download = new URL("https://learning.example/readerapi/offline/course/sd1/download?deviceId=phone-1&authToken=" + app.getSessionId());
        try (ZipInputStream zip = new ZipInputStream(download.openStream())) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = StorageCardProvider.file(app, "Courses/sd1/" + entry.getName());
                file.getParentFile().mkdirs();
                // Copies only the current entry, since a ZipInputStream ends each read at the
                // entry's end; without REPLACE_EXISTING a name seen twice would throw.
                Files.copy(zip, file.toPath());
            }
        }
        StorageCardProvider.file(app, "Photos").mkdirs();
        // A folder of unrelated files, picked first to get the import error.
        Files.write(StorageCardProvider.file(app, "Photos/beach.jpg").toPath(), new byte[]{1, 2, 3});
        AppCompatActivity activity = host(new MyCoursesFragment());
        // user2 has two courses; row 1, "Geometry", is the storage-card course.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        assertEquals("Geometry", ((TextView) row(activity, 1).findViewById(R.id.course_item_title)).getText().toString());

        // The wrong folder first, then the one holding the course.
        for (String folder : new String[]{"Photos", "Courses"}) {
            row(activity, 1).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.import_sdcard_course_msg), shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent picker = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(DocumentsContract.buildTreeDocumentUri(StorageCardProvider.AUTHORITY, folder)));
            // Waits for a dialog other than the question that is not the progress dialog, that is,
            // the import's result.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(folder.equals("Photos") ? R.string.import_course_error : R.string.import_successful),
                    shadowOf(result).getTitle().toString());
            result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Activated on the server for this device.
        assertEquals("phone-1", LibraryApi.state().getJSONObject("courseDownloads").getJSONObject("user2")
                .getJSONArray("sd1").getJSONObject(0).getString("deviceId"));

        setOnline(false);
        row(activity, 1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseTocActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("IS_DOWNLOADED", false));
        // Opened as a downloaded course of the "sdcard" type.
        assertEquals("sdcard", open.getStringExtra("COURSE_TYPE"));
        CourseTocActivity course = Robolectric.buildActivity(CourseTocActivity.class, open).setup().get();
        waitFor(() -> ((ViewPager) course.findViewById(R.id.store_category_viewpager)).getAdapter() != null);
        shadowOf(course).getNextStartedActivity(); // the course guide, shown once
        RecyclerView contents = course.findViewById(R.id.course_item_list);
        contents.measure(0, 0);
        contents.layout(0, 0, 1080, 2000);
        // Row 1 is the article "Angles" and row 2 the PDF "Shapes sheet".
        TextView article = contents.getChildAt(1).findViewById(R.id.course_toc_title);
        assertEquals("Angles", article.getText().toString());
        assertEquals("Shapes sheet", ((TextView) contents.getChildAt(2).findViewById(R.id.course_toc_title)).getText().toString());

        // The article's page, read from the folder.
        article.performClick();
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, shadowOf(course).getNextStartedActivity()).setup().get();
        // The page is loaded from a content URI of the provider, read here through the content
        // resolver.
        Uri url = Uri.parse(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(StorageCardProvider.AUTHORITY, url.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(url)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("An angle is made by two rays from one point."));
        }

        // The PDF: the player opens its content:// PATH through the content resolver. PdfRenderer,
        // which then takes the descriptor, does not run under Robolectric, so the test stops at that open.
        contents.getChildAt(2).findViewById(R.id.course_toc_title).performClick();
        waitFor(() -> shadowOf(course).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(course).getNextStartedActivity();
        assertEquals(CoursePdfPlayerActivity.class.getName(), pdf.getComponent().getClassName());
        try {
            Robolectric.buildActivity(CoursePdfPlayerActivity.class, pdf).create();
        } catch (NoSuchMethodError renderer) {
            // PdfRenderer taking over the descriptor, which Robolectric's file descriptors cannot
        }
        // The provider records the card path it last opened; this is the PDF in the course's g2
        // item folder.
        assertEquals("Courses/sd1/g2/book.pdf", StorageCardProvider.lastOpened);
    }
}
