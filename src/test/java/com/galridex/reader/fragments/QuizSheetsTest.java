/*
 * Tests the newer quiz's language sheet, problem-report sheet and Compose summary, all inside one
 * plain FragmentActivity built before each test. The activity's intent carries the assessment id,
 * question id and language list, and QuizViewModel, obtained through ViewModelProvider on that
 * activity, is the state each sheet and the test itself share. Server calls go to a stub server
 * that is reset for every test, and their results are polled from its feedback list or reports
 * with short sleeps, because the requests run off the main thread. The summary is read through
 * Compose semantics: texts are collected in tree order and clickable nodes are keyed by their
 * text, so a button's click action can be invoked directly.
 */
package com.galridex.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.AssessmentApi;
import stubserver.StubServer;
import viewmodels.QuizViewModel;

/** The newer quiz's sheets and summary, each hosted by the activity whose QuizViewModel it shares. */
@RunWith(RobolectricTestRunner.class)
public class QuizSheetsTest {

    /**
     * Every sheet is shown on this activity's fragment manager, so each shares the activity-scoped
     * QuizViewModel.
     */
    private FragmentActivity quiz;

    @Before
    public void openQuiz() {
        // The reset clears what earlier tests left in the stub, before a fresh session is created
        // for user1.
        StubServer server = StubServer.start();
        server.reset();
        ApplicationLevel app = (ApplicationLevel) RuntimeEnvironment.getApplication();
        app.setUserId("user1");
        app.setSessionId(server.store().createSession("user1"));
        // The extras are keyed by QuizViewModel's own constants; English, listed first, is the
        // language selected at the start.
        Intent intent = new Intent(app, FragmentActivity.class)
                .putExtra(QuizViewModel.ASSESSMENT_ID, "asmt1").putExtra(QuizViewModel.QUESTION_ID, "q2")
                .putExtra(QuizViewModel.LANGUAGES, new String[]{"English", "Hindi"});
        quiz = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
    }

    /**
     * Shows the report sheet for q2; QUESTION_NUM "1" is displayed as question 2, one higher, as
     * the report test checks.
     */
    private AnswerSheetFragment showAnswerSheet() {
        Bundle args = new Bundle();
        args.putString("QUESTION_ID", "q2");
        args.putString("QUESTION_NUM", "1");
        AnswerSheetFragment sheet = new AnswerSheetFragment();
        sheet.setArguments(args);
        sheet.show(quiz.getSupportFragmentManager(), "report");
        shadowOf(Looper.getMainLooper()).idle();
        return sheet;
    }

    @Test
    public void theLanguageSheetListsTheQuizLanguagesAndATapSelectsOne() {
        LanguageSelectionSheet sheet = new LanguageSelectionSheet();
        sheet.show(quiz.getSupportFragmentManager(), "languages");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = sheet.getDialog().findViewById(R.id.languageList);
        // Two languages give two rows, in the order of the LANGUAGES extra.
        assertEquals(2, list.getChildCount());
        CheckedTextView hindi = (CheckedTextView) list.getChildAt(1);
        assertEquals("Hindi", hindi.getText().toString());
        // The first language starts checked.
        assertTrue(((CheckedTextView) list.getChildAt(0)).isChecked());
        hindi.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap reaches the activity's shared view model, not just the sheet.
        QuizViewModel viewModel = new ViewModelProvider(quiz).get(QuizViewModel.class);
        assertEquals("Hindi", viewModel.getSelectedLanguage().getValue().getName());
        assertTrue(((CheckedTextView) list.getChildAt(1)).isChecked());
        // The check mark moves to Hindi rather than being added to it.
        assertFalse(((CheckedTextView) list.getChildAt(0)).isChecked());
    }

    @Test
    public void aReportedProblemReachesTheServer() throws Exception {
        AnswerSheetFragment sheet = showAnswerSheet();
        assertEquals("Report a problem with question 2", ((TextView) sheet.getDialog().findViewById(R.id.questionNumText)).getText().toString());
        ((EditText) sheet.getDialog().findViewById(R.id.descriptionInput)).setText("Option 1 is also right");
        sheet.getDialog().findViewById(R.id.submitButton).performClick();
        // Polls up to 200 times at 25 ms, about 5 seconds, for the report to reach the stub.
        for (int i = 0; i < 200 && AssessmentApi.feedback().isEmpty(); i++) {
            Thread.sleep(25);
        }
        // Idling after the report arrives lets the sheet's dismissal run before isAdded is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject report = AssessmentApi.feedback().get(0);
        // The fields are joined so one assertion covers all four; the language is English, the
        // default selection.
        assertEquals("asmt1/q2/Option 1 is also right/English", report.getString("assessmentId") + "/" + report.getString("questionId")
                + "/" + report.getString("description") + "/" + report.getString("language"));
        assertFalse(sheet.isAdded());
    }

    @Test
    public void anEmptyDescriptionCannotBeSubmitted() {
        AnswerSheetFragment sheet = showAnswerSheet();
        EditText input = sheet.getDialog().findViewById(R.id.descriptionInput);
        input.setText("x");
        // Submit is enabled only while the description is not empty.
        assertTrue(sheet.getDialog().findViewById(R.id.submitButton).isEnabled());
        input.setText("");
        assertFalse(sheet.getDialog().findViewById(R.id.submitButton).isEnabled());
    }

    /** The texts of a composition, and its clickable nodes by the text they hold. */
    private static void collect(SemanticsNode node, List<String> texts, Map<String, SemanticsNode> clickable) {
        // A node's own texts are added before its children's, giving document order.
        if (node.getConfig().contains(SemanticsProperties.INSTANCE.getText())) {
            for (AnnotatedString text : node.getConfig().get(SemanticsProperties.INSTANCE.getText())) {
                texts.add(text.getText());
            }
        }
        // before is taken after the node's own texts are added, so the key chosen below is the
        // first text found among its descendants.
        int before = texts.size();
        for (SemanticsNode child : node.getChildren()) {
            collect(child, texts, clickable);
        }
        // A clickable node is recorded only if text lies under it, keyed by the first such text,
        // which for a Compose button is its label; a clickable node whose only text is its own is
        // left out of the map.
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()) && texts.size() > before) {
            clickable.put(texts.get(before), node);
        }
    }

    @Test
    public void theSummaryListsTheQuestionsAnsweredSoFarAndSubmitsThem() throws Exception {
        Map<String, String> progress = new HashMap<>();
        // The saved progress answers q1 with option q1b and records 60000 ms of time.
        progress.put("selectedOptions", "{\"q1\":[\"q1b\"]}");
        progress.put("totalTime", "60000");
        assertEquals(200, ApiClient.doPostRequest("v1/assessments/asmt1/progress", progress).getStatusCode());
        // The quiz's view model has loaded the summary before the screen shows it (a full run may
        // leave Compose's cached frame clock of an earlier test without frames, so no recomposition).
        QuizViewModel viewModel = new ViewModelProvider(quiz).get(QuizViewModel.class);
        // Polls up to 200 times at 50 ms for the view model's summary items.
        for (int i = 0; i < 200 && viewModel.getSummaryItems().getValue().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Added over the activity's content and committed at once, so the summary is on screen
        // before it is read.
        quiz.getSupportFragmentManager().beginTransaction().add(android.R.id.content, QuizSummaryFragment.newInstance()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup summary = quiz.findViewById(R.id.compose_view);
        List<String> texts = new ArrayList<>();
        Map<String, SemanticsNode> buttons = new HashMap<>();
        // The compose view's first child is the composition root; its unmerged semantics tree
        // keeps each Text node apart, so each text is collected on its own.
        collect(((ViewRootForTest) summary.getChildAt(0)).getSemanticsOwner().getUnmergedRootSemanticsNode(), texts, buttons);
        // Only q1 has an answer, so questions 2 and 3 read Skipped.
        assertEquals(Arrays.asList("Algebra Basics", "1. Solve 2x + 3 = 7", "Answered", "2. Which are solutions of x(x - 3) = 0?", "Skipped",
                "3. 1/2 + 1/4 as a decimal", "Skipped", "Retake test", "Submit"), texts);

        // Invokes the Submit node's click action directly, with no touch input.
        buttons.get("Submit").getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
        // The stored answer to q1 earns 2.0 marks in the stub's report.
        assertEquals(2.0, submittedMarks(), 0);
    }

    @Test
    public void aSubmitBeforeTheSummaryHasLoadedSendsTheSavedAnswers() throws Exception {
        Map<String, String> progress = new HashMap<>();
        progress.put("selectedOptions", "{\"q1\":[\"q1b\"]}");
        progress.put("totalTime", "60000");
        assertEquals(200, ApiClient.doPostRequest("v1/assessments/asmt1/progress", progress).getStatusCode());
        // Nothing has asked for the summary yet, so the saved answers are not loaded when Submit comes.
        new ViewModelProvider(quiz).get(QuizViewModel.class).submitQuiz();
        // The same 2.0 as after the summary, so a submit sends the answers saved on the server
        // even when the summary was never loaded.
        assertEquals(2.0, submittedMarks(), 0);
    }

    /** The marks of the attempt that the server reports once the submit has reached it. */
    private static double submittedMarks() throws Exception {
        // Polls up to 200 times at 50 ms until the attempt report answers 200, then reads
        // marksObtained from its first entry.
        ServiceResponse report = null;
        for (int i = 0; i < 200 && (report == null || report.getStatusCode() != 200); i++) {
            Thread.sleep(50);
            report = ApiClient.doGetRequest("v1/assessments/asmt1/users", new HashMap<>(), true);
        }
        return new JSONObject(report.getResponse()).getJSONObject("practiceReport")
                .getJSONArray("userAssessmentLevelReport").getJSONObject(0).getDouble("marksObtained");
    }
}
