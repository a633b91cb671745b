/*
 * Stand-in for the MultiLevelRecyclerView library (com.multilevelview), which no registry here
 * serves: a RecyclerView whose MultiLevelAdapter rows open (children inserted after the row) and
 * close (every deeper row after it removed). Only the members the app calls.
 */
package com.multilevelview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.multilevelview.models.RecyclerViewItem;

import java.util.ArrayList;
import java.util.List;

public class MultiLevelRecyclerView extends RecyclerView {

    private boolean toggleItemOnClick = true;
    private boolean accordion;

    public MultiLevelRecyclerView(Context context) {
        super(context);
    }

    public MultiLevelRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLevelRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setToggleItemOnClick(boolean toggleItemOnClick) {
        this.toggleItemOnClick = toggleItemOnClick;
    }

    public boolean isToggleItemOnClick() {
        return toggleItemOnClick;
    }

    /** With accordion on, opening a group closes the other open groups of its level. */
    public void setAccordion(boolean accordion) {
        this.accordion = accordion;
    }

    /** Opens every group whose level is one of the given levels. */
    public void openTill(int... levels) {
        List<RecyclerViewItem> items = rows();
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            RecyclerViewItem item = items.get(i);
            if (!item.isExpanded() && item.hasChildren() && contains(levels, item.getLevel())) {
                open(items, i);
            }
        }
        getAdapter().notifyDataSetChanged();
    }

    /** Opens the group at this position when closed, closes it when open. */
    public void toggleItemsGroup(int position) {
        List<RecyclerViewItem> items = rows();
        if (items == null || position < 0 || position >= items.size()) {
            return;
        }
        RecyclerViewItem item = items.get(position);
        if (item.isExpanded()) {
            close(items, position);
        } else if (item.hasChildren()) {
            if (accordion) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    RecyclerViewItem other = items.get(i);
                    if (i != position && other.isExpanded() && other.getLevel() == item.getLevel()) {
                        close(items, i);
                        if (i < position) {
                            position = items.indexOf(item);
                        }
                    }
                }
            }
            open(items, position);
        }
        getAdapter().notifyDataSetChanged();
    }

    private List<RecyclerViewItem> rows() {
        if (!(getAdapter() instanceof MultiLevelAdapter)) {
            return null;
        }
        return ((MultiLevelAdapter) getAdapter()).getRecyclerViewItemList();
    }

    private static void open(List<RecyclerViewItem> items, int position) {
        RecyclerViewItem item = items.get(position);
        List<RecyclerViewItem> children = new ArrayList<>(item.getChildren());
        items.addAll(position + 1, children);
        item.setExpanded(true);
    }

    private static void close(List<RecyclerViewItem> items, int position) {
        RecyclerViewItem item = items.get(position);
        while (position + 1 < items.size() && items.get(position + 1).getLevel() > item.getLevel()) {
            RecyclerViewItem removed = items.remove(position + 1);
            removed.setExpanded(false);
        }
        item.setExpanded(false);
    }

    private static boolean contains(int[] levels, int level) {
        for (int l : levels) {
            if (l == level) {
                return true;
            }
        }
        return false;
    }
}
