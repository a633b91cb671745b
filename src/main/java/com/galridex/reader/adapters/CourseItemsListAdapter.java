/*
 * Flattens a course's table of contents into one list of rows and binds each row to its title,
 * indented when the row is a sub-item. flatten is applied twice: one list goes to the
 * MultiLevelAdapter base and the other is kept in mRows. Binding and the item count use mRows.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocEntity;
import com.multilevelview.MultiLevelAdapter;
import com.multilevelview.MultiLevelRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents of a course on its store page: each section followed by its items, the items
 * indented. Nothing opens from here; the list only shows what the course holds.
 */
public class CourseItemsListAdapter extends MultiLevelAdapter {

    private final Context mContext;
    private final List<CourseTocEntity> mRows;

    public CourseItemsListAdapter(Context context, ArrayList<CourseTocEntity> items, MultiLevelRecyclerView recyclerView) {
        super(flatten(items));
        mContext = context;
        mRows = flatten(items);
    }

    /**
     * Takes one level only: each entry, then its direct children. Example: A with a1 and a2, then
     * B with none, gives A, a1, a2, B. A null list gives no rows, and a null child list adds
     * nothing.
     */
    private static List<CourseTocEntity> flatten(List<CourseTocEntity> items) {
        List<CourseTocEntity> rows = new ArrayList<CourseTocEntity>();
        if (items == null) {
            return rows;
        }
        for (CourseTocEntity item : items) {
            rows.add(item);
            if (item.getChildren() != null) {
                rows.addAll(item.getChildren());
            }
        }
        return rows;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.store_course_toc_item, parent, false);
        // An empty anonymous subclass, because ViewHolder is abstract; each bind looks up the
        // row's views again.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CourseTocEntity row = mRows.get(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.toc_item_title);
        title.setText(row.getTitle());
        // 48 pixels for a sub-item, since setPadding takes pixels. The left padding is set on
        // every bind because a recycled row may still carry the other value.
        int indent = row.isSubItem() ? 48 : 0;
        title.setPadding(indent, title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }
}
