/*
 * Drives the library's assessment and video tabs under Robolectric against the signed-in stub
 * server, checking what each tab's first row shows and which screen a tap on it starts. Each test
 * signs in as user1 and hosts one tab, made by the pager adapter, in a bare activity. It then
 * waits for the row list to get an adapter and lays the list out by hand so that a view holder
 * exists. Next it reads the row's texts or clicks it and inspects the next started intent. The
 * subject and video tests then build the started activity from that intent and check the screen it
 * opens.
 */
package com.galridex.reader.library;

import static com.galridex.reader.library.LibraryTestSupport.signIn;
import static com.galridex.reader.library.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.adapters.LibraryPagerAdapter;
import com.galridex.reader.network.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** The library's "My Assessments" tabs and its "My Videos" tab, each through its own rows. */
@RunWith(RobolectricTestRunner.class)
public class LibraryAssessmentsAndVideosTest {

    /** The tab at this position of a library section, made by the library's pager adapter. */
    private static AppCompatActivity tab(String section, int position) {
        // The bare activity only supplies a fragment manager and a content frame; getItem builds
        // whatever fragment the pager would show at that position, with an empty third argument.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment fragment = new LibraryPagerAdapter(activity.getSupportFragmentManager(), section, "").getItem(position);
        // commitNow attaches the fragment synchronously, so its views exist as soon as this method
        // returns and the caller looks them up.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** The tab's first row once the server's items are listed. */
    private static View firstRow(AppCompatActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.library_items_recycler);
        // Until the list has an adapter there is nothing to lay out, so the row lookup below waits
        // for it.
        waitFor(() -> list.getAdapter() != null);
        // A RecyclerView creates and binds view holders only during layout, so the list is
        // measured and laid out at a fixed 1080 by 1920 size; without this,
        // findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // An empty list leaves no holder at position 0, so the test fails here with a
        // NullPointerException instead of returning a row.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * The id must name a TextView inside the row; any other view type fails the cast.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aRecentTestShowsItsScoreAndOpensItsReport() throws Exception {
        signIn("user1", "{}");
        // One answer to asmt1 is submitted before the tab opens, so the recent tab has a taken
        // test to list; the 200 check stops the test early if the stub rejects the submission.
        Map<String, String> answers = new HashMap<>();
        answers.put("selectedOptions", "{\"q1\":[\"q1b\"]}");
        answers.put("totalTime", "60000");
        assertEquals(200, ApiClient.doPostRequest("v1/assessments/asmt1/submit", answers).getStatusCode());
        AppCompatActivity recent = tab("My Assessments", 0);
        View row = firstRow(recent);
        assertEquals(1, ((RecyclerView) recent.findViewById(R.id.library_items_recycler)).getAdapter().getItemCount());
        assertEquals("Algebra Basics", text(row, R.id.asmt_title));
        // This string pins both the server's result for the submitted answer and the row's format
        // of score over maximum.
        assertEquals("Your Score : 2.00/5.0", text(row, R.id.asmt_score));
        row.findViewById(R.id.asmt_show_report_button).performClick();
        // getNextStartedActivity pops the intent the shadow recorded; a click that started nothing
        // yields null and the next line fails.
        Intent report = shadowOf(recent).getNextStartedActivity();
        assertEquals(AssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("asmt1", report.getStringExtra("ASSESSMENT_id"));
    }

    @Test
    public void withNoTestTakenTheRecentTabSaysItHasNothing() throws Exception {
        signIn("user1", "{}");
        // Nothing is submitted in this test, so the tab gets no items to list and shows its
        // empty-state text in place of rows.
        AppCompatActivity recent = tab("My Assessments", 0);
        TextView message = recent.findViewById(R.id.library_items_no_content_text);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(recent.getString(R.string.no_items_message), message.getText().toString());
    }

    @Test
    public void anUpcomingTestsButtonLoadsItAndTellsWhenItRuns() throws Exception {
        signIn("user1", "{}");
        // Position 2 of the section is the tab whose first row is expected to be the stub's live
        // test.
        View row = firstRow(tab("My Assessments", 2));
        assertEquals("Monthly Live Test", text(row, R.id.title));
        row.findViewById(R.id.take_test_button).performClick();
        // The loading dialog goes, and the server's status (not live yet) shows with its window.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("This test is not live yet"));
    }

    @Test
    public void aSubjectOpensItsTestsUnderTheirChapters() throws Exception {
        signIn("user1", "{}");
        // Position 1 lists one card per subject, with its goal count in the card text.
        AppCompatActivity all = tab("My Assessments", 1);
        View card = firstRow(all);
        assertEquals("Mathematics", text(card, R.id.assessment_subject_title));
        assertEquals("2 Goal(s)", text(card, R.id.goals_count));
        card.performClick();
        Intent intent = shadowOf(all).getNextStartedActivity();
        assertEquals(AssessmentDetailActivity.class.getName(), intent.getComponent().getClassName());

        // The detail screen is built from the very intent the card started, so it receives exactly
        // the extras the card put in.
        AssessmentDetailActivity subject = Robolectric.buildActivity(AssessmentDetailActivity.class, intent).setup().get();
        RecyclerView grid = subject.findViewById(R.id.assessment_grid);
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        ListView chapters = subject.findViewById(R.id.assessment_chapters_list);
        assertEquals(1, chapters.getAdapter().getCount());
        // The chapter row is built straight from the list adapter, with no view to recycle, rather
        // than taken from the list's laid-out children.
        View chapter = chapters.getAdapter().getView(0, null, chapters);
        assertEquals("Equations", text(chapter, R.id.assessment_chapter_title));
        // The chapter's goal titles are expected joined by a comma with no space.
        assertEquals("Linear equations,Fractions", text(chapter, R.id.assessment_goals_titles));
    }

    @Test
    public void aVideoOpensInThePlayer() throws Exception {
        signIn("user1", "{}");
        AppCompatActivity videos = tab("My Videos", 0);
        View row = firstRow(videos);
        assertEquals("Welcome to the Academy", text(row, R.id.video_item_title));
        row.performClick();
        Intent player = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoPlayerActivity2.class.getName(), player.getComponent().getClassName());
        // The stream address travels as the intent's data URI, not as an extra.
        assertEquals("https://courses.example/readerapi/v1/videos/v1/index.m3u8", player.getDataString());
        // No course item: no qualities to ask the server for, no course bar.
        VideoPlayerActivity2 screen = Robolectric.buildActivity(VideoPlayerActivity2.class, player).setup().get();
        assertFalse(screen.findViewById(R.id.quality_button).isEnabled());
        // isShown is false when this view or any of its ancestors is not visible.
        assertFalse(screen.findViewById(R.id.item_next_button).isShown());
    }
}
