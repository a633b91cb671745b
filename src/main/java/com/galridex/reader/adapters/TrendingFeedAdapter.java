/*
 * Lists trending tags as rows labelled with the tag and its count. Tapping a row opens
 * TrendingFeedsActivity for that tag. updateEntries replaces the whole list and redraws every row.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.TrendsFeedItem;

import java.util.ArrayList;

public class TrendingFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<TrendsFeedItem> mDataList;

    public TrendingFeedAdapter(Context mContext, ArrayList<TrendsFeedItem> mDataList) {
        this.mContext = mContext;
        this.mDataList = mDataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_feed_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // The item is final so that the click listener below keeps the entry from this binding.
        final TrendsFeedItem item = mDataList.get(position);
        // A label of math with a count of 12 shows as #math (12).
        itemHolder.mTagLabelTextView.setText("#" + item.getTrendLabel() + " (" + item.getTrendCount() + ")");

        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, TrendingFeedsActivity.class);
                // The label itself is sent as FEED_ID; no separate id is used.
                intent.putExtra("FEED_ID", item.getTrendLabel());
                // The activity is started from the context passed to the constructor.
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void updateEntries(ArrayList<TrendsFeedItem> arrayList) {
        this.mDataList = arrayList;
        notifyDataSetChanged();
    }

    public long getItemId(int position) {
        // The id equals the row position.
        return position;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mTagLabelTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mTagLabelTextView = (TextView) itemView.findViewById(R.id.hash_tag);
        }
    }
}
