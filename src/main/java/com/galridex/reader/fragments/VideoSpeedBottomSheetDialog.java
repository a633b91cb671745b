/*
 * A bottom sheet that offers five playback speeds: 0.75, 1.0, 1.25, 1.5 and 2.0. The host sets a
 * listener and the current speed before showing it. onCreateView marks, with the ic_right_gray
 * icon, the row whose speed equals currentSpeed exactly. Each row's click passes that row's speed
 * to the listener and then dismisses the sheet. onViewCreated forces the sheet fully expanded with
 * zero peek height once it has been laid out.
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

public class VideoSpeedBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Must be set through setListener before any row is tapped, since every click handler calls it
     * directly.
     */
    private PlayerSettingListener mListener;
    /**
     * Defaults to 1.0, so a sheet opened without updateCurrentSpeed marks the 1.0x row.
     */
    private float currentSpeed = 1.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_speed_bottom_sheet, container, false);

        TextView speed0Text = v.findViewById(R.id.speed0);
        TextView speed1Text = v.findViewById(R.id.speed1);
        TextView speed2Text = v.findViewById(R.id.speed2);
        TextView speed3Text = v.findViewById(R.id.speed3);
        TextView speed4Text = v.findViewById(R.id.speed4);

        ImageView speed0Icon = v.findViewById(R.id.speed_icon0);
        ImageView speed1Icon = v.findViewById(R.id.speed_icon1);
        ImageView speed2Icon = v.findViewById(R.id.speed_icon2);
        ImageView speed3Icon = v.findViewById(R.id.speed_icon3);
        ImageView speed4Icon = v.findViewById(R.id.speed_icon4);

        // Exact float equality works because 0.75, 1.0, 1.25, 1.5 and 2.0 are exactly
        // representable in binary; a value such as 1.1f marks no row.
        if (currentSpeed == 0.75f) {
            speed0Icon.setImageResource(R.drawable.ic_right_gray);
        } else if (currentSpeed == 1.0f) {
            speed1Icon.setImageResource(R.drawable.ic_right_gray);
        } else if (currentSpeed == 1.25f) {
            speed2Icon.setImageResource(R.drawable.ic_right_gray);
        } else if (currentSpeed == 1.5f) {
            speed3Icon.setImageResource(R.drawable.ic_right_gray);
        } else if (currentSpeed == 2.0f) {
            speed4Icon.setImageResource(R.drawable.ic_right_gray);
        }

        speed0Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows speed0 through speed4 map, in order, to 0.75, 1.0, 1.25, 1.5 and 2.0.
                mListener.changePlayBackSpeed(0.75f);
                dismiss();
            }
        });

        speed1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.changePlayBackSpeed(1.0f);
                dismiss();
            }
        });

        speed2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.changePlayBackSpeed(1.25f);
                dismiss();
            }
        });

        speed3Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.changePlayBackSpeed(1.5f);
                dismiss();
            }
        });

        speed4Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.changePlayBackSpeed(2.0f);
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is not removed, so expansion is applied again on each later layout of this
        // view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
                FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // A peek height of 0 leaves no collapsed strip on screen, so the sheet is either
                // fully open or out of view.
                behavior.setPeekHeight(0);
            }
        });
    }

    public interface PlayerSettingListener {
        void changePlayBackSpeed(float speed);
    }

    public void setListener(PlayerSettingListener listener) {
        this.mListener = listener;
    }

    /**
     * Read only in onCreateView, so it must be called before the sheet's view is created to change
     * which row is marked.
     */
    public void updateCurrentSpeed(float speed) {
        this.currentSpeed = speed;
    }
}
