package com.galridex.reader.entities;

import java.util.HashMap;

/** One answer option of a question: its id, its text per language key and its display colour. */
public class OptionsEntity {

    private String optionId = "";
    private HashMap<String, String> content = new HashMap<>();
    private int color;

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public HashMap<String, String> getContent() {
        return content;
    }

    public void setContent(HashMap<String, String> content) {
        this.content = content;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
