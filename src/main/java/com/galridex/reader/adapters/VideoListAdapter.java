/*
 * Lists video entries in a RecyclerView, each row showing a title, subject, duration in minutes
 * and a network-loaded thumbnail. Items are BookEntity objects, and a row tap is handed to the
 * caller's OnItemClickListener. The list can be swapped through upDateEntries, and a null list is
 * shown as empty.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<BookEntity> videoList;
    private Context context;
    private final OnItemClickListener listener;
    /**
     * Taken from the application-wide singleton so that thumbnails share one Volley image loader
     * and its cache.
     */
    private ImageLoader imageLoader;

    public VideoListAdapter(Context context,
                            ArrayList<BookEntity> videoList,
                            OnItemClickListener clickListener) {
        this.context = context;
        this.videoList = videoList;
        this.listener = clickListener;
        imageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.store_package_detail_page_video_item, parent, false);
        return (new VideoViewHolder(view));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BookEntity item = videoList.get(position);
        VideoViewHolder viewHolder = (VideoViewHolder) holder;
        viewHolder.bind(item, listener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no bind happens and onBindViewHolder never
        // dereferences it.
        if (videoList != null) {
            return videoList.size();
        }
        return 0;
    }

    /**
     * Keeps the given reference as is, null included, and redraws everything.
     */
    public void upDateEntries(ArrayList<BookEntity> videoList) {
        this.videoList = videoList;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift whenever the list changes.
        return position;
    }

    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subject;
        TextView duration;
        NetworkImageView thumbnail;

        public VideoViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.video_item_title);
            subject = (TextView) itemView.findViewById(R.id.video_item_language);
            duration = (TextView) itemView.findViewById(R.id.video_duration);
            thumbnail = (NetworkImageView) itemView.findViewById(R.id.video_item_thumnail);
        }

        public void bind(final BookEntity item, final OnItemClickListener listener) {
            title.setText(item.getTitle());
            subject.setText(item.getSubject());
            // The duration number is turned into a string and put into the time_in_minutes
            // resource's placeholder, so the unit text comes from resources.
            duration.setText(context.getString(R.string.time_in_minutes, String.valueOf(item.getVideoDuration())));

            String thumbnailUrl = item.getThumbnailUrl();
            // A null or empty URL is sent as null, which makes NetworkImageView drop any image or
            // pending request left from a recycled row instead of fetching a bad URL.
            if (thumbnailUrl != null && thumbnailUrl.length() != 0) {
                thumbnail.setImageUrl(thumbnailUrl, imageLoader);
            } else {
                thumbnail.setImageUrl(null, imageLoader);
            }

            // The listener is bound again on every bind so the click reports this row's current
            // item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }
}
