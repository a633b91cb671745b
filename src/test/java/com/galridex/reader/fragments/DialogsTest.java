/*
 * Tests that three dialogs hand the user's choice back to their host, each shown on a bare
 * AppCompatActivity. ConfirmDialogFragment reports through a ConfirmViewModel held by the
 * activity. TitledConfirmDialogFragment and OTPBottomSheetDialog report through callbacks that
 * append to one list, so the list also records the order of the clicks.
 */
package com.galridex.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.galridex.learn.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import viewmodel.ConfirmViewModel;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own activity and fragment
     * manager.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Idling the main looper after show lets the fragment transaction finish, so requireView has a
     * view to return.
     */
    private void show(androidx.fragment.app.DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmDialogTellsTheHostOnlyAConfirm() {
        // The ViewModel is taken with the activity as owner, so the test reads the activity-scoped
        // instance that the dialog's answer is expected in.
        ConfirmViewModel answer = new ViewModelProvider(activity).get(ConfirmViewModel.class);
        ConfirmDialogFragment cancelled = new ConfirmDialogFragment();
        show(cancelled);
        cancelled.requireView().findViewById(R.id.cancel_button).performClick();
        // Idling lets the dismissal and the posted answer complete; a null lookup by tag then
        // shows the dialog is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answer.getConfirmed().getValue());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        // A new dialog is used because the first one was dismissed; it reuses the tag "dialog",
        // which is now free.
        ConfirmDialogFragment confirmed = new ConfirmDialogFragment();
        show(confirmed);
        confirmed.requireView().findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer.getConfirmed().getValue());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void resumeSheetAndCodeSheetHandOnTheChoice() {
        List<String> choices = new ArrayList<>();
        TitledConfirmDialogFragment sheet = TitledConfirmDialogFragment.TitledConfirmDialogCompanion.newInstance("Start the test again?");
        // The callbacks return kotlin.Unit.INSTANCE because they are Kotlin functions that return
        // Unit.
        sheet.setOnResumeCallback(() -> { choices.add("resume"); return kotlin.Unit.INSTANCE; });
        sheet.setOnYesCallback(() -> { choices.add("yes"); return kotlin.Unit.INSTANCE; });
        show(sheet);
        assertEquals("Start the test again?", ((android.widget.TextView) sheet.requireView().findViewById(R.id.title_view)).getText().toString());
        // Yes is clicked before resume, and the expected list keeps that order.
        sheet.requireView().findViewById(R.id.yes_view).performClick();
        sheet.requireView().findViewById(R.id.resume_view).performClick();

        OTPBottomSheetDialog codeSheet = new OTPBottomSheetDialog();
        codeSheet.setListener(new OTPBottomSheetDialog.OtpListener() {
            @Override
            public void onResendOtpClicked() {
                choices.add("resend");
            }

            @Override
            public void onSubmitOtpClicked(String otp) {
                choices.add(otp);
            }
        });
        codeSheet.show(activity.getSupportFragmentManager(), "otp");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) codeSheet.requireView().findViewById(R.id.otp_edittext)).setText(" 4321 ");
        codeSheet.requireView().findViewById(R.id.submit_otp_button).performClick();
        codeSheet.requireView().findViewById(R.id.resend_otp_button).performClick();
        // All four clicks from both sheets land in one list in click order: yes, resume, the
        // submitted code, then resend.
        assertEquals(List.of("yes", "resume", "4321", "resend"), choices);
    }
}
