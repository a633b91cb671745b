/*
 * Robolectric tests of the course player flow around CourseTocActivity: loading the table of
 * contents, opening video, article, PDF and assessment items, controlled-flow locks, item
 * downloads against the org's device limit, and the item screens that record progress. Most tests
 * log in with CourseTestSupport.login, with org flags if needed, then open builds the activity
 * from the extras the library sends and waits until its ViewPager has an adapter or a toast
 * reports a failure. row polls findRow, which lays out the item list by hand so that its
 * RecyclerView rows exist, and matches a row by title prefix. Clicks are followed through the
 * activity's started-intent queue, where the course guide comes first unless its flag is turned
 * off beforehand, and through toasts, alert dialogs and the DownloadManager shadow. Effects on the
 * server are read from CourseApi and LibraryApi state or fetched over HTTP.
 */
package com.galridex.reader.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseGuideActivity;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.EmptyActivity;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.library.LibraryTestSupport;
import com.galridex.reader.player.SpDefaultDataSourceFactory;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.CourseApi;
import stubserver.LibraryApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CourseTocActivityTest {

    /** Opens the course as the library's MyCoursesFragment.startCourseActivity does. */
    private CourseTocActivity open(boolean itemDownloadable) throws Exception {
        Intent intent = new Intent(ApplicationLevel.getInstance(), CourseTocActivity.class)
                .putExtra("IS_DOWNLOADED", false).putExtra("IS_ITEM_DOWNLOADABLE", itemDownloadable)
                .putExtra("TITLE", "Data Basics").putExtra("COURSE_ID", "course1")
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_SAMPLE", false).putExtra("VALIDITY_TYPE", "");
        // setup runs the activity through create, start and resume, which begins the
        // table-of-contents load.
        ActivityController<CourseTocActivity> controller = Robolectric.buildActivity(CourseTocActivity.class, intent).setup();
        CourseTocActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.store_category_viewpager);
        // Waits for either outcome, so anExpiredCourseDoesNotOpen returns with its toast rather
        // than polling until the limit.
        CourseTestSupport.await(() -> pager.getAdapter() != null || ShadowToast.getLatestToast() != null);
        return activity;
    }

    /** The TOC row whose title starts with title, once the list shows it. */
    private static View row(CourseTocActivity activity, String title) throws InterruptedException {
        View[] found = new View[1];
        // The lambda stores each lookup in the array, so the view found by the last successful
        // poll is returned.
        CourseTestSupport.await(() -> (found[0] = findRow(activity, title)) != null);
        return found[0];
    }

    private static View findRow(CourseTocActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.course_item_list);
        // The list view is not there until the table of contents has been inflated.
        if (list == null) {
            return null;
        }
        // Robolectric does not lay views out by itself; measuring with spec 0 (unspecified) and
        // laying out in a large area makes the RecyclerView bind its rows, including ones further
        // down.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.course_toc_title);
            // Matches a prefix, because row titles can carry more text after the item name.
            if (text != null && text.getText().toString().startsWith(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void loadsTheTocFromTheServerAndOpensAVideoInThePlayer() throws Exception {
        CourseTestSupport.login("user1", new JSONObject());
        CourseTocActivity activity = open(false);

        ViewPager pager = activity.findViewById(R.id.store_category_viewpager);
        // The pager shows two pages once the table of contents has loaded.
        assertEquals(2, pager.getAdapter().getCount());
        // The fetched table of contents is also saved under the download base path, in a
        // user/course folder.
        File saved = new File(SessionUtility.getInstance(activity).getDownloadedBooksBasePath("normal"), "user1/course1/course_toc.json");
        assertTrue(saved.exists());

        // The course guide is the first screen started, since its flag was left on.
        assertEquals(CourseGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        row(activity, "Welcome").findViewById(R.id.course_toc_title).performClick();
        // The item opens after background work; peek waits without taking the Intent off the
        // queue.
        CourseTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity2.class.getName(), started.getComponent().getClassName());
        // An online video plays from the server's streaming index for that item.
        assertTrue(started.getData().toString().startsWith("https://app.example/readerapi/v1/courses/course1/videos/v1/index.m3u8"));
    }

    @Test
    public void theItemNamedByOpenItemOpensOnceTheTocHasLoaded() throws Exception {
        CourseTestSupport.login("user1", new JSONObject());
        // Turning the guide off leaves the opened item as the only started screen.
        SessionUtility.getInstance(ApplicationLevel.getInstance()).updateUserGuideFlagForCoursePlayer(false); // no course guide
        // As the library search's AllFragment / ChaptersFragment opens a chapter's course.
        Intent intent = new Intent(ApplicationLevel.getInstance(), CourseTocActivity.class)
                .putExtra("IS_DOWNLOADED", false).putExtra("IS_ITEM_DOWNLOADABLE", false)
                .putExtra("TITLE", "Data Basics").putExtra("COURSE_ID", "course1")
                .putExtra("IS_SAMPLE", false).putExtra("OPEN_ITEM", "w1").putExtra("COURSE_TYPE", "normal");
        CourseTocActivity activity = Robolectric.buildActivity(CourseTocActivity.class, intent).setup().get();

        // With OPEN_ITEM set, the item opens by itself once the table of contents loads, without a
        // click.
        CourseTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("w1", started.getStringExtra("ITEM_ID"));
    }

    @Test
    public void anArticleItemShowsTheServersPageToAnEnrolledUserOnly() throws Exception {
        CourseTestSupport.login("user1", new JSONObject());
        CourseTocActivity activity = open(false);
        // Takes the course guide off the queue, so the next read returns the article's Intent.
        shadowOf(activity).getNextStartedActivity(); // the course guide, shown once

        row(activity, "Reading list").findViewById(R.id.course_toc_title).performClick();
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The URL the article's WebView last loaded holds the user's session token.
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        HttpURLConnection enrolled = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(new String(enrolled.getInputStream().readAllBytes()).contains("Three books to read before the next section."));
        String token = ApplicationLevel.getInstance().getSessionId();
        // The same URL with another user's session swapped in is refused, so access follows the
        // session rather than the item path.
        HttpURLConnection other = (HttpURLConnection) new URL(url.replace(token, StubServer.get().store().createSession("user3"))).openConnection();
        assertEquals(403, other.getResponseCode());
    }

    @Test
    public void aSampleArticlesPageIsServedFromTheStorePreviewToAUserNotEnrolled() throws Exception {
        // user3 is not enrolled in course1.
        CourseTestSupport.login("user3", new JSONObject());
        SessionUtility.getInstance(ApplicationLevel.getInstance()).updateUserGuideFlagForCoursePlayer(false); // no course guide
        StoreCourseDetailActivity store = Robolectric.buildActivity(StoreCourseDetailActivity.class,
                new Intent().putExtra("COURSE_WEB_URL", "physics-basics")).setup().get();
        View preview = store.findViewById(R.id.course_preview_button);
        // The preview button appears only after the store page's data has loaded.
        CourseTestSupport.await(() -> preview.getVisibility() == View.VISIBLE);
        preview.performClick();
        // The preview button starts the table of contents for the sample course; it is built from
        // that Intent.
        CourseTocActivity activity = Robolectric.buildActivity(CourseTocActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();

        row(activity, "Units").findViewById(R.id.course_toc_title).performClick();
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        HttpURLConnection sample = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(new String(sample.getInputStream().readAllBytes()).contains("Speed is measured in metres per second."));
        // An item outside a sample section stays refused to the same user.
        HttpURLConnection other = (HttpURLConnection) new URL(url.replace("physics-basics/articles/a1", "course1/articles/w1")).openConnection();
        assertEquals(403, other.getResponseCode());
    }

    @Test
    public void controlledFlowLocksAnItemUntilTheOneBeforeIsDone() throws Exception {
        // With controlled flow on, an item opens only once the item before it is completed.
        CourseTestSupport.login("user1", new JSONObject().put("course-controlled-flow", true));
        CourseTocActivity activity = open(false);

        shadowOf(activity).getNextStartedActivity(); // the course guide, shown once
        row(activity, "Algebra Basics").findViewById(R.id.course_toc_title).performClick();
        assertEquals(activity.getString(R.string.locked_item_msg), ShadowToast.getTextOfLatestToast());
        // A locked item shows the toast and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void controlledFlowOffersAnUnattemptedAssessmentToStart() throws Exception {
        CourseTestSupport.login("user1", new JSONObject().put("course-controlled-flow", true));
        // Marking p1 completed in the server's enrollment before opening unlocks the assessment
        // that follows it.
        CourseApi.enrollment("user1", "course1").getJSONObject("progress").put("p1", new JSONObject().put("completed", true));
        CourseTocActivity activity = open(false);
        shadowOf(activity).getNextStartedActivity(); // the course guide, shown once

        row(activity, "Algebra Basics").findViewById(R.id.course_toc_title).performClick();
        // Waits for whichever happens, so a wrongly started screen fails the assertion after it
        // instead of timing out.
        CourseTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(activity).peekNextStartedActivity() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An assessment starts nothing at once; it asks first, with the attempts left (2) in the
        // message.
        assertEquals(activity.getString(R.string.remaining_attempts_alert, 2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anExpiredCourseDoesNotOpen() throws Exception {
        // user2's enrollment in course1 has expired, so the load ends in the error toast and the
        // pager gets no adapter.
        CourseTestSupport.login("user2", new JSONObject());
        CourseTocActivity activity = open(false);

        assertEquals(activity.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertNull(((ViewPager) activity.findViewById(R.id.store_category_viewpager)).getAdapter());
    }

    @Test
    public void anAssessmentWithAttemptsLeftAsksBeforeStarting() throws Exception {
        CourseTestSupport.login("user1", new JSONObject());
        CourseTocActivity activity = open(false);

        // Without controlled flow the assessment is reachable at once but still asks before
        // starting.
        row(activity, "Algebra Basics").findViewById(R.id.course_toc_title).performClick();
        CourseTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.remaining_attempts_alert, 2), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anItemDownloadPastTheOrgsDeviceLimitIsRefused() throws Exception {
        CourseTestSupport.login("user1", new JSONObject());
        // Local session JSON records course1 on two devices already, so this device would be a
        // third.
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveCourseDownloadCountJson(new JSONArray()
                .put(new JSONObject().put("courseId", "course1").put("devices", new JSONArray()
                        .put(new JSONObject().put("deviceId", "tablet")).put(new JSONObject().put("deviceId", "phone")))).toString());
        CourseTocActivity activity = open(true);

        row(activity, "Handbook").findViewById(R.id.download_course_imageview).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog appears during the click, with the limit and the support address filled into
        // the message.
        assertEquals(activity.getString(R.string.course_not_downloadable_alert, "2", "support@courses.example"),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aVideoKeptForOfflineUsePlaysFromItsLocalIndex() throws Exception {
        // user1 is enrolled in course1 without owning it in the library.
        LibraryTestSupport.signIn("user1", "{}");
        SessionUtility.getInstance(ApplicationLevel.getInstance()).updateUserGuideFlagForCoursePlayer(false); // no course guide
        CourseTocActivity activity = open(true);

        row(activity, "Welcome").findViewById(R.id.download_course_imageview).performClick();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A download queues a DownloadManager request for the item's offline package on the course
        // server.
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getUri().toString()
                .startsWith("https://courses.portal.example/readerapi/courses/course1/videos/v1/download/v1?"));
        // completeDownload finishes queued request 0 and returns the HTTP status of fetching it.
        assertEquals(200, LibraryTestSupport.completeDownload(0));
        // Kept once the app has the server's registration.
        CourseTestSupport.await(() -> SessionUtility.getInstance(activity).getDownloadedCoursesIdList().contains("course1"));
        JSONObject downloads = LibraryApi.state().getJSONObject("courseDownloads");
        // The device recorded on the server is this device's id.
        assertEquals("phone-1", downloads.getJSONObject("user1").getJSONArray("course1").getJSONObject(0).getString("deviceId"));

        row(activity, "Welcome").findViewById(R.id.course_toc_title).performClick();
        CourseTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity2.class.getName(), started.getComponent().getClassName());
        File folder = new File(SessionUtility.getInstance(activity).getDownloadedBooksBasePath(""), "user1/course1");
        // A downloaded video plays from its local index file instead of the streaming URL.
        assertEquals(Uri.fromFile(new File(folder, "v1/index.m3u8")), started.getData());
        assertTrue(started.getBooleanExtra("IS_ITEM_DOWNLOADED", false));
        // The player's data source reads the stream's key, kept encrypted for the user.
        DataSource source = new SpDefaultDataSourceFactory(activity, "test").createDataSource();
        // open returns the length of the data read; the key file yields 16 bytes.
        assertEquals(16, source.open(new DataSpec(Uri.fromFile(new File(folder, "v1/key.dat")))));
        source.close();
    }

    @Test
    public void aTapOnAnItemDownloadsNotificationOpensItsCourse() throws Exception {
        LibraryTestSupport.signIn("user1", "{}");
        SessionUtility.getInstance(ApplicationLevel.getInstance()).updateUserGuideFlagForCoursePlayer(false); // no course guide
        CourseTocActivity activity = open(true);

        row(activity, "Welcome").findViewById(R.id.download_course_imageview).performClick();
        // The pending download's id is kept in the session, so a later notification tap can be
        // traced to its course.
        long id = new JSONObject(SessionUtility.getInstance(activity).getPendingItemDownloadJson()).getLong("pending_download_id");
        // Empties the started-intent queue so only the screen the tap opens is seen.
        while (shadowOf(activity).getNextStartedActivity() != null) { // only what the tap opens counts
        }
        // Simulates the system broadcast sent when the user taps the download notification.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        CourseTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseTocActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("course1", started.getStringExtra("COURSE_ID"));
    }

    @Test
    public void aPdfOpenedOnlineReachesThePlayerAfterItsDownload() throws Exception {
        CourseTestSupport.login("user1", new JSONObject());
        SessionUtility.getInstance(ApplicationLevel.getInstance()).updateUserGuideFlagForCoursePlayer(false); // no course guide
        CourseTocActivity activity = open(false);

        // A PDF opened online is downloaded first, and the player starts only once the file is
        // local.
        row(activity, "Handbook").findViewById(R.id.course_toc_title).performClick();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        CourseTestSupport.await(() -> shadowOf(manager).getRequestCount() == 1);
        assertEquals("https://courses.example/readerapi/files/handbook.pdf", shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
        assertEquals(200, LibraryTestSupport.completeDownload(0));
        CourseTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoursePdfPlayerActivity.class.getName(), started.getComponent().getClassName());
        // ISO_8859_1 turns each byte into one char, so the file's PDF header can be compared as
        // text.
        assertTrue(new String(Files.readAllBytes(new File(started.getStringExtra("PATH")).toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    }

    @Test
    public void anItemsRegistrationPastTheOrgsDeviceLimitIsRefused() throws Exception {
        LibraryTestSupport.signIn("user1", "{}");
        SessionUtility.getInstance(ApplicationLevel.getInstance()).updateUserGuideFlagForCoursePlayer(false); // no course guide
        // Two other devices hold course1 on the server; this device has not heard of them yet.
        JSONArray devices = new JSONArray().put(new JSONObject().put("deviceId", "tablet")).put(new JSONObject().put("deviceId", "laptop"));
        // Puts the two devices into the server's state only, so the local limit check in the test
        // above passes.
        LibraryApi.state().put("courseDownloads", new JSONObject().put("user1", new JSONObject().put("course1", devices)));
        CourseTocActivity activity = open(true);

        row(activity, "Handbook").findViewById(R.id.download_course_imageview).performClick();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(200, LibraryTestSupport.completeDownload(0));
        // A second request is queued after the first completes.
        CourseTestSupport.await(() -> shadowOf(manager).getRequestCount() == 2);
        assertEquals(200, LibraryTestSupport.completeDownload(1));
        CourseTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server's refusal is reported as a download error dialog.
        assertEquals(activity.getString(R.string.download_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        File folder = new File(SessionUtility.getInstance(activity).getDownloadedBooksBasePath(""), "user1/course1");
        // Nothing is kept on disk for the refused item.
        assertFalse(new File(folder, "p1").exists());
        // devices is the same array held in LibraryApi state, so a length of two means the server
        // added no device.
        assertEquals(2, devices.length());
    }

    @Test
    public void doneOnAnItemScreenSavesTheItemAsCompleted() throws Exception {
        CourseTestSupport.login("user1", new JSONObject());
        // As CourseTocFragment2 opens the course's PDF (its file not downloaded here).
        Intent intent = new Intent(ApplicationLevel.getInstance(), CoursePdfPlayerActivity.class)
                .putExtra("COURSE_ID", "course1").putExtra("ITEM_ID", "p1").putExtra("TITLE", "Handbook")
                .putExtra("IS_DOWNLOADED", false).putExtra("PATH", "missing.pdf").putExtra("INDEX", "last");
        CoursePdfPlayerActivity activity = Robolectric.buildActivity(CoursePdfPlayerActivity.class, intent).setup().get();

        // Done on the item screen marks the item as completed and then closes the screen.
        activity.findViewById(R.id.item_next_button).performClick();
        JSONObject progress = CourseApi.enrollment("user1", "course1").getJSONObject("progress");
        // Progress is saved by a server call, so the test polls the enrollment object until p1
        // appears.
        CourseTestSupport.await(() -> progress.has("p1"));
        assertTrue(progress.getJSONObject("p1").getBoolean("completed"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVimeoPageOffersNoDoneOrNext() throws Exception {
        CourseTestSupport.login("user1", new JSONObject());
        // As CourseTocFragment2 opens a Vimeo item as a page: ITEM_ID is the Vimeo video's id.
        Intent intent = new Intent(ApplicationLevel.getInstance(), SecondaryWebViewActivity.class)
                .putExtra("IS_VIMEO", true).putExtra("COURSE_ID", "course1").putExtra("COURSE_TYPE", "normal")
                .putExtra("ITEM_ID", "76979871").putExtra("IS_DOWNLOADED", false).putExtra("IS_COMPLETED", false);
        SecondaryWebViewActivity activity = Robolectric.buildActivity(SecondaryWebViewActivity.class, intent).setup().get();

        View next = activity.findViewById(R.id.item_next_button);
        // For this page the next button's container is hidden.
        assertEquals(View.GONE, ((View) next.getParent()).getVisibility());
        next.performClick();
        // The hidden button's click leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aCompletedItemGoesBackToTheCourseContents() {
        Intent intent = new Intent(ApplicationLevel.getInstance(), EmptyActivity.class)
                .putExtra("IS_COMPLETED", true).putExtra("COURSE_ID", "course1").putExtra("CURRENT_ITEM_ID", "v1");
        EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class, intent).setup().get();

        // EmptyActivity starts the table of contents, passing the current item id along, and
        // finishes itself, with no login needed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseTocActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("v1", started.getStringExtra("CURRENT_ITEM_ID"));
        assertTrue(activity.isFinishing());
    }
}
