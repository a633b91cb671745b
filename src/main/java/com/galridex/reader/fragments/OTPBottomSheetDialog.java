/*
 * Shows a bottom sheet where the user enters a one-time code, asks for it to be resent, and sees a
 * status message. Button taps go to the OtpListener given through setListener, so the host must
 * set it before the user can tap. The submit handler passes the entered text with surrounding
 * spaces trimmed. The host later calls updateOtpStatus or hideResendButton to change the sheet,
 * and a layout listener keeps the sheet fully expanded.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galridex.learn.reader.R;

public class OTPBottomSheetDialog extends BottomSheetDialogFragment {
    private TextView mOtpStatusTextView;
    private EditText mOtpEditText;
    private ProgressBar mOtpProgressBar;
    private Button mResendOtpButton;
    /**
     * Set only by setListener, and both click handlers call it without a null check.
     */
    private OtpListener mListener;

    public OTPBottomSheetDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.otp_bottom_sheet_dialog, container, false);
        mOtpStatusTextView = (TextView) view.findViewById(R.id.otp_status_textview);
        mOtpEditText = (EditText) view.findViewById(R.id.otp_edittext);
        mOtpProgressBar = (ProgressBar) view.findViewById(R.id.otp_progress_bar);
        mResendOtpButton = (Button) view.findViewById(R.id.resend_otp_button);
        Button submitOtpButton = (Button) view.findViewById(R.id.submit_otp_button);

        mResendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onResendOtpClicked();
            }
        });

        submitOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSubmitOtpClicked(mOtpEditText.getText().toString().trim());
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every global layout pass of the content, not just the first, so the sheet is
        // forced open again after each relayout. getDialog returns the BottomSheetDialog that
        // hosts this fragment.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                BottomSheetDialog d = (BottomSheetDialog) getDialog();
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // A peek height of zero leaves no partly shown collapsed state for the sheet to
                // settle into.
                behavior.setPeekHeight(0);
            }
        });
    }

    /**
     * Uses views bound in onCreateView, so it must be called after the view exists. Swapping the
     * spinner for the message shows the request as finished.
     */
    public void updateOtpStatus(String otpStatusMessage) {
        mOtpStatusTextView.setText(otpStatusMessage);
        mOtpStatusTextView.setVisibility(View.VISIBLE);
        mOtpProgressBar.setVisibility(View.GONE);
    }


    public void setListener(OtpListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks the host implements to handle the resend and submit taps.
     */
    public interface OtpListener {
        void onResendOtpClicked();

        void onSubmitOtpClicked(String otp);
    }

    /**
     * Does nothing before onCreateView has bound the button. INVISIBLE keeps the button's space,
     * so the rest of the layout does not shift.
     */
    public void hideResendButton() {
        if (null != mResendOtpButton)
            mResendOtpButton.setVisibility(View.INVISIBLE);
    }
}
