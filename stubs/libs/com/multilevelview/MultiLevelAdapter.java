/*
 * Stand-in for the MultiLevelRecyclerView library's adapter base (com.multilevelview), which no
 * registry here serves. It holds the shown rows; MultiLevelRecyclerView opens and closes groups by
 * inserting and removing children in this same list.
 */
package com.multilevelview;

import androidx.recyclerview.widget.RecyclerView;

import com.multilevelview.models.RecyclerViewItem;

import java.util.List;

public abstract class MultiLevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<? extends RecyclerViewItem> items;

    public MultiLevelAdapter(List<? extends RecyclerViewItem> items) {
        this.items = items;
    }

    /** The rows as shown, children of open groups included. */
    @SuppressWarnings("unchecked")
    public <T extends RecyclerViewItem> List<T> getRecyclerViewItemList() {
        return (List<T>) items;
    }

    public void setRecyclerViewItemList(List<? extends RecyclerViewItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
