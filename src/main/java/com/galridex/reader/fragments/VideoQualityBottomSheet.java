/*
 * Shows a bottom sheet listing video quality entries passed in the arguments, marks the checked
 * one, and reports a new pick to a registered QualityListener. onCreateView reads the current
 * label ("QUALITY") and the list ("QUALITY_URLS") into fields that the inner adapter and view
 * holders read directly. Tapping the current quality, or any entry while no listener is set, only
 * closes the sheet. Otherwise the checked flag moves to the tapped entry, its label is stored, the
 * listener is told and the sheet closes. After each layout the sheet is forced fully open, a
 * configuration change closes it, and each dismissal calls onDismissed when a listener is set.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.FiltersEntity;

import java.util.ArrayList;

import app.resources.DesignIds;

import res.IdResources;
import res.LayoutIds;
import res.StringRes;
import res.StyleRes;

public class VideoQualityBottomSheet extends BottomSheetDialogFragment {

    /**
     * While null, a tap on a different quality only dismisses, and onDismissed is not called.
     */
    private QualityListener listener;
    /**
     * Raw list of FiltersEntity from the arguments; selectQuality changes the entries' checked
     * flags in place.
     */
    private ArrayList qualities;
    /**
     * Label of the active quality, matched case-insensitively against a tapped entry's label.
     */
    private String selectedLabel;

    public interface QualityListener{
        void onDismissed();
        void onQualitySelected(FiltersEntity filtersEntity);
    }

    /**
     * Finds the sheet container by its design id and opens it fully; a peek height of 0 means a
     * collapsed sheet shows nothing.
     */
    private void expandBottomSheet(){
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog)getDialog();
        FrameLayout bottomSheet = (FrameLayout)bottomSheetDialog.findViewById(DesignIds.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(0);
    }

    public void setListener(QualityListener listener) {
        this.listener = listener;
    }

    /**
     * The sheet is dismissed rather than rebuilt, which also runs onDismiss and so the listener's
     * onDismissed.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The style is set before the dialog is created, so it applies to that dialog.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, StyleRes.BottomSheetDialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.video_quality_bottom_sheet, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(IdResources.course_items_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Without arguments, the label and list keep their earlier values.
        Bundle args = getArguments();
        if (args != null){
            selectedLabel = args.getString("QUALITY");
            qualities = (ArrayList) args.getSerializable("QUALITY_URLS");
        }

        recyclerView.setAdapter(new QualityAdapter());
        TextView txtQuality = view.findViewById(IdResources.txt_quality);
        txtQuality.setText(ApplicationLevel.getInstance().getLocalizedString(StringRes.quality,"quality"));
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null){
            listener.onDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Expand the sheet fully whenever the layout is done.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            expandBottomSheet();
        });
    }

    private class QualityAdapter extends RecyclerView.Adapter<QualityViewHolder> {

        @NonNull
        @Override
        public QualityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(LayoutIds.video_quality_item, parent, false);
            return new QualityViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull QualityViewHolder holder, int position) {
            // List elements are cast to FiltersEntity, so the list may hold only that type.
            holder.bind((FiltersEntity) qualities.get(position));
        }

        @Override
        public int getItemCount() {
            return qualities.size();
        }
    }

    private class QualityViewHolder extends RecyclerView.ViewHolder{
        TextView labelView;
        ImageView checkedIcon;

        private QualityViewHolder(View itemView) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(IdResources.quality_label);
            checkedIcon = (ImageView) itemView.findViewById(IdResources.checked_icon);

        }

        /**
         * Example: with selectedLabel "720p", tapping "720P" matches ignoring case and only
         * dismisses. Tapping "480p" with a listener clears all flags, checks "480p", stores it,
         * calls onQualitySelected and dismisses, without refreshing the list.
         */
        private void selectQuality(FiltersEntity filtersEntity, View v){
            if (selectedLabel.equalsIgnoreCase(filtersEntity.getLabel())){
                dismiss();
            } else {
                if (listener == null){
                    dismiss();
                } else {
                    // Clearing every flag first leaves exactly one checked entry.
                    for (FiltersEntity filtersEntity1: (ArrayList<FiltersEntity>) qualities) {
                        filtersEntity1.setChecked(false);
                    }
                    filtersEntity.setChecked(true);
                    selectedLabel = filtersEntity.getLabel();
                    listener.onQualitySelected(filtersEntity);
                    dismiss();
                }

            }


        }

        /**
         * INVISIBLE keeps the icon's space so rows stay aligned. Rebinding replaces the click
         * listener, so a recycled row acts on its current entity.
         */
        public void bind(FiltersEntity filtersEntity) {
            labelView.setText(filtersEntity.getLabel());

            if (filtersEntity.isChecked()){
                checkedIcon.setVisibility(View.VISIBLE);
            } else {
                checkedIcon.setVisibility(View.INVISIBLE);
            }
            itemView.setOnClickListener(v -> {
                selectQuality(filtersEntity, v);
            });
        }
    }

}
