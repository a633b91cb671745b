/*
 * Opens the course test instructions screen with intent extras for item, course, title, course
 * type, index, controlled flow and instruction HTML. It checks that the web view shows the
 * standard quiz instructions followed by the given HTML. It also checks that the start button
 * loads the test, starts the player and records the course id in AssessmentDataManager.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.esaral.reader.R;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.utility.AssessmentDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A course test's instructions screen: Start loads the course's test and opens the player. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentInstructionTest {

    @Test
    public void showsTheInstructionsAndStartOpensTheCoursesTest() {
        // Same login as AssessmentFlowTest: a reset server and user1 with a session the server's
        // store issued.
        StubServer server = StubServer.start();
        server.reset();
        ApplicationLevel app = (ApplicationLevel) RuntimeEnvironment.getApplication();
        app.setUserId("user1");
        app.setSessionId(server.store().createSession("user1"));

        Intent intent = new Intent(app, AssessmentInstructionActivity.class)
                .putExtra("ITEM_ID", "asmt1").putExtra("COURSE_ID", "course1").putExtra("TITLE", "Algebra Basics")
                .putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "1").putExtra("IS_CONTROLLED_FLOW", true)
                .putExtra("ASSESSMENT_INSTRUCTION", "<p>Answer all questions.</p>");
        AssessmentInstructionActivity screen = Robolectric.buildActivity(AssessmentInstructionActivity.class, intent).setup().get();

        WebView page = screen.findViewById(R.id.assessment_instruction_web_view);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // endsWith shows the passed instruction HTML comes after the built-in instructions, not
        // before them.
        assertTrue(html, html.contains(screen.getString(R.string.quiz_instructions1)) && html.endsWith("<p>Answer all questions.</p>"));

        screen.findViewById(R.id.assessment_instruction_diaog_button).performClick();
        // Loading the test is background work, so this waits with AssessmentFlowTest's helper
        // until the player intent is started.
        Intent player = AssessmentFlowTest.waitForStart(screen);
        assertEquals(AssessmentPlayerActivity2.class.getName(), player.getComponent().getClassName());
        assertEquals("course1", AssessmentDataManager.getInstance().getCourseId());
    }
}
