/*
 * Renders a leaderboard as a RecyclerView with a fixed header row at position 0, followed by one
 * row per LeaderBoardEntity, so adapter position p shows list index p-1. When pagination is on and
 * the last row is bound, it asks the owning LeaderBoardActivity for more entries. It does so only
 * if that activity was supplied and the list has already reached the activity's skip value plus a
 * batch of 12. The static isLoading flag, shared by every instance, stops repeat requests once one
 * has started.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.graphics.Typeface;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.entities.LeaderBoardEntity;

import java.util.ArrayList;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<LeaderBoardEntity> mDataList;
    private LeaderBoardActivity mItemParent;
    /**
     * Static, so one flag covers every leaderboard adapter; this class only ever sets it to true,
     * inside loadMoreData.
     */
    public static boolean isLoading = false;
    private Context mContext;
    private boolean isPagination;
    private String mCourseId;
    private ApplicationLevel mApp;
    private String userId;
    private ImageLoader mImageLoader;
    private String sessionId;

    /**
     * Built this way the adapter has no parent activity, so loadMoreData returns at once and no
     * further pages are requested even when isPagination is true.
     */
    public LeaderboardAdapter(Context context, ArrayList<LeaderBoardEntity> dataList, String courseId, boolean isPagination) {
        this.mDataList = dataList;
        this.mContext = context;
        this.isPagination = isPagination;
        this.mCourseId = courseId;
        this.mApp = ApplicationLevel.getInstance();
        this.userId = mApp.getUserId_2();
        this.mImageLoader=mApp.getImageLoader();
        this.sessionId = mApp.getSessionId();
    }

    /**
     * Pagination is always on here, and the activity is what loadMoreData calls for the next
     * batch; mContext is left null.
     */
    public LeaderboardAdapter(LeaderBoardActivity itemParent, ArrayList<LeaderBoardEntity> dataList, String courseId) {
        this.mDataList = dataList;
        this.mItemParent = itemParent;
        this.isPagination = true;
        this.mCourseId = courseId;
        this.mApp = ApplicationLevel.getInstance();
        this.userId = mApp.getUserId_2();
        this.mImageLoader=mApp.getImageLoader();
        this.sessionId = mApp.getSessionId();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_list_item, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        // Checked before the row is filled, so the request fires as soon as the final row is about
        // to show.
        if (isPagination && closeToEnd(position) && !isLoading) {
            loadMoreData();
        }

        if(position==0){
            // The header keeps the image slot but hides it with INVISIBLE, so its columns line up
            // with the entry rows.
            itemViewHolder.mProfileImageView.setVisibility(View.INVISIBLE);

            // bold first row
            itemViewHolder.mProfileName.setTypeface(itemViewHolder.mProfileName.getTypeface(), Typeface.BOLD);
            itemViewHolder.mRankTextView.setTypeface(itemViewHolder.mRankTextView.getTypeface(), Typeface.BOLD);
            itemViewHolder.mMarksTextView.setTypeface(itemViewHolder.mMarksTextView.getTypeface(), Typeface.BOLD);

        }else{
            // Shifted by one for the header: position 1 shows element 0 and position 5 shows
            // element 4.
            LeaderBoardEntity course = mDataList.get(position-1);
            itemViewHolder.mProfileName.setText(course.getName());
            itemViewHolder.mMarksTextView.setText(course.getMarksObtainer());
            itemViewHolder.mRankTextView.setText(String.valueOf(course.getRank()));
            itemViewHolder.mProfileImageView.setImageUrl(course.getProfileImageUrl(),mImageLoader);
            // Used by the image view when loading the URL fails.
            itemViewHolder.mProfileImageView.setErrorImageResId(R.drawable.avatar);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mProfileName,mRankTextView,mMarksTextView;
        private NetworkImageView mProfileImageView;
        public ItemViewHolder(View itemView) {
            super(itemView);
            mProfileName = itemView.findViewById(R.id.profile_name);
            mRankTextView = itemView.findViewById(R.id.rank_text_view);
            mMarksTextView = itemView.findViewById(R.id.marks_text_view);
            mProfileImageView = itemView.findViewById(R.id.profile_pic);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header gets its own view type so its holder is never reused for an entry row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // Add 1 to include the header
        return mDataList.size() + 1;
    }

    public void updateEntries() {
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        // Because of the header, the last position equals the list size: with 24 entries the last
        // row is 24, so this is true only when that row is bound.
        return mDataList.size() == position;
    }

    private void loadMoreData() {
        // Only the activity-based constructor sets the parent.
        if (mItemParent == null) {
            return;
        }
        int startIndex = mItemParent.getSkip();
        int TEST_LOAD_COUNT = 12;
        // Loads only when the list holds at least skip + 12 entries: with skip 12 it needs 24
        // entries, so 20 entries means no request.
        if(mDataList.size() < startIndex + TEST_LOAD_COUNT){
            return;
        }else{
            isLoading = true;
            mItemParent.loadLeaderBoardData();
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the slot, not the entry in it.
        return position;
    }

}
