/*
 * Tests that a course stored on disk opens through CourseTocActivity and hands its items to the
 * right screens. writePackage lays out a folder under the downloaded-books base path for type
 * "normal". The folder holds an encrypted TOC with one video item and that item's encrypted
 * 16-byte key. Most tests sign in, write files, open the course through openDownloaded with
 * IS_DOWNLOADED set, then check the pager adapter or the intent the activity starts. The last test
 * instead fills the folder from a zip read over a URL that carries the session id as authToken.
 */
package com.galridex.reader.course;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.ImageZoomerActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.activity.WebviewActivity;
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

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.CourseApi;

/** A course downloaded as an encrypted package: its TOC, its video key read by the player, a quiz image zoomed from it, an article's page and a PDF. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedCourseTest {

    /**
     * Returns user1/course1 so tests can build expected paths from it; mkdirs on folder/v1 also
     * creates the folder itself, which the write of course1.dat needs.
     */
    private File writePackage() throws Exception {
        File folder = new File(SessionUtility.getInstance(ApplicationLevel.getInstance()).getDownloadedBooksBasePath("normal"), "user1/course1");
        new File(folder, "v1").mkdirs();
        // The TOC's single item, v1, is a video of videoType "upload"; its id also names the
        // subfolder that holds key.dat.
        JSONObject toc = new JSONObject().put("galridex:resource", new JSONObject()
                .put("galridex:title", "Data Basics")
                .put("galridex:items", new JSONArray().put(new JSONObject().put("id", "v1").put("type", "video")
                        .put("title", "Welcome").put("videoType", "upload"))));
        // The TOC and the key are encrypted with the same string, "user1:course1", which joins the
        // user and course ids used in the folder path.
        Files.write(new File(folder, "course1.dat").toPath(), CourseApi.encryptBytes(toc.toString().getBytes(StandardCharsets.UTF_8), "user1:course1"));
        Files.write(new File(folder, "v1/key.dat").toPath(), CourseApi.encryptBytes("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "user1:course1"));
        return folder;
    }

    /** Opens a downloaded course as the library does, once its TOC has loaded. */
    private static CourseTocActivity openDownloaded(String courseId, String title) throws InterruptedException {
        // These four extras mark the course as a downloaded one of type "normal", so
        // CourseTocActivity reads the package instead of the network.
        Intent intent = new Intent(ApplicationLevel.getInstance(), CourseTocActivity.class)
                .putExtra("COURSE_ID", courseId).putExtra("TITLE", title)
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_DOWNLOADED", true);
        // setup() runs the activity through create, start and resume, so the TOC load has begun
        // before the pager is looked up.
        CourseTocActivity activity = Robolectric.buildActivity(CourseTocActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.store_category_viewpager);
        CourseTestSupport.await(() -> pager.getAdapter() != null);
        return activity;
    }

    @Test
    public void theTocComesFromThePackageAndAVideoPlaysFromDisk() throws Exception {
        CourseTestSupport.login("user1", new JSONObject());
        File folder = writePackage();
        CourseTocActivity activity = openDownloaded("course1", "Data Basics");
        // The pager holds one page for this package.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.store_category_viewpager)).getAdapter().getCount());
        shadowOf(activity).getNextStartedActivity(); // the course guide, shown once

        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.course_item_list);
        // Measure and layout make the RecyclerView bind its rows; without them getChildAt(0) would
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        list.getChildAt(0).findViewById(R.id.course_toc_title).performClick();
        // The player may be started after the click returns, so the test waits for a queued intent
        // before taking it.
        CourseTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity2.class.getName(), started.getComponent().getClassName());
        // Only the URI is checked: it points at v1/index.m3u8 inside the package folder, a file
        // this test never writes.
        assertEquals(Uri.fromFile(new File(folder, "v1/index.m3u8")), started.getData());

        // the player's data source decrypts the stream key of the package
        DataSource source = new SpDefaultDataSourceFactory(activity, "test").createDataSource();
        byte[] key = new byte[16];
        // open returns 16, the length of the decrypted key, and a 16-byte read then fills the
        // whole buffer.
        assertEquals(16, source.open(new DataSpec(Uri.fromFile(new File(folder, "v1/key.dat")))));
        assertEquals(16, source.read(key, 0, 16));
        source.close();
        assertArrayEquals("0123456789abcdef".getBytes(StandardCharsets.UTF_8), key);
        // The key file is still on disk after the read, so decryption happens as the source reads
        // rather than by replacing the file.
        assertTrue(new File(folder, "v1/key.dat").exists());
    }

    @Test
    public void aPackageUnpackedUnderARenamedFolderStillOpens() throws Exception {
        CourseTestSupport.login("user1", new JSONObject());
        // As a second download of the same course is saved (course1-1.spk) and unpacked.
        File folder = writePackage();
        // The package now sits in course1-1 while the course is still opened by the id course1.
        File renamed = new File(folder.getParentFile(), "course1-1");
        // renameTo returns false on failure, so asserting it stops the test before it opens a
        // folder that was not moved.
        assertTrue(folder.renameTo(renamed));
        CourseTocActivity activity = openDownloaded("course1", "Data Basics");
        // A non-null adapter shows the TOC loaded from the renamed folder.
        assertNotNull(((ViewPager) activity.findViewById(R.id.store_category_viewpager)).getAdapter());
    }

    @Test
    public void theZoomerShowsAQuizImageFromTheCourseFolder() throws Exception {
        // This test does not sign in; the folder path is passed straight to the zoomer as
        // course_path.
        File folder = writePackage();
        new File(folder, "images").mkdirs();
        // The three bytes are not a real PNG; the test only compares the bytes that come back.
        Files.write(new File(folder, "images/q1.png").toPath(), new byte[]{1, 2, 3});
        // As the question page's openImageZoomer opens it in a downloaded course.
        String url = "https://courses.example/readerapi/assessments/a1/images/q1.png";
        Intent intent = new Intent(ApplicationLevel.getInstance(), ImageZoomerActivity.class).putExtra("course_id", "course1")
                .putExtra("assessment_id", "a1").putExtra("course_path", folder.getPath()).putExtra("URL", url).putExtra("TABLE_HTML", "");
        WebView webView = Robolectric.buildActivity(ImageZoomerActivity.class, intent).setup().get().findViewById(R.id.image_zoomer_web_view);
        // The WebViewClient is called directly with the image URL, and its response must carry the
        // bytes of images/q1.png from course_path rather than anything fetched.
        WebResourceResponse image = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
        assertArrayEquals(new byte[]{1, 2, 3}, image.getData().readAllBytes());
    }

    @Test
    public void anArticleAndAPdfOfTheServersPackageOpenOffline() throws Exception {
        CourseTestSupport.login("user1", new JSONObject());
        // With the guide flag cleared, the next started activity after the article click is the
        // article page itself, so it can be taken without draining a guide intent first.
        SessionUtility.getInstance(ApplicationLevel.getInstance()).updateUserGuideFlagForCoursePlayer(false);
        // The server's package of the course, unpacked where a download unpacks.
        File folder = new File(SessionUtility.getInstance(ApplicationLevel.getInstance()).getDownloadedBooksBasePath("normal"), "user1/c1");
        URL download = new URL("https://learning.example/readerapi/offline/course/c1/download?deviceId=d1&authToken=" + ApplicationLevel.getInstance().getSessionId());
        try (ZipInputStream zip = new ZipInputStream(download.openStream())) {
            // Each zip entry is copied to the same relative path under the folder; Files.copy
            // reads only the current entry from the ZipInputStream.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Parent folders are created per entry because an entry may lie deeper than any
                // folder made so far.
                new File(folder, entry.getName()).getParentFile().mkdirs();
                Files.copy(zip, new File(folder, entry.getName()).toPath());
            }
        }
        CourseTocActivity activity = openDownloaded("c1", "Algebra Basics");
        RecyclerView list = activity.findViewById(R.id.course_item_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // Row 1 is the second item of the server's TOC, expected to be the article "Numbers".
        TextView article = list.getChildAt(1).findViewById(R.id.course_toc_title);
        assertEquals("Numbers", article.getText().toString());
        article.performClick();

        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The page loads a file URL; its path is read back from disk to confirm the article's text
        // was unpacked there.
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8)
                .contains("Whole numbers, fractions and decimals."));

        // The PDF item: the package's file and the password from its <item>.dat.
        list.getChildAt(3).findViewById(R.id.course_toc_title).performClick();
        CourseTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoursePdfPlayerActivity.class.getName(), pdf.getComponent().getClassName());
        // PATH is the absolute path of i3/book.pdf in the unpacked folder, so the PDF is the
        // fourth row's item i3.
        assertEquals(new File(folder, "i3/book.pdf").getAbsolutePath(), pdf.getStringExtra("PATH"));
        assertEquals("algebra", pdf.getStringExtra("PASS"));
    }
}
