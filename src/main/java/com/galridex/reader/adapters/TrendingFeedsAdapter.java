/*
 * Shows a scrolling list of discussion posts in a RecyclerView and asks the owning
 * TrendingFeedsActivity for the next page once the last row is bound. Each bind fills a row with
 * the author's avatar, name, an admin badge, the post's HTML, a timestamp, a comment count and a
 * pin marker. Tapping the row or its answer button opens CommentDetailActivity with the whole
 * entity as an extra. The static isLoading flag is shared with every other instance and with
 * outside code, and it blocks repeated page requests until something clears it.
 */
package com.galridex.reader.adapters;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.DiscussionEntity;

import java.util.ArrayList;

public class TrendingFeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private TrendingFeedsActivity mItemParent;
    private ArrayList<DiscussionEntity> mDataList;
    private ApplicationLevel mApp;
    private ImageLoader mImageLoader;
    /**
     * Static and public, so one flag covers all instances; this class only ever sets it to true,
     * so further pages load only after other code sets it back to false.
     */
    public static boolean isLoading = false;

    public TrendingFeedsAdapter(TrendingFeedsActivity act, ArrayList<DiscussionEntity> dataList) {
        mDataList = dataList;
        mItemParent = act;
        mApp = ApplicationLevel.getInstance();
        // The shared image loader is fetched once here and reused for every avatar request in
        // onBindViewHolder.
        mImageLoader = mApp.getImageLoader();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes whenever items are inserted or removed
        // ahead of it.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.discussion_feed_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Paging starts as soon as the final row is bound, before its contents are set, and the
        // flag check keeps repeated binds of that row from firing duplicate requests.
        if (closeToEnd(position) && !isLoading) {
            loadMoreData();
        }

        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final DiscussionEntity item = mDataList.get(position);

        // The avatar URL gets the user id and session id added as query parameters; if the request
        // fails the avatar drawable is shown instead.
        itemHolder.mProfileImageView.setImageUrl(item.getProfileImageUrl() + "?userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId(), mImageLoader);
        itemHolder.mProfileImageView.setErrorImageResId(R.drawable.avatar);
        itemHolder.mProfileName.setText(item.getName());


        // Both branches are needed because holders are recycled: without clearing the compound
        // drawables, a non-admin row could keep the badge left by an earlier admin row.
        if (item.isAdmin()) {
            itemHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);

        } else {
            itemHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // LinkMovementMethod makes links in the rendered HTML tappable inside the TextView.
        itemHolder.mQuestionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        itemHolder.mQuestionTextView.setText(Html.fromHtml(item.getPostHtml()));
        itemHolder.mTimeStamp.setText(item.getCreatedDate());

        // A null or empty comment list hides the count with INVISIBLE rather than GONE, so the row
        // keeps the space it takes up.
        if (item.getComments() != null && item.getComments().size() > 0) {
            itemHolder.mCommentCount.setText(item.getComments().size() + "");
            itemHolder.mCommentCount.setVisibility(View.VISIBLE);
        } else {
            itemHolder.mCommentCount.setVisibility(View.INVISIBLE);
        }

        // options menu is not shown in this list
        itemHolder.otherOptionsIcon.setVisibility(View.GONE);
        // The pin icon is set in both branches for the same recycling reason as the admin badge.
        if (item.isPinned()) {
            itemHolder.pinIcon.setVisibility(View.VISIBLE);
        } else {
            itemHolder.pinIcon.setVisibility(View.GONE);
        }
        // The row and the answer button both start the same detail screen; putExtra compiles only
        // because DiscussionEntity is Serializable or Parcelable.
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentsDetailsIntent = new Intent(mItemParent, CommentDetailActivity.class);
                commentsDetailsIntent.putExtra("comments_data", item);
                mItemParent.startActivity(commentsDetailsIntent);
            }
        });

        itemHolder.mAnswerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentsDetailsIntent = new Intent(mItemParent, CommentDetailActivity.class);
                commentsDetailsIntent.putExtra("comments_data", item);
                mItemParent.startActivity(commentsDetailsIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Swaps in the caller's list reference and redraws every row, so later changes the caller
     * makes to that list show up on the next bind.
     */
    public void updateEntries(ArrayList<DiscussionEntity> dataList) {
        mDataList = dataList;
        notifyDataSetChanged();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private NetworkImageView mProfileImageView;
        private ImageView otherOptionsIcon;
        private ImageView pinIcon;
        private TextView mProfileName;
        private TextView mTimeStamp;
        private TextView mQuestionTextView;
        private TextView mAnswerTextView;
        private TextView mCommentCount;

        public ItemViewHolder(View itemView) {
            super(itemView);

            mProfileImageView = (NetworkImageView) itemView.findViewById(R.id.profile_pic);
            otherOptionsIcon = (ImageView) itemView.findViewById(R.id.drop_down_icon);
            pinIcon = (ImageView) itemView.findViewById(R.id.pin_icon);
            mProfileName = (TextView) itemView.findViewById(R.id.profile_name);
            mTimeStamp = (TextView) itemView.findViewById(R.id.timestamp);
            mQuestionTextView = (TextView) itemView.findViewById(R.id.txt_question);
            mAnswerTextView = (TextView) itemView.findViewById(R.id.btn_answer);
            mCommentCount = (TextView) itemView.findViewById(R.id.txt_comments_count);
        }
    }

    private boolean closeToEnd(int position) {

        // True only for the very last index; for a list of 10 rows, only position 9 qualifies.
        if (mDataList.size() - 1 == position) return true;
        else return false;
    }

    private void loadMoreData() {
        // Skips paging while the list is shorter than getSkip() plus 12; for example, with
        // getSkip() returning 12, a 20-item list requests nothing, but a 24-item list does.
        if (mDataList.size() < (mItemParent.getSkip() + 12)) return;
        // Set before the request so binds that follow cannot start a second load.
        isLoading = true;
        mItemParent.loadFeedTask("");
    }
}
