package com.galridex.reader.entities;

import java.io.Serializable;

/** One value of a store filter (a category, a language, a price band) with its item count. */
public class FiltersEntity implements Serializable {

    private String label;
    private int count;
    private boolean checked;

    public FiltersEntity(String label, int count, boolean checked) {
        this.label = label;
        this.count = count;
        this.checked = checked;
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
}
