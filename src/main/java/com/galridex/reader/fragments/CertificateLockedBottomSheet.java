/*
 * Shows a bottom sheet saying a certificate is locked, with localized title and button texts and
 * an optional subtitle taken from the "TITLE" argument. Both buttons only close the sheet and
 * report nothing back.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.galridex.applicationlevel.ApplicationLevel;

import res.IdResources;
import res.LayoutIds;
import res.StringRes;
import res.StyleRes;

public class CertificateLockedBottomSheet extends BottomSheetDialogFragment{

    /**
     * The dialog is built with the theme returned here. This override replaces the theme that
     * setStyle stores in onCreate, so only STYLE_NORMAL from that call takes effect.
     */
    @Override
    public int getTheme() {
        return StyleRes.CustomBottomSheetDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, StyleRes.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.bottomsheet_certificate_locked, container, false);
        AppCompatTextView txtTitle = view.findViewById(IdResources.txt_title);
        AppCompatTextView txtSubTitle = view.findViewById(IdResources.txt_sub_title);
        MaterialButton btnResume = view.findViewById(IdResources.btn_resume_learning);
        MaterialButton btnLater = view.findViewById(IdResources.btn_cancel);

        ApplicationLevel application = ApplicationLevel.getInstance();
        txtTitle.setText(application.getLocalizedString(StringRes.certificate_is_locked, "certificate_is_locked"));
        btnResume.setText(application.getLocalizedString(StringRes.resume_learning, "resume_learning"));
        btnLater.setText(application.getLocalizedString(StringRes.later, "later"));

        // A null or empty "TITLE" hides the subtitle with GONE, so it takes no space in the
        // layout.
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("TITLE"))){
            txtSubTitle.setText(getArguments().getString("TITLE"));
        } else {
            txtSubTitle.setVisibility(View.GONE);
        }

        // Neither button has any other effect; the caller learns nothing about which one was
        // pressed.
        btnResume.setOnClickListener(v -> dismiss());
        btnLater.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
