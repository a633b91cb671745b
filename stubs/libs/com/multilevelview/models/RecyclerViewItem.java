/*
 * Stand-in for the MultiLevelRecyclerView library's item model (com.multilevelview), which no
 * registry here serves. Only what the app calls: a level, the expanded flag and the children that
 * the list opens under an item. Serializable, so items can travel in intents and fragment args.
 */
package com.multilevelview.models;

import java.io.Serializable;
import java.util.List;

public class RecyclerViewItem implements Serializable {

    private final int level;
    private boolean expanded;

    public RecyclerViewItem(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** The items shown under this one when it is expanded; subclasses keep their own list. */
    public List<? extends RecyclerViewItem> getChildren() {
        return null;
    }

    public boolean hasChildren() {
        List<? extends RecyclerViewItem> children = getChildren();
        return children != null && !children.isEmpty();
    }
}
