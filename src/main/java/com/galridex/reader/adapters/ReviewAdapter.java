/*
 * Shows a course's reviews in a RecyclerView and lets the user delete their own. Each row is bound
 * from a shared list of ReviewsEntity, and per review it shows or hides the tags and the delete
 * button. When paging is on and the last row is bound, it asks the ReviewDetailActivity host for
 * more rows, guarded by the static isLoading flag. A delete removes the row at once and runs
 * DeleteReviewTask on the thread pool. The task's result either restores the row with a toast,
 * sends the user to login, or, when paging is off, notifies the StoreCourseDetailActivity host.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.AsyncTask;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ReviewDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The host Context; when paging is off, the delete callback casts it to
     * StoreCourseDetailActivity.
     */
    private Context mContext;
    /**
     * Paging host, set only by the ReviewDetailActivity constructor; loadMoreData reads its skip
     * count and calls loadReviews on it.
     */
    private ReviewDetailActivity mItemParent;
    /**
     * Held by reference, so rows the caller adds appear after updateEntries, and deletes made here
     * also change the caller's list.
     */
    private ArrayList<ReviewsEntity> mDataList;
    private ImageLoader mImageLoader;
    private ApplicationLevel mApp;

    private DeleteReviewTask mDeleteReviewTask;

    // flag to pagination
    private boolean isPagination = false;

    /**
     * Static, so every instance of this adapter shares it; set true here when a page load starts
     * and checked before asking for another.
     */
    public static boolean isLoading;

    /**
     * Goes into the path of the delete request.
     */
    private String mCourseId;

    /**
     * Used where the caller chooses whether to page; mItemParent stays null with this constructor.
     */
    public ReviewAdapter(Context context, ArrayList<ReviewsEntity> dataList, String courseId, boolean isPagination) {
        this.mDataList = dataList;
        mContext = context;
        this.isPagination = isPagination;
        mCourseId = courseId;

        mApp = ApplicationLevel.getInstance();
        mImageLoader = mApp.getImageLoader();
    }

    /**
     * Used by the review detail screen: always paged, with the activity serving as both Context
     * and paging host.
     */
    public ReviewAdapter(ReviewDetailActivity context, ArrayList<ReviewsEntity> dataList, String courseId) {
        this.mDataList = dataList;
        mContext = context;
        this.mItemParent = context;
        this.isPagination = true;
        mCourseId = courseId;

        mApp = ApplicationLevel.getInstance();
        mImageLoader = mApp.getImageLoader();
        this.isPagination = true;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.course_reviews_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder holder1 = (ItemViewHolder) holder;
        // Binding the last row triggers the next page, but only while no load is in flight.
        if(isPagination && closeToEnd(position) && !isLoading) {
            loadMoreData();
        }

        ReviewsEntity review = mDataList.get(position);

        holder1.mProfileName.setText(review.getOwnerName());
        holder1.mUserReviewTextView.setText(review.getReviewTextm());
        holder1.mRatingBar.setRating(review.getRating());

        holder1.mTimeStamp.setText(review.getCreatedDate());

        // Each visibility is set on both branches because holders are recycled and would otherwise
        // keep the previous review's tags.
        if(review.isFeatured()) {
            holder1.mFeaturedTagTextView.setVisibility(View.VISIBLE);
        } else {
            holder1.mFeaturedTagTextView.setVisibility(View.GONE);
        }

        // The delete button appears only on the user's own reviews.
        if(review.isMyReview()) {
            holder1.mMyReviewsTagTextView.setVisibility(View.VISIBLE);
            holder1.mDeleteButton.setVisibility(View.VISIBLE);
        } else {
            holder1.mMyReviewsTagTextView.setVisibility(View.GONE);
            holder1.mDeleteButton.setVisibility(View.GONE);
        }

        if(review.isVerifiedPurchase()) {
            holder1.mVerifiedTagTextView.setVisibility(View.VISIBLE);
        } else {
            holder1.mVerifiedTagTextView.setVisibility(View.GONE);
        }

        // Volley loads the avatar through the shared ImageLoader, and the avatar drawable shows if
        // that load fails.
        holder1.mProfileImageView.setImageUrl(review.getProfileImageUrl(), mImageLoader);
        holder1.mProfileImageView.setErrorImageResId(R.drawable.avatar);

        holder1.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position at click time rather than the bound one, since
                // earlier deletes shift the rows; NO_POSITION means the row is already leaving the
                // list.
                int position = holder1.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                ReviewsEntity review = mDataList.get(position);

                // Removed locally before the server answers. A failed delete puts the row back.
                mDataList.remove(position);
                notifyItemRemoved(position);

                // delete this review in background
                deleteReviewInBackground(review, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Full refresh for when the caller has changed the shared list, such as after appending a
     * page.
     */
    public void updateEntries() {
        notifyDataSetChanged();
    }

    /**
     * True only for the last index; with five rows, only position 4.
     */
    private boolean closeToEnd(int position) {
        return mDataList.size() - 1 == position;
    }

    private void loadMoreData() {
        final ReviewDetailActivity parent = mItemParent;
        // Returns without loading when the list holds fewer than the host's skip plus 12 rows:
        // with skip 24, 30 rows return here and 36 rows go on to load.
        if (mDataList.size() < parent.getSkip() + 12) {
            return;
        }
        // Set before the call so that binds during the load don't ask again.
        isLoading = true;
        mItemParent.loadReviews();
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the item id.
        return position;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mUserReviewTextView;
        private TextView mMyReviewsTagTextView;
        private TextView mFeaturedTagTextView;
        private TextView mVerifiedTagTextView;
        private TextView mProfileName;
        private TextView mTimeStamp;
        private RatingBar mRatingBar;
        private ImageView mDeleteButton;
        private NetworkImageView mProfileImageView;

        public ItemViewHolder(View view) {
            super(view);
            mUserReviewTextView = view.findViewById(R.id.user_review_text_view);
            mMyReviewsTagTextView = view.findViewById(R.id.my_review_tag_text_view);
            mFeaturedTagTextView = view.findViewById(R.id.featured_tag_text_view);
            mVerifiedTagTextView = view.findViewById(R.id.verified_tag_text_view);
            mProfileName = view.findViewById(R.id.profile_name);
            mTimeStamp = view.findViewById(R.id.timestamp);
            mDeleteButton = view.findViewById(R.id.delete_btn);
            mRatingBar = view.findViewById(R.id.user_rating_bar);
            mProfileImageView = view.findViewById(R.id.profile_pic);
        }
    }

    /**
     * Passes the review id as the task's only argument; the task also keeps the review and its old
     * index so it can restore the row.
     */
    private void deleteReviewInBackground(ReviewsEntity review, int position) {
        // Only the latest delete task is kept. Starting another leaves the one still running to finish.
        mDeleteReviewTask = new DeleteReviewTask(review, position);
        mDeleteReviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, review.getId());
    }

    /**
     * Task to delete a review
     */
    public class DeleteReviewTask extends AsyncTask<String, Void, String> {

        /**
         * Kept so that a failed delete can put the same object back.
         */
        private final ReviewsEntity mReview;
        /**
         * Index the row had when it was removed; by the time the task finishes it may be past the
         * end of the list.
         */
        private final int mPosition;

        DeleteReviewTask(ReviewsEntity review, int position) {
            mReview = review;
            mPosition = position;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Returns one of four strings for onPostExecute to branch on: no_internet, false,
            // true, or the auth-mismatch message.
            if (Utility.isInternetConnected(mContext)) {
                ServiceResponse managerResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                try {
                    // Posts an empty form to /courses/{course}/review/{review id}/delete, where
                    // strings[0] is the id passed to executeOnExecutor.
                    String url = "/courses/" + mCourseId + "/review/" + strings[0] + "/delete";
                    HashMap<String, String> postDataParam = new HashMap<>();
                    managerResponse = ApiClient.doPostRequest(url, postDataParam);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                    return "false";
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return "false";
                }
                String result = managerResponse.getResponse();
                // The auth-mismatch body is checked before the status, so it takes precedence even
                // when the code is 200.
                if ((result).equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {
                    int status = managerResponse.getStatusCode();
                    // Only HTTP 200 counts as a successful delete.
                    if (status == 200) {
                        return "true";
                    } else {
                        return "false";
                    }
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Only a delete the server made is told to the non-paginated host. A failed one puts
            // the row back where it was and says why; a session mismatch goes to login.
            if (result.equals("Auth token do not match")) {
                Utility.startLoginActivity(mContext);
            } else if (!result.equals("true")) {
                // Math.min keeps the index valid if rows were removed in the meantime: with
                // mPosition 5 and 3 rows left, the review goes back at index 3, the new end, and
                // the insert notice also uses min(5, 4 - 1) = 3.
                mDataList.add(Math.min(mPosition, mDataList.size()), mReview);
                notifyItemInserted(Math.min(mPosition, mDataList.size() - 1));
                // Shows the no-connection text for no_internet and the general error text for
                // false.
                Toast.makeText(mContext, mContext.getString(result.equals("no_internet") ? R.string.no_internet_connection2 : R.string.error_message), Toast.LENGTH_SHORT).show();
            } else if(!isPagination) {
                ((StoreCourseDetailActivity) mContext).onReviewDeleted();
            }
        }
    }
}
