/*
 * A bottom sheet that offers four playback qualities: auto, low, medium and high. The host sets a
 * listener and the current quality before showing it. onCreateView marks, with the ic_right_gray
 * icon, the row whose localized label matches currentQuality ignoring case, and uses auto when no
 * quality was given. Each row's click passes that row's localized label to the listener and then
 * dismisses the sheet. onViewCreated forces the sheet fully expanded with zero peek height once it
 * has been laid out.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galridex.learn.reader.R;

public class VideoQualityBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Must be set through setListener before any row is tapped, since every click handler calls it
     * directly.
     */
    private PlayerSettingListener mListener;
    /**
     * Compared against the localized R.string labels, so callers should pass back the same strings
     * the listener received.
     */
    private String currentQuality;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_quality_bottom_sheet, container, false);

        TextView auto = v.findViewById(R.id.auto);
        TextView low = v.findViewById(R.id.low);
        TextView medium = v.findViewById(R.id.medium);
        TextView high = v.findViewById(R.id.high);

        ImageView autoQuality = v.findViewById(R.id.icon_auto);
        ImageView lowQuality = v.findViewById(R.id.icon_low);
        ImageView mediumQuality = v.findViewById(R.id.icon_medium);
        ImageView highQuality = v.findViewById(R.id.icon_high);

        // With no quality supplied, the auto row is marked.
        if (currentQuality == null) currentQuality = getString(R.string.auto);

        // A value that matches none of the four labels, such as "1080p", leaves every row
        // unmarked.
        if (currentQuality.equalsIgnoreCase(getString(R.string.auto))) {
            autoQuality.setImageResource(R.drawable.ic_right_gray);
        } else if (currentQuality.equalsIgnoreCase(getString(R.string.low))) {
            lowQuality.setImageResource(R.drawable.ic_right_gray);
        } else if (currentQuality.equalsIgnoreCase(getString(R.string.medium))) {
            mediumQuality.setImageResource(R.drawable.ic_right_gray);
        } else if (currentQuality.equalsIgnoreCase(getString(R.string.high))) {
            highQuality.setImageResource(R.drawable.ic_right_gray);
        }

        auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener gets the localized label text, not a fixed code, so its value
                // follows the app's current language.
                mListener.changePlayBackQuality(getString(R.string.auto));
                dismiss();
            }
        });

        low.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.changePlayBackQuality(getString(R.string.low));
                dismiss();
            }
        });

        medium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.changePlayBackQuality(getString(R.string.medium));
                dismiss();
            }
        });

        high.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.changePlayBackQuality(getString(R.string.high));
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The sheet is configured on a global layout pass; the listener is not removed, so
        // expansion is applied again on each later layout of this view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
                FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // A peek height of 0 leaves no collapsed strip on screen, so the sheet is either
                // fully open or out of view.
                behavior.setPeekHeight(0);
            }
        });
    }

    public interface PlayerSettingListener {
        void changePlayBackQuality(String quality);
    }

    public void setListener(PlayerSettingListener listener) {
        this.mListener = listener;
    }

    /**
     * Read only in onCreateView, so it takes effect only when called before the sheet's view is
     * created.
     */
    public void updateCurrentQuality(String quality) {
        this.currentQuality = quality;
    }
}
