/*
 * Turns a list of store items into rows for the end-level store list screen, picking a row layout
 * by the parent activity's type and filling in the title, publisher, price, rating and thumbnail.
 * Each holder gets its own MyViewHolderClicks callback, which sends taps on the row, thumbnail,
 * buy button or overflow icon to a detail activity or to ShoppingCartUtil. Paging starts during
 * binding: when the last row binds and the static isLoading flag is clear, loadMoreData asks the
 * parent activity to run another LoadStoreItemListTask. upDateEntries appends a new batch to the
 * same list and rebinds every row.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class StoreEndLevelItemRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so every instance of this adapter shares one value. loadMoreData sets it to true,
     * and onBindViewHolder checks it before asking for another page.
     */
    public static boolean isLoading;
    /**
     * Matched case-insensitively against "courses", "eBooks", "packages", "assessments" and
     * "videos" when binding rows and handling clicks.
     */
    private String mType;
    private StoreEndLevelItemListActivity mItemParent;
    /**
     * Holds the caller's list itself, not a copy, so appends made by upDateEntries also appear in
     * the list the activity passed in.
     */
    private ArrayList<BookEntity> mItems;
    private LayoutInflater mInflater;
    private String mCurrencySymbol = null;
    private Drawable mPackageDrawable;
    DecimalFormat numberFormat = new DecimalFormat("#.0");
    /**
     * Read once from the organization's "courseRatings" tag in the constructor, so it stays fixed
     * for the life of this adapter.
     */
    private boolean isCourseRatingsAllowed = true;
    private Context mContext;
    private ImageLoader mImageLoader;

    public StoreEndLevelItemRecyclerViewAdapter(StoreEndLevelItemListActivity context,
                                                ArrayList<BookEntity> items,
                                                String type) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mItemParent = context;
        mType = type;
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
        mItems = items;
        // Loaded once here and reused as the leading icon on every package row.
        mPackageDrawable = mContext.getResources().getDrawable(R.drawable.ic_package_gray);
        SessionUtility session = SessionUtility.getInstance(mContext);
        isCourseRatingsAllowed = session.getBooleanFromOrgByTag("courseRatings");
        mCurrencySymbol = session.getCurrencySymbol();
        // Uses the app's resource symbol when the session has no currency symbol.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = context.getResources().getString(R.string.currency_symbol);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) genericHolder;

        // True only while binding the final index. For example, with 24 items the request fires
        // when position 23 binds, and only if no load is already flagged.
        if (closeToEnd(position) && !isLoading) {
            loadMoreData();
        }

        BookEntity book = mItems.get(position);
        holder.mTitle.setText(book.getTitle());
        // Holders are recycled, so each course branch undoes what the other one sets. A package
        // row shows the tag, the course count and the icon with 5px padding, and a plain course
        // clears the icon and the padding.
        if (mType.equalsIgnoreCase("courses")) {
            if (book.getCourseType().equalsIgnoreCase("package")) {
                holder.mPackageTagTextView.setVisibility(View.VISIBLE);
                holder.publisher.setText(mContext.getString(R.string.course_count, book.getCourseCountInPackage()));
                holder.publisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                holder.publisher.setCompoundDrawablePadding(5);
            } else {
                holder.mPackageTagTextView.setVisibility(View.GONE);
                holder.publisher.setText(book.getPublisher());
                holder.publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.publisher.setCompoundDrawablePadding(0);
            }
        } else {
            holder.publisher.setText(book.getPublisher());
            holder.mPackageTagTextView.setVisibility(View.GONE);
        }

        // Only the exact string "0" in price or mrp marks an item as free. For example, mrp "500",
        // price "400" and discount "20" show a struck-through 500, "(20% off)" and a buy label
        // with 400. With discount "0", the label shows the mrp instead.
        if (!book.getPrice().equals("0") && !book.getMrp().equals("0")) {
            if (Double.parseDouble(book.getDiscount()) > 0) {
                // show mrp and discount
                holder.mrp.setText(mCurrencySymbol + book.getMrp());
                holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // The discount is rounded to a whole percent, so 12.5 is shown as "(13% off)".
                holder.discount.setText("(" + Math.round(Double.parseDouble(book.getDiscount())) + "% off)");
                holder.priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, book.getPrice()));
            } else {
                // no discount, show mrp as the price
                holder.mrp.setText("");
                // Clears only the strike-through bit and keeps the other paint flags, so a
                // recycled row that once showed a discount does not stay struck through.
                holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.discount.setText("");
                holder.priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, book.getMrp()));
            }
        } else {
            holder.mrp.setText("");
            holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            holder.discount.setText("");
            holder.priceBtn.setText("Free");
        }

        // Ratings need three things: the organization setting, the item's own review flag, and at
        // least one rating. getRating is parsed as a float for the bar, so it must be a numeric
        // string.
        if (isCourseRatingsAllowed && book.isAllowReview() && book.getTotalRatings() > 0) {
            holder.mRatingLabel.setText(mContext.getString(R.string.rating_lable, book.getRating(), book.getTotalRatings()));
            holder.mRatingBar.setRating(Float.parseFloat(book.getRating()));
            holder.mRatingContainer.setVisibility(View.VISIBLE);
        } else {
            holder.mRatingContainer.setVisibility(View.GONE);
        }

        // NetworkImageView fetches the URL through the shared Volley ImageLoader taken from
        // ApplicationLevel.
        holder.mThumbnail.setImageUrl(book.getThumbnailUrl(), mImageLoader);
        /**
         * For courses with users, show the user count and the discussion count on the thumbnail.
         */
        if (mType.equalsIgnoreCase("courses") && book.getUserCount() > 0) {
            holder.mThumbnailTitle.setText(String.valueOf(book.getUserCount()));
            holder.mThumbnailPublisherLabel.setText(String.valueOf(book.getDiscussionCount()));
            holder.mCountsContainer.setVisibility(View.VISIBLE);
        } else {
            // Rows without user counts show the title on the thumbnail. The null check covers
            // layouts that have no counts container.
            holder.mThumbnailTitle.setText(book.getTitle());
            if (holder.mCountsContainer != null) {
                holder.mCountsContainer.setVisibility(View.GONE);
            }
            // An empty or null question count falls back to the publisher name.
            if (book.getTotalQuestionCount() != null && book.getTotalQuestionCount().length() > 0) {
                holder.mThumbnailPublisherLabel.setText(mContext.getString(R.string.question_count, book.getTotalQuestionCount()));
            } else {
                holder.mThumbnailPublisherLabel.setText(book.getPublisher());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The layout is chosen from the parent activity's mType with an exact, case-sensitive
        // match. Binding and click handling use this adapter's own mType, compared
        // case-insensitively.
        if (mItemParent.mType.equals("videos")) {
            view = mInflater.inflate(R.layout.store_end_level_video_list_item, parent, false);
        } else if (mItemParent.mType.equals("courses")) {
            view = mInflater.inflate(R.layout.store_end_level_course_list_item, parent, false);
        } else {
            view = mInflater.inflate(R.layout.store_end_level_list_view_item, parent, false);
        }
        // Each holder gets its own anonymous callback, which looks up the item by the adapter
        // position the holder passes in.
        return new ItemViewHolder(view, new MyViewHolderClicks() {
            @Override
            public void onItemClicked(int position) {
                // Each type opens its own detail screen with the item's web URL id. Assessments
                // pass the whole BookEntity instead, and an unmatched type does nothing.
                if (mType.equalsIgnoreCase("courses")) {
                    BookEntity course = mItems.get(position);
                    Intent intent = new Intent(mContext, StoreCourseDetailActivity.class);
                    intent.putExtra("COURSE_WEB_URL", course.getWebUrlId());
                    mContext.startActivity(intent);
                } else if (mType.equalsIgnoreCase("eBooks")) {
                    BookEntity book = mItems.get(position);
                    Intent intent = new Intent(mContext, StoreBookDetailActivity.class);
                    intent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
                    mContext.startActivity(intent);
                } else if (mType.equalsIgnoreCase("packages")) {
                    Intent intent = new Intent(mContext, StorePackageDetailActivity.class);
                    intent.putExtra("PACKAGE_URL", mItems.get(position).getWebUrlId());
                    mContext.startActivity(intent);
                } else if (mType.equalsIgnoreCase("assessments")) {
                    BookEntity assessment = mItems.get(position);
                    Intent intent = new Intent(mContext, StoreAssessmentDetailActivity.class);
                    intent.putExtra("BOOK_Entity", assessment);
                    mContext.startActivity(intent);
                } else if (mType.equalsIgnoreCase("videos")) {
                    BookEntity video = mItems.get(position);
                    Intent intent = new Intent(mContext, StoreVideoDetailActivity.class);
                    intent.putExtra("VIDEO_WEB_URL", video.getWebUrlId());
                    mContext.startActivity(intent);
                }
            }

            @Override
            public void onBuyButtonClicked(int position) {
                // Adds the item to the cart, then invalidates the options menu so the activity
                // rebuilds it.
                ShoppingCartUtil.addProductToCart(mItems.get(position), mContext, false);
                mItemParent.invalidateOptionsMenu();
            }

            @Override
            public void onOverflowMenuItemClicked(int position, View v) {
                // Overflow actions are handed to ShoppingCartUtil along with the anchor view and
                // the currency symbol.
                ShoppingCartUtil.overflowMenuItemClicked(mItems.get(position), mContext, false, v, mCurrencySymbol);
            }
        });
    }

    public interface MyViewHolderClicks {
        void onItemClicked(int position);

        void onBuyButtonClicked(int position);

        void onOverflowMenuItemClicked(int position, View v);
    }

    /**
     * Looks up every child view once. Views that a layout does not contain come back null, and the
     * overflow icon is null-checked before a listener is attached.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public MyViewHolderClicks mListener;
        private TextView mrp;
        private TextView publisher;
        private TextView discount;
        private Button priceBtn;
        private TextView mThumbnailTitle;
        private TextView mTitle;
        private TextView mPackageTagTextView;
        private TextView mThumbnailPublisherLabel;
        private NetworkImageView mThumbnail;
        private ImageView mOverflowMenuIcon;
        private LinearLayout mCountsContainer;
        private LinearLayout mRatingContainer;
        private RatingBar mRatingBar;
        private TextView mRatingLabel;


        public ItemViewHolder(View itemView, MyViewHolderClicks listener) {
            super(itemView);
            mListener = listener;
            this.mrp = (TextView) itemView.findViewById(R.id.mrp_store_item);
            this.publisher = (TextView) itemView.findViewById(R.id.store_item_publisher);
            this.discount = (TextView) itemView.findViewById(R.id.discount_store_item);
            this.priceBtn = (Button) itemView.findViewById(R.id.price_store_item);
            this.mThumbnailTitle = (TextView) itemView.findViewById(R.id.thumbnail_title);
            this.mTitle = (TextView) itemView.findViewById(R.id.store_item_title);
            this.mPackageTagTextView = (TextView) itemView.findViewById(R.id.package_label);
            this.mThumbnailPublisherLabel = (TextView) itemView.findViewById(R.id.thumbnail_publisher);
            this.mThumbnail = (NetworkImageView) itemView.findViewById(R.id.img_store_item);
            this.mOverflowMenuIcon = (ImageView) itemView.findViewById(R.id.store_item_overflow_menu);
            this.mCountsContainer = (LinearLayout) itemView.findViewById(R.id.user_count_container);
            this.mRatingContainer = (LinearLayout) itemView.findViewById(R.id.ratings_container);
            this.mRatingBar = (RatingBar) itemView.findViewById(R.id.avg_rating_bar);
            this.mRatingLabel = (TextView) itemView.findViewById(R.id.rating_label);
            mThumbnail.setOnClickListener(this);
            priceBtn.setOnClickListener(this);
            itemView.setOnClickListener(this);
            if (mOverflowMenuIcon != null) {
                mOverflowMenuIcon.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // The order of checks matters. NetworkImageView extends ImageView, so it must be
            // tested first or thumbnail taps would open the overflow menu. Any other view,
            // including the row itself, counts as an item click.
            if (v instanceof NetworkImageView) {
                mListener.onItemClicked(getAdapterPosition());
            } else if (v instanceof ImageView) {
                mListener.onOverflowMenuItemClicked(getAdapterPosition(), v);
            } else if (v instanceof Button) {
                mListener.onBuyButtonClicked(getAdapterPosition());
            } else {
                mListener.onItemClicked(getAdapterPosition());
            }
        }
    }

    private boolean closeToEnd(int position) {
        // With an empty list this compares against -1, so it never matches.
        return mItems.size() - 1 == position;
    }

    public void upDateEntries(ArrayList<BookEntity> updatedList) {
        // Creates the list if it is null, and otherwise appends, so earlier rows keep their
        // positions. notifyDataSetChanged then rebinds every row.
        if (mItems != null) {
            mItems.addAll(updatedList);
        } else {
            mItems = new ArrayList<>();
            mItems.addAll(updatedList);
        }
        notifyDataSetChanged();
    }

    private void loadMoreData() {
        if (mItemParent instanceof StoreEndLevelItemListActivity) {
            // Skips loading when the list is shorter than skip + 12. For example, with skip 12, 20
            // items return early, while 24 items go on to start a load.
            if (mItems.size() < (StoreEndLevelItemListActivity.skip + 12)) {
                return;
            }
            isLoading = true;
            StoreEndLevelItemListActivity activity = mItemParent;
            // Both branches start a new task with the flag true. The first branch also cancels the
            // running task before starting it.
            if (activity.mLoadStoreItemListTask != null) {
                activity.mLoadStoreItemListTask.cancel(true);
                activity.new LoadStoreItemListTask(true).execute("");
            } else {
                activity.new LoadStoreItemListTask(true).execute("");
            }
        }
    }
}
