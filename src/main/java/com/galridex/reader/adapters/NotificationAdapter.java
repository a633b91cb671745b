/*
 * Shows notifications in a RecyclerView, one row per NotificationEntity, each with a network
 * thumbnail, HTML-rendered text and a date. onBindViewHolder uses the notification type to pick
 * the thumbnail height, URL and fallback image. It then attaches a click listener that uses the
 * same type string to choose which screen to open. The list is held by reference, and updateData
 * swaps it and redraws every row. Thumbnails load through the application-wide Volley ImageLoader
 * fetched once at construction.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<NotificationEntity> mDataList;
    private Context mContext;
    private ApplicationLevel mApp;
    private ImageLoader mImageLoader;

    /**
     * Pixel heights are computed once in the constructor from 40 dp and 60 dp, so binding a row
     * does no unit conversion.
     */
    private int thumbnailHeight;
    private int bookThumbnailHeight;

    public NotificationAdapter(Context context, ArrayList<NotificationEntity> data) {
        mDataList = data;
        mContext = context;

        mApp = ApplicationLevel.getInstance();
        mImageLoader = mApp.getImageLoader();

        bookThumbnailHeight = (int) Utility.dipToPixels(context, 60);
        thumbnailHeight = (int) Utility.dipToPixels(context, 40);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder myHolder = (ItemViewHolder) holder;
        final NotificationEntity item = mDataList.get(position);

        // Type matching ignores case. Book recommendations get the taller 60 dp thumbnail. The
        // height is written into the existing layout params before the image request, so a
        // recycled row takes the height of its current item.
        if (item.getType().equalsIgnoreCase("recommended-book")) {
            myHolder.mProfileImageView.getLayoutParams().height = bookThumbnailHeight;
            myHolder.mProfileImageView.setImageUrl(item.getThumbnailUrl(), mImageLoader);
            myHolder.mProfileImageView.setErrorImageResId(R.drawable.store_item_bg);
        } else if (item.getType().equalsIgnoreCase("assessment-result")) {
            myHolder.mProfileImageView.getLayoutParams().height = thumbnailHeight;
            myHolder.mProfileImageView.setImageUrl(item.getThumbnailUrl(), mImageLoader);
            myHolder.mProfileImageView.setErrorImageResId(R.drawable.ic_test);
        } else {
            myHolder.mProfileImageView.getLayoutParams().height = thumbnailHeight;
            // For any other type, the session id is appended as an authToken parameter. It is
            // joined with '&', so the thumbnail URL must already carry a query string for the
            // result to be well formed.
            myHolder.mProfileImageView.setImageUrl(item.getThumbnailUrl() + "&authToken=" + mApp.getSessionId(), mImageLoader);
            myHolder.mProfileImageView.setErrorImageResId(R.drawable.avatar);
        }
        // Notification text is parsed as HTML, so any markup in it is rendered rather than shown
        // literally.
        myHolder.mNotificationTextView.setText(Html.fromHtml(item.getNotificationText()));
        myHolder.mNotificationTime.setText(item.getDate());

        // A new listener is attached on every bind, replacing the one left by the row's previous
        // item. It captures the final item, so a click acts on the notification this row currently
        // shows.
        myHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All three discussion types open the comment screen for the post in getItemId,
                // passing an empty item type and comment id.
                if (item.getType().equalsIgnoreCase("discussion-comment") ||
                        item.getType().equalsIgnoreCase("discussion-tagged") ||
                        item.getType().equalsIgnoreCase("discussion-tagged-comment")) {
                    Intent intent = new Intent(mContext, CommentDetailActivity.class);
                    intent.putExtra("post_id", item.getItemId());
                    intent.putExtra("item_type", "");
                    intent.putExtra("comment_id", "");
                    mContext.startActivity(intent);
                } else if (item.getType().equalsIgnoreCase("assessment-result")) {
                    // The target screen depends on whether the session is on the course platform;
                    // both branches open the result as a live assessment.
                    if (SessionUtility.getInstance(mContext).isCoursePlatform()) {
                        Intent intent = new Intent(mContext, CourseAssessmentAnalyticsActivity.class);
                        intent.putExtra("ASSESSMENT_id", item.getItemId());
                        // The title is the raw notification text with the phrase removed, e.g.
                        // "Algebra Quiz result declared" becomes "Algebra Quiz " with its trailing
                        // space kept. Because the raw text is used, any HTML markup stays in the
                        // title.
                        String title = item.getNotificationText().replace("result declared", "");
                        intent.putExtra("ASSESSMENT_TITLE", title);
                        intent.putExtra("ASSESSMENT_TYPE", "live");
                        intent.putExtra("IS_COURSE_DOWNLOADED", false);
                        intent.putExtra("IS_CONTROLLED_FLOW", false);
                        // On the course platform, the item's web URL field is passed as the course
                        // id.
                        intent.putExtra("COURSE_ID", item.getItemWebUrl());
                        intent.putExtra("COURSE_TYPE", "normal");
                        intent.putExtra("INDEX", "");
                        intent.putExtra("IS_LIVE_TEST", true);
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, AssessmentAnalyticsActivity.class);
                        intent.putExtra("ASSESSMENT_id", item.getItemId());
                        String title = item.getNotificationText().replace("result declared", "");
                        intent.putExtra("ASSESSMENT_TITLE", title);
                        intent.putExtra("ASSESSMENT_TYPE", "live");
                        intent.putExtra("INSTANT_REPORT", false);
                        intent.putExtra("POST_SUBMIT_MESSAGE", "");
                        mContext.startActivity(intent);
                    }
                } else if (item.getType().equalsIgnoreCase("recommended-book")) {
                    Intent i = new Intent(mContext, StoreBookDetailActivity.class);
                    i.putExtra("BOOK_WEB_URL", item.getItemWebUrl());
                    mContext.startActivity(i);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private NetworkImageView mProfileImageView;
        private TextView mNotificationTextView;
        private TextView mNotificationTime;

        public ItemViewHolder(View view) {
            super(view);
            mProfileImageView = (NetworkImageView) view.findViewById(R.id.profile_pic);
            mNotificationTextView = (TextView) view.findViewById(R.id.notification_text_view);
            mNotificationTime = (TextView) view.findViewById(R.id.notification_time);
        }

    }

    /**
     * Replaces the list reference rather than copying its entries, then redraws every row. Later
     * changes made to the passed list appear at the next rebind.
     */
    public void updateData(ArrayList<NotificationEntity> data) {
        mDataList = data;
        notifyDataSetChanged();
    }
}
