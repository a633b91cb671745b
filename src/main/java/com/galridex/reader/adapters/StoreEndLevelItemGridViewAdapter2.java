/*
 * Lists store items in a RecyclerView for a StoreEndLevelItemsFragment. It chooses the row layout
 * from the fragment's mType and binds each BookEntity's title, publisher or package info, price,
 * ratings and counts. Binding the last row starts the next page through the fragment's
 * LoadStoreItemListTask, guarded by the static isLoading flag, and new pages come back through
 * upDateEntries. Price and overflow taps look up the item by the position stored in the view's tag
 * and go to ShoppingCartUtil, while taps on the row or thumbnail go to the caller's
 * OnItemClickListener.
 */
package com.galridex.reader.adapters;

import android.content.Context;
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
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class StoreEndLevelItemGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Receives the bound item for row and thumbnail taps.
     */
    private final OnItemClickListener listener;
    /**
     * Provides mType, which picks the layouts and which fields show, plus the skip count and the
     * load task used for paging.
     */
    private StoreEndLevelItemsFragment mItemParent;
    private ArrayList<BookEntity> mItems; // items_list

    private ImageLoader mImageLoader;

    /**
     * Static, so all instances share it; set true when a page load starts.
     */
    public static boolean isLoading;

    /**
     * Taken from the session, or from the app's resource string when the session's value is empty.
     */
    private String mCurrencySymbol = "";
    DecimalFormat numberFormat = new DecimalFormat("#.0");

    //  drawable to display package banner in course list
    private Drawable mPackageDrawable;

    /**
     * Org-level switch; when false, no row shows ratings.
     */
    private boolean isCourseRatingsAllowed;

    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
    }

    /**
     * Org settings are read once here, so the adapter keeps using these values until a new one is
     * built.
     */
    public StoreEndLevelItemGridViewAdapter2(Context mContext, ArrayList<BookEntity> mItems, StoreEndLevelItemsFragment parent, OnItemClickListener listener) {
        this.mItems = mItems;
        this.mContext = mContext;
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
        mItemParent = parent;
        this.listener = listener;

        // drawable for package in course list
        mPackageDrawable = mContext.getResources().getDrawable(R.drawable.ic_package_gray);

        SessionUtility session = SessionUtility.getInstance(mContext);
        isCourseRatingsAllowed = session.getBooleanFromOrgByTag("courseRatings");

        mCurrencySymbol = session.getCurrencySymbol();

        if(mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = mContext.getResources().getString(R.string.currency_symbol);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // mType is compared exactly here: videos and courses get their own layouts, and any other
        // type uses the generic list layout.
        if (mItemParent.mType.equals("videos")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_video_list_item, parent, false);
        } else if (mItemParent.mType.equals("courses")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_course_list_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_list_view_item, parent, false);
        }

        return new StoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((StoreViewHolder) holder).bind(mItems.get(position), position, listener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * True only for the last index.
     */
    private boolean closeToEnd(int position) {
        return mItems.size() - 1 == position;
    }

    /**
     * Appends a page to the list and refreshes the whole view; a null list is first replaced by a
     * new one.
     */
    public void upDateEntries(ArrayList<BookEntity> blocks) {
        if (mItems != null) {
            mItems.addAll(blocks);
        } else {
            mItems = new ArrayList<BookEntity>();
            mItems.addAll(blocks);
        }
        notifyDataSetChanged();
    }

    private void loadMoreData() {
        final StoreEndLevelItemsFragment parent = mItemParent;
        // Returns without loading when the list is shorter than the fragment's skip plus 12: with
        // skip 12, 20 items return here and 24 items go on to load.
        if (mItems.size() < parent.getSkip() + 12) {
            return;
        }
        isLoading = true;

        // A running task is cancelled first; both branches then start a fresh
        // LoadStoreItemListTask on the fragment.
        if (parent.mLoadStoreItemListTask != null) {
            parent.mLoadStoreItemListTask.cancel(true);
            parent.new LoadStoreItemListTask().execute();
        } else {
            parent.new LoadStoreItemListTask().execute();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class StoreViewHolder extends RecyclerView.ViewHolder {
        private TextView mrp;
        private TextView publisher;
        private TextView discount;
        private Button priceBtn;
        private ImageView mOverflowMenuIcon;
        private TextView mThumbnailTitle;   // bottom text on thumbnail / people enrolled count
        private TextView mPackageTagTextView;
        private TextView mTitle;
        private TextView mThumbnailPublisherLabel;  // bottom grey text on thumbnail / discussion count
        private LinearLayout mRatingContainer;
        private RatingBar mRatingBar;
        private TextView mRatingLabel;
        private LinearLayout mCountsContainer; // includes thumbnail title and thumbnail counts
        private NetworkImageView mThumbnail;

        public StoreViewHolder(View itemView) {
            super(itemView);

            mrp = itemView.findViewById(R.id.mrp_store_item);
            publisher = itemView.findViewById(R.id.store_item_publisher);
            discount = itemView.findViewById(R.id.discount_store_item);
            priceBtn = itemView.findViewById(R.id.price_store_item);
            mThumbnailTitle = itemView.findViewById(R.id.thumbnail_title);
            mPackageTagTextView = itemView.findViewById(R.id.package_label);

            mTitle = itemView.findViewById(R.id.store_item_title);
            mThumbnailPublisherLabel = itemView.findViewById(R.id.thumbnail_publisher);

            mThumbnail = itemView.findViewById(R.id.img_store_item);

            mOverflowMenuIcon = itemView.findViewById(R.id.store_item_overflow_menu);

            mCountsContainer = itemView.findViewById(R.id.user_count_container);
            mRatingContainer = itemView.findViewById(R.id.ratings_container);

            mRatingBar = itemView.findViewById(R.id.avg_rating_bar);
            mRatingLabel = itemView.findViewById(R.id.rating_label);
        }

        /**
         * Called from onBindViewHolder with the adapter position; also starts the next page load
         * when this is the last row and no load is running.
         */
        public void bind(final BookEntity item, final int position, final OnItemClickListener listener) {
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
            }

            // Only some layouts have the overflow icon, hence the null check; its tag carries the
            // position that is read back on click.
            if (mOverflowMenuIcon != null) {
                mOverflowMenuIcon.setTag(position);
                mOverflowMenuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int clickedPosition = (int) v.getTag();
                        ShoppingCartUtil.overflowMenuItemClicked(mItems.get(clickedPosition), mContext, false, v, mCurrencySymbol);
                    }
                });
            }

            priceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int clickPosition = (int) v.getTag();
                    ShoppingCartUtil.addProductToCart(mItems.get(clickPosition), mContext, false);
                    // Redraws the activity's options menu after the cart changes.
                    mItemParent.getActivity().invalidateOptionsMenu();
                }
            });

            mTitle.setText(item.getTitle());

            // For courses, a package row shows its course count with the package icon in the
            // publisher label, while a single course clears that icon and its padding, which a
            // recycled row may still carry.
            if (mItemParent.mType.equalsIgnoreCase("courses")) {
                // check weather it is a package
                if (item.getCourseType().equalsIgnoreCase("package")) {
                    // this is a package
                    mPackageTagTextView.setVisibility(View.VISIBLE);
                    publisher.setText(mContext.getString(R.string.course_count, item.getCourseCountInPackage()));
                    publisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                    publisher.setCompoundDrawablePadding(5);
                } else {
                    // not a package, this is a single course
                    mPackageTagTextView.setVisibility(View.GONE);
                    publisher.setText(item.getPublisher());
                    publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    publisher.setCompoundDrawablePadding(0);
                }
            } else {
                publisher.setText(item.getPublisher());
                mPackageTagTextView.setVisibility(View.GONE);
            }

            // Three price cases, with prices compared as text so only the exact string 0 counts as
            // zero: a zero price or MRP shows Free with no MRP or discount; a positive discount
            // strikes through the MRP, rounds the discount (12.6 shows as 13% off) and puts the
            // price on the button; otherwise the button shows the MRP. The strike-through flag is
            // cleared in the other cases because rows are recycled.
            if (item.getPrice().equals("0") || item.getMrp().equals("0")) {
                mrp.setText("");
                mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                discount.setText("");
                priceBtn.setText("Free");
            } else if (Double.parseDouble(item.getDiscount()) > 0) {
                mrp.setText(mCurrencySymbol + item.getMrp());
                mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                discount.setText("(" + Math.round(Double.parseDouble(item.getDiscount())) + "% off)");
                priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, item.getPrice()));
            } else {
                mrp.setText("");
                mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                discount.setText("");
                priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, item.getMrp()));
            }

            // Ratings show only when the org allows them, the item allows reviews and it has at
            // least one rating; the rating string is parsed for the bar.
            if(isCourseRatingsAllowed && item.isAllowReview() && item.getTotalRatings() > 0) {
                mRatingLabel.setText(mContext.getString(R.string.rating_lable, item.getRating(), item.getTotalRatings()));
                    mRatingBar.setRating(Float.parseFloat(item.getRating()));
                mRatingContainer.setVisibility(View.VISIBLE);
            } else {
                mRatingContainer.setVisibility(View.GONE);
            }

            mThumbnail.setImageUrl(item.getThumbnailUrl(), mImageLoader);

            // Courses with enrolled users show the user and discussion counts; other rows show the
            // title and either the question count, when present and non-empty, or the publisher.
            if (mItemParent.mType.equalsIgnoreCase("courses")) {
                // show counts only for courses & packages
                if (item.getUserCount() > 0) {
                    mThumbnailTitle.setText(String.valueOf(item.getUserCount()));
                    mThumbnailPublisherLabel.setText(String.valueOf(item.getDiscussionCount()));
                    mCountsContainer.setVisibility(View.VISIBLE);
                } else {
                    mThumbnailTitle.setText(item.getTitle());
                    if (item.getTotalQuestionCount() != null && item.getTotalQuestionCount().length() > 0) {
                        mThumbnailPublisherLabel.setText(mContext.getString(R.string.question_count, item.getTotalQuestionCount()));
                    } else {
                        mThumbnailPublisherLabel.setText(item.getPublisher());
                    }
                }
            } else {
                mThumbnailTitle.setText(item.getTitle());
                if (item.getTotalQuestionCount() != null && item.getTotalQuestionCount().length() > 0) {
                    mThumbnailPublisherLabel.setText(mContext.getString(R.string.question_count, item.getTotalQuestionCount()));
                } else {
                    mThumbnailPublisherLabel.setText(item.getPublisher());
                }
            }
            // Set on each bind so the price listener above reads this row's position on click.
            priceBtn.setTag(position);
            // Both the thumbnail and the whole row report the item bound here.
            mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }
}
