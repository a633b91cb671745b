/*
 * Shows a bottom sheet listing caption entries passed in the arguments, marks the checked one, and
 * reports the user's pick to a registered CaptionListener. onCreateView reads the current label
 * ("CAPTION") and the list ("CAPTIONS") into fields that the inner adapter and view holders read
 * directly. A tap either just closes the sheet or moves the checked flag to the tapped entry,
 * records its label, calls the listener and closes. After each layout the sheet is forced fully
 * open, a configuration change closes it, and each dismissal calls onDismissed when a listener is
 * set.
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

public class CaptionsBottomSheet extends BottomSheetDialogFragment {

    /**
     * Set through setListener before the sheet is shown; while null, a tap on a different caption
     * only dismisses, and onDismissed is skipped.
     */
    private CaptionListener listener;
    /**
     * Raw list of FiltersEntity taken from the arguments; selectCaption changes the entries'
     * checked flags in place.
     */
    private ArrayList captions;
    /**
     * Label of the active caption, compared case-insensitively with a tapped entry's label; it is
     * updated when a different entry is chosen.
     */
    private String selectedCaption;

    /**
     * In onCaptionSelected, isOriginal is false when the chosen entry's language key is empty and
     * true otherwise.
     */
    public interface CaptionListener{
        void onDismissed();
        void onCaptionSelected(FiltersEntity filtersEntity, boolean isOriginal);
    }

    /**
     * Casts the dialog to BottomSheetDialog and finds the sheet container by its design id. It
     * sets the expanded state, and a peek height of 0 means a collapsed sheet shows nothing.
     */
    private void expandBottomSheet(){
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog)getDialog();
        FrameLayout bottomSheet = (FrameLayout)bottomSheetDialog.findViewById(DesignIds.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(0);
    }

    public void setListener(CaptionListener listener) {
        this.listener = listener;
    }

    /**
     * The sheet is closed rather than rebuilt for the new configuration; this dismissal also goes
     * through onDismiss, so the listener hears onDismissed.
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
        // The style is set before the dialog is created, so the BottomSheetDialog style is applied
        // to it.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, StyleRes.BottomSheetDialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.captions_bottom_sheet, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(IdResources.captions_list);
        TextView labelView = view.findViewById(IdResources.captions_label);
        labelView.setText(ApplicationLevel.getInstance().getLocalizedString(StringRes.captions,"captions"));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Arguments are read on each view creation; when there are none, both fields keep their
        // earlier values.
        Bundle args = getArguments();
        if (args != null){
            selectedCaption = args.getString("CAPTION");
            captions = (ArrayList) args.getSerializable("CAPTIONS");
        }

        recyclerView.setAdapter(new CaptionAdapter());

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

    private class CaptionAdapter extends RecyclerView.Adapter<CaptionViewHolder> {

        @NonNull
        @Override
        public CaptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(LayoutIds.video_quality_item, parent, false);
            return new CaptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CaptionViewHolder holder, int position) {
            // Each list element is cast to FiltersEntity, so the list may hold only that type.
            holder.bind((FiltersEntity) captions.get(position));
        }

        @Override
        public int getItemCount() {
            return captions.size();
        }
    }

    private class CaptionViewHolder extends RecyclerView.ViewHolder{
        TextView labelView;
        ImageView checkedIcon;

        private CaptionViewHolder(View itemView) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(IdResources.quality_label);
            checkedIcon = (ImageView) itemView.findViewById(IdResources.checked_icon);

        }

        /**
         * Example: with selectedCaption "English", tapping "english" matches ignoring case and
         * only dismisses. Tapping "Off" with a listener set clears every flag, checks "Off",
         * stores its label, notifies the listener and dismisses. The adapter is not refreshed
         * because the sheet closes at once.
         */
        private void selectCaption(FiltersEntity filtersEntity, View v){


            if (selectedCaption.equalsIgnoreCase(filtersEntity.getLabel())){
                dismiss();
            } else {
                if (listener == null){
                    dismiss();
                } else {
                    // Clearing every flag first leaves exactly one entry checked in the list.
                    for (FiltersEntity filtersEntity1: (ArrayList<FiltersEntity>) captions) {
                        filtersEntity1.setChecked(false);
                    }
                    filtersEntity.setChecked(true);
                    selectedCaption = filtersEntity.getLabel();
                    if (filtersEntity.getLanguageKey().isEmpty()) {
                        listener.onCaptionSelected(filtersEntity, false);
                    }else {
                        listener.onCaptionSelected(filtersEntity, true);
                    }
                    dismiss();
                }

            }


        }

        /**
         * INVISIBLE rather than GONE keeps the icon's space, so rows line up whether checked or
         * not. The click listener is set again on each bind, so a recycled row acts on the entity
         * it now shows.
         */
        public void bind(FiltersEntity filtersEntity) {
            labelView.setText(filtersEntity.getLabel());
            if (filtersEntity.isChecked()){
                checkedIcon.setVisibility(View.VISIBLE);
            } else {
                checkedIcon.setVisibility(View.INVISIBLE);
            }

            itemView.setOnClickListener(v -> {
                selectCaption(filtersEntity, v);
            });

        }
    }

}
