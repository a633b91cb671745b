/*
 * Presents a bottom sheet where the user picks low, medium or high download quality for one item,
 * showing each option's size and the free space. The arguments bundle supplies the item id, title
 * and type, an optional preselected quality, and a JSON string of sizes per quality. onCreateView
 * wires the views and applies these, hiding any quality the JSON lacks. The download button checks
 * the free space against the chosen size, reports through QualityListener and dismisses the sheet.
 * onDismiss reports a plain dismissal when the button was not used. setListener must be called
 * before the user acts, since the listener is called without a null check.
 */
package com.galridex.reader.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.ZipExtractor;

import material.MaterialIds;

import org.json.JSONException;
import org.json.JSONObject;

import resources.IdResources;
import resources.LayoutIds;
import resources.StringRes;

public class DownloadQualityDialog extends BottomSheetDialogFragment {

    /**
     * A tap on download yields either onInsufficientSpace or onDownloadConfirmed; any other
     * dismissal yields onDismissedWithoutDownload.
     */
    public interface QualityListener {
        void onDownloadConfirmed(String itemId, String itemTitle, String itemType,
                                 String quality, boolean dontAskAgain);
        void onDismissedWithoutDownload(String itemId);
        void onInsufficientSpace(String itemId);
    }

    private AppCompatTextView lowSizeText, mediumSizeText, highSizeText, availableSpaceText;
    private RadioButton lowRadio, mediumRadio, highRadio;
    private LinearLayoutCompat lowParent, mediumParent, highParent;
    private AppCompatCheckBox settingCheckBox;
    private MaterialButton downloadButton;
    private String itemId, itemTitle, itemType;
    /**
     * Sizes stay 0 for a quality missing from the JSON. They are compared directly with freeSpace
     * from ZipExtractor, so both must use the same unit.
     */
    private long lowSize, mediumSize, highSize, freeSpace;
    private QualityListener listener;

    private ApplicationLevel ai;
    /**
     * Set by the download button before it dismisses, so onDismiss can tell a finished choice from
     * a plain close.
     */
    private boolean downloadStarted = false;

    public void setListener(QualityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clear the click listener of the area outside the bottom sheet
        getDialog().getWindow().getDecorView().findViewById(MaterialIds.touch_outside).setOnClickListener(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.download_quality_bottom_sheet, container, false);

        lowRadio = view.findViewById(IdResources.radio_low);
        mediumRadio = view.findViewById(IdResources.radio_medium);
        highRadio = view.findViewById(IdResources.radio_high);

        lowSizeText = view.findViewById(IdResources.size_low);
        mediumSizeText = view.findViewById(IdResources.size_medium);
        highSizeText = view.findViewById(IdResources.size_high);

        availableSpaceText = view.findViewById(IdResources.available_space_text_view);
        settingCheckBox = view.findViewById(IdResources.download_setting_checkbox);
        downloadButton = view.findViewById(IdResources.download_video);
        lowParent = view.findViewById(IdResources.quality_low_parent);
        mediumParent = view.findViewById(IdResources.quality_medium_parent);
        highParent = view.findViewById(IdResources.quality_high_parent);
        ai = ApplicationLevel.getInstance();

        downloadButton.setText(ai.getLocalizedText(StringRes.download_now, "download_now"));
        lowRadio.setText(ai.getLocalizedText(StringRes.low, "low"));
        mediumRadio.setText(ai.getLocalizedText(StringRes.medium, "medium"));
        highRadio.setText(ai.getLocalizedText(StringRes.high, "high"));

        //noinspection ConstantConditions
        downloadButton.setOnClickListener(v -> {
            // Must be set before dismiss() below, which leads to onDismiss reading this flag.
            downloadStarted = true;
            String quality = "";
            // If no radio is checked, quality stays "" and size 0. The space check then passes,
            // and the confirmation carries an empty quality.
            long qualitySize = 0;
            // Size of the selected quality
            if (lowRadio.isChecked()) {
                quality = "low";
                qualitySize = lowSize;
            } else if (mediumRadio.isChecked()) {
                quality = "medium";
                qualitySize = mediumSize;
            } else if (highRadio.isChecked()) {
                quality = "high";
                qualitySize = highSize;
            }
            // Free space must be at least 2.2 times the selected size
            double extractionNeeds = 2.2;
            // A size of 100 needs at least 220 free, so 200 free reports insufficient space. A
            // free space of 0 or less skips the check and confirms.
            if (freeSpace > 0
                    && freeSpace < (qualitySize * extractionNeeds)) {
                listener.onInsufficientSpace(itemId);
            } else {
                listener.onDownloadConfirmed(itemId, itemTitle, itemType, quality,
                        settingCheckBox.isChecked());
            }
            dismiss();
        });

        // The three radios are kept exclusive by hand: each click handler checks its own button
        // and clears the other two.
        lowRadio.setOnClickListener(v -> {
            lowRadio.setChecked(true);
            mediumRadio.setChecked(false);
            highRadio.setChecked(false);
        } );

        mediumRadio.setOnClickListener(this::selectMediumQuality);
        highRadio.setOnClickListener(this::selectHighQuality);

        Bundle b = getArguments();
        if (b != null) {
            itemId = b.getString("ITEM_ID");
            itemTitle = b.getString("ITEM_TITLE");
            itemType = b.getString("ITEM_TYPE");

            // Any value other than "medium" or "high" selects low. With no "QUALITY" key the
            // radios keep their state from the layout.
            if (b.containsKey("QUALITY")) {
                String quality = b.getString("QUALITY");
                if (quality.equals("medium")) {
                    lowRadio.setChecked(false);
                    mediumRadio.setChecked(true);
                    highRadio.setChecked(false);
                } else if (quality.equals("high")) {
                    lowRadio.setChecked(false);
                    mediumRadio.setChecked(false);
                    highRadio.setChecked(true);
                } else {
                    // Default quality
                    lowRadio.setChecked(true);
                    mediumRadio.setChecked(false);
                    highRadio.setChecked(false);
                }
            }

            try {
                // Expects a shape like {"low":{"size":N},...}; optLong yields 0 when "size" is
                // missing. A JSONException stops at the failing section, leaving later sections as
                // inflated.
                JSONObject qualityData = new JSONObject(b.getString("QUERY_DATA"));
                String sizeString;
                // A quality absent from the JSON has its whole row hidden, so it cannot be chosen.
                if (qualityData.has("low")) {
                    JSONObject l = qualityData.getJSONObject("low");
                    lowSize = l.optLong("size");
                    sizeString = ZipExtractor.formatSize(lowSize);
                    lowSizeText.setText(sizeString);
                    lowParent.setVisibility(View.VISIBLE);
                } else {
                    lowParent.setVisibility(View.GONE);
                }
                if (qualityData.has("medium")) {
                    JSONObject m = qualityData.getJSONObject("medium");
                    mediumSize = m.optLong("size");
                    sizeString = ZipExtractor.formatSize(mediumSize);
                    mediumSizeText.setText(sizeString);
                    mediumParent.setVisibility(View.VISIBLE);
                } else {
                    mediumParent.setVisibility(View.GONE);
                }
                if (qualityData.has("high")) {
                    JSONObject h = qualityData.getJSONObject("high");
                    highSize = h.optLong("size");
                    sizeString = ZipExtractor.formatSize(highSize);
                    highSizeText.setText(sizeString);
                    highParent.setVisibility(View.VISIBLE);
                } else {
                    highParent.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Read each time the view is created, so the check uses the free space at the moment
            // the sheet opens. The text row is hidden when ZipExtractor gives an empty string.
            freeSpace = ZipExtractor.getFreeSpace();
            String availableSpace = ZipExtractor.getAvailableSpaceText();
            if (!availableSpace.isEmpty()) {
                availableSpaceText.setText(ai.getLocalizedFormattedText(
                        StringRes.available_space, "available_space", availableSpace));
                availableSpaceText.setVisibility(View.VISIBLE);
            } else {
                availableSpaceText.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss also runs after the button's dismiss(); the flag keeps that path from
        // reporting a second, contrary outcome.
        if (!downloadStarted) {
            listener.onDismissedWithoutDownload(itemId);
        }
    }

    /**
     * Same manual exclusivity as the low handler, for the medium radio.
     */
    private void selectMediumQuality(View v) {
        lowRadio.setChecked(false);
        mediumRadio.setChecked(true);
        highRadio.setChecked(false);
    }

    /**
     * Same manual exclusivity for the high radio.
     */
    private void selectHighQuality(View v) {
        lowRadio.setChecked(false);
        mediumRadio.setChecked(false);
        highRadio.setChecked(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
