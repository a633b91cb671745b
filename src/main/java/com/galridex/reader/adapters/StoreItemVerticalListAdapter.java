/*
 * Shows store categories as a vertical list of one-line rows and reports a tapped category to the
 * listener given at construction. Rows use the platform's simple one-line layout. Each bind writes
 * the category's title and count into the row's text view through a formatted string resource, and
 * attaches a click handler for that category. refreshData swaps in a new list and redraws every
 * row.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class StoreItemVerticalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private ArrayList<StoreCategoryEntity> mCategories;

    private Context mContext;

    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(StoreCategoryEntity item);
    }

    public StoreItemVerticalListAdapter(Context context, ArrayList<StoreCategoryEntity> categories, OnItemClickListener listener){
        this.mCategories = categories;
        this.listener = listener;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The platform layout android.R.layout.simple_list_item_1 holds a single TextView with id
        // android.R.id.text1, which the holder looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new StoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((StoreViewHolder) holder).bind(mCategories.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    /**
     * Keeps the caller's list itself rather than a copy. notifyDataSetChanged rebinds every row
     * because no finer change is known.
     */
    public void refreshData(ArrayList<StoreCategoryEntity> categories) {
        this.mCategories = categories;
        notifyDataSetChanged();
    }


    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids follow positions rather than particular categories.
        return position;
    }

    private class StoreViewHolder extends RecyclerView.ViewHolder {

        TextView mTitleView;

        public StoreViewHolder(View itemView) {
            super(itemView);
            mTitleView = (TextView) itemView.findViewById(android.R.id.text1);
        }

        public void bind(StoreCategoryEntity item, OnItemClickListener listener) {
            mTitleView.setText(mContext.getString(R.string.title_with_count, item.getTitle(), item.getCount()));
            // Each bind replaces any earlier listener, so a recycled row reports the category it
            // now shows and not the one it showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }
}
