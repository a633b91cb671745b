/*
 * Collects a star rating and review text in a fully expanded bottom sheet and passes them to a
 * PostReviewListener. Changing the rating turns the post button on. Pressing the button dims and
 * disables it, then calls the listener with the text and the whole-star rating. setListener must
 * be called before the user can press post, because the click calls the listener directly.
 */
package com.galridex.reader.fragments;

import android.app.Dialog;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRatingBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import com.galridex.learn.reader.R;

public class AddReviewBottomSheet extends BottomSheetDialogFragment {
    private AppCompatRatingBar mRatingBar;
    private AppCompatEditText mEditText;
    private Button mAddPostButton;
    private PostReviewListener mListener;

    public void setListener(PostReviewListener listener){
        mListener=listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.add_review_bottom_sheet, container, false);

        mRatingBar=(AppCompatRatingBar)view.findViewById(R.id.add_user_rating_bar);
        mEditText=(AppCompatEditText)view.findViewById(R.id.add_review_edit_text);
        mAddPostButton=(Button)view.findViewById(R.id.post_review_button);

        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float ratingCount, boolean b) {
                enableButton();
            }
        });

        mAddPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAddPostButton.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                mAddPostButton.setEnabled(false);
                // The float rating is truncated, not rounded: 3.5 stars posts 3. The button stays
                // disabled until the rating changes again.
                mListener.postReview(mEditText.getText().toString(), (int)mRatingBar.getRating());
            }
        });

        return view;
    }

    /**
     * Restores the primary text color along with enabling, undoing the dimmed look set on click.
     */
    public void enableButton() {
        mAddPostButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        mAddPostButton.setEnabled(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is never removed, so every global layout pass forces the sheet back to
        // fully expanded with zero peek height. This keeps the sheet from resting half open.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final Dialog d = getDialog();
                        BottomSheetDialog d1 = (BottomSheetDialog) d;
                        FrameLayout bottomSheet = (FrameLayout) d1.findViewById(R.id.design_bottom_sheet);
                        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                        BottomSheetBehavior.from(bottomSheet).setPeekHeight(0);
                    }
                });
    }

    /**
     * The host implements this to receive the review; the rating arrives as whole stars.
     */
    public interface PostReviewListener {
        void postReview(String review, int rating);
    }
}
