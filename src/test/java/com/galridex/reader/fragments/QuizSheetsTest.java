package com.galridex.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AssessmentApi;
import stubserver.StubServer;
import viewmodels.QuizViewModel;

/** The newer quiz's sheets, each hosted by the activity whose QuizViewModel it shares. */
@RunWith(RobolectricTestRunner.class)
public class QuizSheetsTest {

    private FragmentActivity quiz;

    @Before
    public void openQuiz() {
        StubServer server = StubServer.start();
        server.reset();
        ApplicationLevel app = (ApplicationLevel) RuntimeEnvironment.getApplication();
        app.setUserId("user1");
        app.setSessionId(server.store().createSession("user1"));
        Intent intent = new Intent(app, FragmentActivity.class)
                .putExtra(QuizViewModel.ASSESSMENT_ID, "asmt1").putExtra(QuizViewModel.QUESTION_ID, "q2")
                .putExtra(QuizViewModel.LANGUAGES, new String[]{"English", "Hindi"});
        quiz = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
    }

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
        assertEquals(2, list.getChildCount());
        CheckedTextView hindi = (CheckedTextView) list.getChildAt(1);
        assertEquals("Hindi", hindi.getText().toString());
        assertTrue(((CheckedTextView) list.getChildAt(0)).isChecked());
        hindi.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QuizViewModel viewModel = new ViewModelProvider(quiz).get(QuizViewModel.class);
        assertEquals("Hindi", viewModel.getSelectedLanguage().getValue().getName());
        assertTrue(((CheckedTextView) list.getChildAt(1)).isChecked());
        assertFalse(((CheckedTextView) list.getChildAt(0)).isChecked());
    }

    @Test
    public void aReportedProblemReachesTheServer() throws Exception {
        AnswerSheetFragment sheet = showAnswerSheet();
        assertEquals("Report a problem with question 2", ((TextView) sheet.getDialog().findViewById(R.id.questionNumText)).getText().toString());
        ((EditText) sheet.getDialog().findViewById(R.id.descriptionInput)).setText("Option 1 is also right");
        sheet.getDialog().findViewById(R.id.submitButton).performClick();
        for (int i = 0; i < 200 && AssessmentApi.feedback().isEmpty(); i++) {
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject report = AssessmentApi.feedback().get(0);
        assertEquals("asmt1/q2/Option 1 is also right/English", report.getString("assessmentId") + "/" + report.getString("questionId")
                + "/" + report.getString("description") + "/" + report.getString("language"));
        assertFalse(sheet.isAdded());
    }

    @Test
    public void anEmptyDescriptionCannotBeSubmitted() {
        AnswerSheetFragment sheet = showAnswerSheet();
        EditText input = sheet.getDialog().findViewById(R.id.descriptionInput);
        input.setText("x");
        assertTrue(sheet.getDialog().findViewById(R.id.submitButton).isEnabled());
        input.setText("");
        assertFalse(sheet.getDialog().findViewById(R.id.submitButton).isEnabled());
    }
}
