/*
 * Robolectric tests of the books tab of the library, run against the stub server that signIn
 * starts and fills with user1's session and the organisation's settings. Each test builds a tab
 * through the library's pager adapter in a bare activity, then polls with waitFor until background
 * loads from the server have filled the list. It then clicks row buttons and checks the results:
 * DownloadManager requests, session values, unpacked files, started intents, broadcasts, dialogs
 * and cover-loader threads. A download only finishes when the test calls completeDownload, which
 * fetches the file and broadcasts the completion. signIn must therefore run before a tab is built.
 */
package com.galridex.reader.library;

import static com.galridex.reader.library.LibraryTestSupport.completeDownload;
import static com.galridex.reader.library.LibraryTestSupport.setOnline;
import static com.galridex.reader.library.LibraryTestSupport.signIn;
import static com.galridex.reader.library.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.adapters.LibraryPagerAdapter;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {

    /** The "My eBooks" tab at this position, made by the library's pager adapter. */
    private static AppCompatActivity tab(int position) {
        // setup() drives the activity through its whole lifecycle, so its fragment manager can
        // commit into the content view at once.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // getItem chooses the fragment by position: these tests use 2 for the list that shows
        // three books and 1 for the downloaded books.
        Fragment fragment = new LibraryPagerAdapter(activity.getSupportFragmentManager(), "My eBooks", "").getItem(position);
        // commitNow rather than commit, so the fragment's views exist when the activity is
        // returned.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    private static RecyclerView list(AppCompatActivity activity) {
        return activity.findViewById(R.id.library_books_list);
    }

    private static View row(AppCompatActivity activity, int position) {
        RecyclerView list = list(activity);
        // Lays the list out at a fixed 1080x1920 so the adapter binds view holders; for a position
        // that is not laid out, findViewHolderForAdapterPosition returns null and reading itemView
        // throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aDownloadedBookOpensOfflineAndGetsAShortcut() throws Exception {
        // A limit of 3 devices per book, so this device's download of b1 is allowed.
        signIn("user1", "{\"downloadsPerBook\": 3}");
        AppCompatActivity activity = tab(2);
        // waitFor idles the looper and sleeps 50 ms up to 200 times, so each wait fails after
        // about ten seconds.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        Button download = row(activity, 0).findViewById(R.id.library_button_download);
        assertEquals("Download", download.getText().toString());

        download.performClick();
        SessionUtility prefs = SessionUtility.getInstance(activity);
        // The click stores the pending download as JSON in the session; its download_id is the
        // DownloadManager id that the test completes.
        long id = new JSONObject(prefs.getPendingDownloadId()).getLong("download_id");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(manager).getRequest(id)).getUri().toString()
                .startsWith("https://courses.reader-host.example/readerapi/v3/offline/book/b1/download?"));
        // A 200 status means the file was copied to the request's destination and marked
        // successful before the completion broadcast.
        assertEquals(200, completeDownload(id));
        // With one book downloaded, the stored list is just its id; toc.json under the user's and
        // book's folder shows the package was unpacked.
        waitFor(() -> prefs.getDownloadedBookList().equals("b1"));
        assertTrue(new File(prefs.getDownloadedBooksBasePath(""), "user1/b1/toc.json").exists());
        assertTrue(GalridexDbUtility.getLibraryBooksDataFromDb("user1", activity).contains("\"b1\""));

        // The Read button on the downloaded row starts the fixed-format reader with the book's id
        // and the downloaded flag set.
        row(activity, 0).findViewById(R.id.library_button_read).performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.galridex.reader.activity.FixedFormatReaderActivity", read.getComponent().getClassName());
        assertEquals("b1", read.getStringExtra("BOOK_ID_EXIST"));
        assertTrue(read.getBooleanExtra("BOOK_DOWNLOAD_FLAG", false));

        row(activity, 0).findViewById(R.id.library_book_more).performClick();
        // Other broadcasts, such as the download completion, are recorded too, so the shortcut is
        // picked out by its launcher action.
        Intent shortcut = shadowOf(ApplicationLevel.getInstance()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("b1", launch.getStringExtra("BOOK_ID_EXIST"));

        // Offline, a fresh downloaded-books tab still lists the one book kept on the device.
        setOnline(false);
        AppCompatActivity downloaded = tab(1);
        waitFor(() -> list(downloaded).getAdapter().getItemCount() == 1);
    }

    @Test
    public void aDownloadFinishingAfterTheTabWasMadeAgainIsUnpackedAndReported() throws Exception {
        signIn("user1", "{\"downloadsPerBook\": 3}");
        AppCompatActivity first = tab(2);
        waitFor(() -> list(first).getAdapter().getItemCount() == 3);
        row(first, 0).findViewById(R.id.library_button_download).performClick();
        SessionUtility prefs = SessionUtility.getInstance(first);
        long id = new JSONObject(prefs.getPendingDownloadId()).getLong("download_id");
        // The tab is left and made again: the new one knows the download only from the session.
        FragmentManager manager = first.getSupportFragmentManager();
        // With the first fragment removed, only the fragment made afterwards is left to handle the
        // completion.
        manager.beginTransaction().remove(manager.getFragments().get(0)).commitNow();
        AppCompatActivity again = tab(2);
        waitFor(() -> list(again).getAdapter().getItemCount() == 3);

        assertEquals(200, completeDownload(id));
        waitFor(() -> prefs.getDownloadedBookList().equals("b1"));
        assertTrue(new File(prefs.getDownloadedBooksBasePath(""), "user1/b1/toc.json").exists());
        // An empty pending id shows that the completion was handled and the stored download
        // cleared.
        assertEquals("", prefs.getPendingDownloadId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBookRowShowsItsCover() throws Exception {
        signIn("user1", "{}");
        AppCompatActivity activity = tab(2);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        ImageView cover = row(activity, 0).findViewById(R.id.library_book_thumbnail);
        // The cover is set from a background loader, so the test waits until the thumbnail holds a
        // bitmap.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
        // The server's cover, not the placeholder shown when the cover cannot be had.
        Bitmap placeholder = ((BitmapDrawable) activity.getDrawable(R.drawable.bg_course_cover)).getBitmap();
        assertFalse(((BitmapDrawable) cover.getDrawable()).getBitmap().sameAs(placeholder));
    }

    @Test
    public void theCoverLoaderEndsWithTheListsView() throws Exception {
        signIn("user1", "{}");
        // Counted before the tab is made, so loader threads still running from earlier work do not
        // change the expected numbers.
        long before = coverLoaders();
        AppCompatActivity activity = tab(2);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        // Binding the first row starts the cover loader's thread.
        row(activity, 0);
        waitFor(() -> coverLoaders() == before + 1);

        FragmentManager manager = activity.getSupportFragmentManager();
        manager.beginTransaction().remove(manager.getFragments().get(0)).commitNow();
        // Removing the fragment, and with it the list's view, must stop that thread, bringing the
        // count back to the baseline.
        waitFor(() -> coverLoaders() == before);
    }

    /** The cover loaders' threads still running. */
    private static long coverLoaders() {
        // Threads are matched by the suffix of their class name, ImageLoaderUtility$PhotosLoader,
        // and only live ones are counted.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().endsWith("ImageLoaderUtility$PhotosLoader")).count();
    }

    @Test
    public void aBookHeldOnTooManyDevicesIsNotDownloaded() throws Exception {
        // The limit is one device per book, and b1 is already recorded on tablet-7, which is not
        // this device's phone-1, so the limit is reached.
        signIn("user1", "{\"downloadsPerBook\": 1}");
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveBookDownloadCountJson(
                "[{\"bookId\":\"b1\",\"devices\":[{\"deviceId\":\"tablet-7\",\"model\":\"Tablet\"}]}]");
        AppCompatActivity activity = tab(2);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);

        row(activity, 0).findViewById(R.id.library_button_download).performClick();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // No request was enqueued; the user gets a "Download failed" dialog instead.
        assertEquals(0, shadowOf(manager).getRequestCount());
        assertEquals("Download failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
