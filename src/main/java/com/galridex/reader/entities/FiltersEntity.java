package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One value of a store filter (a category, a language, a price band) with its item count; the
 * player's sheets use it too for a video quality (label, stream URL) or a caption track (label,
 * language key, subtitle URL).
 */
public class FiltersEntity implements Serializable {

    private String label;
    private int count;
    private boolean checked;
    private String url = "";
    private String languageKey = "";

    public FiltersEntity(String label, int count, boolean checked) {
        this.label = label;
        this.count = count;
        this.checked = checked;
    }

    public FiltersEntity(String label, String url, String languageKey, boolean checked) {
        this(label, 0, checked);
        this.url = url;
        this.languageKey = languageKey;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        checked = !checked;
    }

    /** The stream (quality) or subtitle file (caption) URL; "" for store filters. */
    public String getUrl() {
        return url;
    }

    /** The caption's language key; "" for the original-language track and for other uses. */
    public String getLanguageKey() {
        return languageKey;
    }
}
