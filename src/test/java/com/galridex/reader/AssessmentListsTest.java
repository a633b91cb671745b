/*
 * Covers three screens that read results or lists from the stub server: the course quiz report,
 * the leaderboard and a subject's assessment grid. submit first puts attempts on the server,
 * posting answers straight through ApiClient rather than through the player. Each screen loads in
 * the background, so the tests wait with AssessmentFlowTest's waitFor before reading views.
 * RecyclerViews are measured and laid out by hand so their rows exist.
 */
package com.galridex.reader;

import static com.galridex.reader.AssessmentFlowTest.waitFor;
import static com.galridex.reader.AssessmentFlowTest.waitForStart;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The course quiz report, the leaderboard's paging and the assessment lists. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentListsTest {

    @Before
    public void logIn() {
        // Each test starts from a reset server with user1 logged in on a fresh session.
        StubServer server = StubServer.start();
        server.reset();
        ApplicationLevel app = (ApplicationLevel) RuntimeEnvironment.getApplication();
        app.setUserId("user1");
        app.setSessionId(server.store().createSession("user1"));
    }

    /**
     * Posts a JSON object mapping question ids to chosen option ids, with a total time of 95000
     * ms, to the submit endpoint. It requires HTTP 200 so the report screens have an attempt to
     * show.
     */
    private static void submit(String id, String answers) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("selectedOptions", answers);
        params.put("totalTime", "95000");
        assertEquals(200, ApiClient.doPostRequest("v1/assessments/" + id + "/submit", params).getStatusCode());
    }

    @Test
    public void theCourseQuizReportShowsMarksAccuracyAndGoals() throws Exception {
        submit("asmt1", "{\"q1\":[\"q1b\"],\"q2\":[\"q2b\"]}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseAssessmentAnalyticsActivity.class)
                .putExtra("ASSESSMENT_id", "asmt1").putExtra("ASSESSMENT_TITLE", "Algebra Basics").putExtra("COURSE_ID", "c1");
        CourseAssessmentAnalyticsActivity report = Robolectric.buildActivity(CourseAssessmentAnalyticsActivity.class, intent).setup().get();
        // Both conditions are needed: the marks view can exist before data fills it, so the main
        // container must also be visible.
        waitFor(() -> report.findViewById(R.id.marks_obtained) != null
                && report.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        assertEquals("2.0/5.00", ((TextView) report.findViewById(R.id.marks_obtained)).getText().toString());
        assertEquals("50.00 %", ((TextView) report.findViewById(R.id.accuracy_textview)).getText().toString());
        assertEquals(2, ((RecyclerView) report.findViewById(R.id.goals_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void theLeaderboardLoadsTheNextPageAtItsEnd() throws Exception {
        submit("live1", "{\"p1\":[\"p1b\"]}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeaderBoardActivity.class).putExtra("ASSESSMENT_id", "live1");
        LeaderBoardActivity board = Robolectric.buildActivity(LeaderBoardActivity.class, intent).setup().get();
        RecyclerView list = board.findViewById(R.id.leaderboard_list);
        // The first page holds 13 rows. Scrolling to the last one and laying the list out reaches
        // its end, which loads the next page and brings the count to 15.
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        list.scrollToPosition(12);
        // An off-screen RecyclerView creates no rows until measured and laid out, so without this
        // its end would never be reached.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        // A second layout binds rows for the new data before row 1's name is read.
        list.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(1);
        assertEquals("Asha Rao", ((TextView) first.itemView.findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void aSubjectsGridTakesATest() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssessmentDetailActivity.class).putExtra("SUBJECT", "Mathematics");
        AssessmentDetailActivity grid = Robolectric.buildActivity(AssessmentDetailActivity.class, intent).setup().get();
        RecyclerView list = grid.findViewById(R.id.assessment_grid);
        // The Mathematics grid has one test. Laying out the grid creates its card so the take-test
        // button can be clicked, which loads the test and starts the player.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.asmt_take_test_button).performClick();
        Intent player = waitForStart(grid);
        assertEquals(AssessmentPlayerActivity2.class.getName(), player.getComponent().getClassName());
    }
}
