/*
 * Drives the assessment flow under Robolectric. A LoadAssessmentTask fetches a test from the
 * StubServer and starts the player, answers go in through the question page's JavaScript bridge,
 * and submitting opens the analytics report, which can reopen the player in solution mode. Before
 * each test, logIn resets the server and gives the application a fresh session for user1.
 * Background work runs on other threads, so waitFor keeps draining the main looper until a
 * condition holds. Answer counts are read from static fields of AssessmentPlayerActivity2, and
 * loaded test data from the AssessmentDataManager singleton.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.ImageZoomerActivity;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter.AssessmentQuestionFragment.AssessmentJSHandler;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.LoadAssessmentTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AssessmentApi;
import stubserver.StubServer;

/** Load, take, submit and review a test against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentFlowTest {

    /**
     * Plain activity that launches LoadAssessmentTask; the intent the task starts is read back
     * from this activity's shadow.
     */
    private Activity host;

    @Before
    public void logIn() {
        // The server is reset, and the session id handed to the app is one the server's own store
        // issued.
        StubServer server = StubServer.start();
        server.reset();
        ApplicationLevel app = (ApplicationLevel) RuntimeEnvironment.getApplication();
        app.setUserId("user1");
        app.setSessionId(server.store().createSession("user1"));
        // setup() takes the activity through create, start and resume so it can start other
        // activities.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Checks done up to 400 times, idling the main looper and sleeping 25 ms between checks (about
     * 10 seconds in all), then fails with "timed out". done is called on every round and once more
     * at the end, so any side effect repeats; the resume test reloads the test on each call.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle delivers anything posted during the final sleep before the verdict is taken.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static Intent waitForStart(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only newer starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs LoadAssessmentTask as the lists and reports do; returns the intent it starts, or null. */
    private Intent load(String id, boolean solution, String keyType) {
        // Both id arguments get the same id. The task runs on the thread pool so its background
        // work leaves the main thread free while waitFor idles the looper to deliver results.
        LoadAssessmentTask task = new LoadAssessmentTask(host, id, id, solution, keyType);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Null when the task started nothing, as for a test that is not live yet.
        return shadowOf(host).getNextStartedActivity();
    }

    /** Opens the player and closes its instructions, which starts the timer. */
    private AssessmentPlayerActivity2 startPlayer(Intent intent) {
        ActivityController<AssessmentPlayerActivity2> controller = Robolectric.buildActivity(AssessmentPlayerActivity2.class, intent).setup();
        AssessmentPlayerActivity2 player = controller.get();
        // The dialog is found by its tag instructions, which the player adds during setup.
        DialogFragment instructions = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("instructions");
        instructions.getDialog().findViewById(R.id.assessment_instruction_diaog_button).performClick();
        // Idling after the click lets the dialog dismiss and the posted timer work begin before
        // the player is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** The question page now shown. */
    private WebView questionPage(AssessmentPlayerActivity2 player) {
        // Returns the webview of the first fragment, in fragment manager order, whose view
        // contains R.id.webview.
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null && fragment.getView().findViewById(R.id.webview) != null) {
                return fragment.getView().findViewById(R.id.webview);
            }
        }
        throw new AssertionError("no question page");
    }

    /** The page script's bridge on the question page now shown. */
    private AssessmentJSHandler bridge(AssessmentPlayerActivity2 player) {
        // The bridge is the object registered on the webview under the name TestJsInterface;
        // calling its methods directly does what the page script would.
        return (AssessmentJSHandler) shadowOf(questionPage(player)).getJavascriptInterface("TestJsInterface");
    }

    private void clickSubmitAndConfirm(AssessmentPlayerActivity2 player) {
        player.findViewById(R.id.assessment_player_submit).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The latest alert dialog is taken to be the confirmation that the submit click opened.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void loadsATestSortedWithItsTimeAndOpensThePlayer() {
        // asmt1 loads three questions with q1 first. Its time is held in milliseconds: 10 * 60_000
        // = 600000. Outside solution mode, q1's correct option is an empty JSON array.
        Intent intent = load("asmt1", false, "");
        assertEquals(AssessmentPlayerActivity2.class.getName(), intent.getComponent().getClassName());
        AssessmentDataManager data = AssessmentDataManager.getInstance();
        assertEquals(3, data.getTotalQuestionCount());
        assertEquals("q1", data.getQuestionByIndex(0).getQuestionId());
        assertEquals(10 * 60_000L, data.getAssessmentTime());
        assertEquals("[]", data.getQuestionByIndex(0).getCorrectOption());
    }

    @Test
    public void questionsSharingASequenceKeepTheirOrder() throws Exception {
        // Gives the second question sequence 1 in the server's data before loading. q1 must still
        // come before q2, so the sort has to keep the server's order for equal keys.
        AssessmentApi.test("asmt1").getJSONArray("questions").getJSONObject(1).put("sequence", 1);
        load("asmt1", false, "");
        AssessmentDataManager data = AssessmentDataManager.getInstance();
        assertEquals("q1", data.getQuestionByIndex(0).getQuestionId());
        assertEquals("q2", data.getQuestionByIndex(1).getQuestionId());
    }

    @Test
    public void aCourseQuizThatCannotBeReadShowsTheErrorInsteadOfThePlayer() {
        // A course on a storage card that no longer holds the quiz's file.
        LoadAssessmentTask task = new LoadAssessmentTask(host, "Quiz", "quiz1", "course1", "sdcard", false, false, false, false, "0");
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTestNotLiveYetShowsItsWindowInsteadOfThePlayer() {
        // live2's start time has not come, so load returns null and the task's alert dialog gives
        // the window, starting "This test is not live yet".
        assertNull(load("live2", false, ""));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("This test is not live yet"));
    }

    @Test
    public void answersSavedThroughThePageScriptAreScoredOnSubmitAndReported() {
        AssessmentPlayerActivity2 player = startPlayer(load("asmt1", false, ""));
        AssessmentJSHandler page = bridge(player);
        // Each answer is sent as index, question id, question type and a JSON array string of
        // option ids or values, as the page script would send it.
        page.updateUserSelectedOptions("0", "q1", "objective", "[\"q1b\"]");
        page.updateUserSelectedOptions("1", "q2", "multichoice", "[\"q2a\"]");
        page.updateUserSelectedOptions("2", "q3", "numerical", "[\"0.75\"]");
        assertEquals(3, AssessmentPlayerActivity2.answeredQuestionsCount);
        assertEquals(0, AssessmentPlayerActivity2.unattemptedQuestionsCount);
        // An empty string clears q2's answer, which the player counts as skipped.
        page.updateUserSelectedOptions("1", "q2", "multichoice", "");
        assertEquals(1, AssessmentPlayerActivity2.skippedQuestionsCount);
        // q2 is re-answered with q2b, which the solution check below marks wrong.
        page.updateUserSelectedOptions("1", "q2", "multichoice", "[\"q2b\"]");

        clickSubmitAndConfirm(player);
        Intent report = waitForStart(player);
        assertEquals(AssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());

        AssessmentAnalyticsActivity reportScreen = Robolectric.buildActivity(AssessmentAnalyticsActivity.class, report).setup().get();
        // The report fills its score after a server call, so the test waits for the score view
        // before reading 3/5.
        waitFor(() -> reportScreen.findViewById(R.id.analytics_score) != null);
        assertEquals("3/5", ((TextView) reportScreen.findViewById(R.id.analytics_score)).getText().toString());

        // Show solution reloads the test in solution mode and starts the player again.
        reportScreen.findViewById(R.id.asmt_show_solution_button).performClick();
        Intent solutions = waitForStart(reportScreen);
        assertEquals(AssessmentPlayerActivity2.class.getName(), solutions.getComponent().getClassName());
        AssessmentDataManager data = AssessmentDataManager.getInstance();
        assertTrue(data.isSolutionMode());
        QuestionEntity q2 = data.getQuestionByIndex(1);
        // q2's remark names correct options A and C against the chosen B. Its second option (B,
        // index 1) is coloured red, and q1 gets the right-answer remark.
        assertEquals("Correct Options:A,C | Your Answers:B", q2.getSolutionRemark());
        assertEquals(player.getColor(R.color.red), q2.getOptions().get(1).getColor());
        assertEquals(player.getString(R.string.right_question_remark), data.getQuestionByIndex(0).getSolutionRemark());
    }

    @Test
    public void anEmptyAnswerToAnUnansweredQuestionKeepsTheCountsRight() {
        // Clearing a question that was never answered must count it as skipped without taking one
        // from answered. With 3 questions that gives 0 answered, 1 skipped and 2 unattempted.
        AssessmentPlayerActivity2 player = startPlayer(load("asmt1", false, ""));
        bridge(player).updateUserSelectedOptions("2", "q3", "numerical", "");
        assertEquals(0, AssessmentPlayerActivity2.answeredQuestionsCount);
        assertEquals(1, AssessmentPlayerActivity2.skippedQuestionsCount);
        assertEquals(2, AssessmentPlayerActivity2.unattemptedQuestionsCount);
    }

    @Test
    public void theTimerRunningOutSubmitsTheTest() throws Exception {
        AssessmentPlayerActivity2 player = startPlayer(load("live1", false, ""));
        bridge(player).updateUserSelectedOptions("0", "p1", "objective", "[\"p1b\"]");
        // Four seconds of main looper time run out live1's timer. Expiry submits, starts the
        // report with INSTANT_REPORT set and finishes the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent report = waitForStart(player);
        assertEquals(AssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getBooleanExtra("INSTANT_REPORT", false));
        assertTrue(player.isFinishing());
    }

    @Test
    public void aFailedSubmitLeavesTheCountdownRunningFromTheTimeLeft() {
        AssessmentPlayerActivity2 player = startPlayer(load("asmt1", false, ""));
        TextView timer = player.findViewById(R.id.assessment_player_timer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 seconds of the 10 minute timer, maintenance mode makes the server fail the
        // submit; the wait is for the dialog carrying R.string.error_message.
        StubServer.get().setMaintenance(true);
        clickSubmitAndConfirm(player);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && player.getString(R.string.error_message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The text must read 09:5x, so the countdown neither restarted from 10:00 nor stopped.
        // Three more seconds must make the text sort lower, since mm:ss strings of equal width
        // compare like the times they show.
        String left = timer.getText().toString();
        assertTrue(left, left.startsWith("09:5"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(timer.getText().toString().compareTo(left) < 0);
    }

    @Test
    public void aQuestionsImageOpensInTheZoomerFromTheServer() throws Exception {
        AssessmentPlayerActivity2 player = startPlayer(load("live1", false, ""));
        // The first img src in the HTML loaded into the question page is handed to
        // openImageZoomer, as a tap would hand it.
        Matcher image = Pattern.compile("<img src=\"([^\"]+)\"").matcher(shadowOf(questionPage(player)).getLastLoadDataWithBaseURL().data);
        assertTrue(image.find());
        // A tap on the image: the page script hands its src to the bridge.
        bridge(player).openImageZoomer(image.group(1));
        Intent zoom = shadowOf(player).getNextStartedActivity();
        assertEquals(ImageZoomerActivity.class.getName(), zoom.getComponent().getClassName());
        ImageZoomerActivity zoomer = Robolectric.buildActivity(ImageZoomerActivity.class, zoom).setup().get();
        // The zoomer puts the image URL in a src='...' attribute of its own page. A real HTTP
        // request to that URL must return 200 with type image/png.
        Matcher shown = Pattern.compile("src='([^']+)'").matcher(
                shadowOf((WebView) zoomer.findViewById(R.id.image_zoomer_web_view)).getLastLoadDataWithBaseURL().data);
        assertTrue(shown.find());
        HttpURLConnection file = (HttpURLConnection) new URL(shown.group(1)).openConnection();
        assertEquals(200, file.getResponseCode());
        assertEquals("image/png", file.getContentType());
    }

    @Test
    public void aSubmitPastTheAttemptLimitShowsTheServersMessage() throws Exception {
        // With allowedAttempts set to 1 in the server's data, the first submit goes through. The
        // second gets the server's message starting "You have used all", and the player stays open
        // without starting the report.
        AssessmentApi.test("asmt1").put("allowedAttempts", 1);
        AssessmentPlayerActivity2 first = startPlayer(load("asmt1", false, ""));
        clickSubmitAndConfirm(first);
        // Taking the report intent shows the first submit finished before the second attempt
        // begins.
        waitForStart(first);

        AssessmentPlayerActivity2 second = startPlayer(load("asmt1", false, ""));
        clickSubmitAndConfirm(second);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You have used all"));
        assertFalse(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void leavingATestSavesItAndTheNextLoadResumesTheAnswers() {
        AssessmentPlayerActivity2 player = startPlayer(load("asmt1", false, ""));
        // The second question answered, the first left open: the resume reads past it.
        bridge(player).updateUserSelectedOptions("1", "q2", "multichoice", "[\"q2a\"]");
        // Back on the player saves progress in the background. Each try in the loop runs a fresh
        // LoadAssessmentTask until one finds q2's saved answer.
        player.onBackPressed();
        waitFor(() -> {
            Intent again = load("asmt1", false, "");
            return again != null && AssessmentDataManager.getInstance().getAnswerJsonArrayByQuestionId("q2").length() == 1;
        });
        // The bare intent relies on the data the last load left in AssessmentDataManager. One
        // answered question shows the resume kept q2 and not the open q1.
        AssessmentPlayerActivity2 resumed = startPlayer(new Intent(host, AssessmentPlayerActivity2.class));
        assertNotNull(resumed);
        assertEquals(1, AssessmentPlayerActivity2.answeredQuestionsCount);
    }
}
