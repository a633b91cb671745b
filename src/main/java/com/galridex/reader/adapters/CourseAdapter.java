/*
 * Shows BookEntity courses as store rows of a single view type and drives paging through the
 * OnItemClickListener. Binding the last row asks the listener for more data when the last page was
 * full, and upDateEntries appends the page that comes back. The static isLoading flag is set to
 * true before each request and this class never clears it, so further pages are requested only
 * after other code resets it. Each row shows a free, discounted or full price on the buy button,
 * or only a preview button for sample items when the list is shown on a description page. Taps on
 * the row or thumbnail go to onItemClick, and the price button adds the item to the cart.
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
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext ;
    private ArrayList<BookEntity> courseList  ;
    /**
     * Supplies item clicks, the paging trigger, and the skip count used to judge whether the last
     * page was full.
     */
    private final OnItemClickListener listener;
    /**
     * Put before every MRP and price shown.
     */
    private String mCurrencySymbol = "";
    private ImageLoader imageLoader;
    private Drawable mPackageDrawable;
    /**
     * On a description page the price button is only a preview button shown for sample items;
     * elsewhere it shows a buy or Free label.
     */
    private boolean isFromDescriptionPage = false;
    DecimalFormat numberFormat = new DecimalFormat("#.0");
    /**
     * Static, so one flag is shared by every CourseAdapter instance; it is only set to true here.
     */
    public static boolean isLoading = false;
    /**
     * Organisation-level "courseRatings" setting, read once in the constructor; when false no row
     * shows ratings.
     */
    private boolean isCourseRatingsAllowed = true;
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
        void loadMoreData(boolean isLoadingTrue);
        int getSkipCount();
    }

    public CourseAdapter(Context context,ArrayList<BookEntity> dataList, String currencySymbol ,  boolean isFromDescriptionPage, OnItemClickListener listener) {
        this.mContext = context ;
        this.courseList = dataList ;
        this.listener = listener;
        this.mCurrencySymbol = currencySymbol;
        this.isFromDescriptionPage = isFromDescriptionPage;
        isCourseRatingsAllowed = SessionUtility.getInstance(mContext).getBooleanFromOrgByTag("courseRatings");
        mPackageDrawable = mContext.getResources().getDrawable(R.drawable.ic_package_gray);
        imageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_course_list_item, parent, false);
        return new VideoViewHolder(v);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ((VideoViewHolder)holder).bind(courseList.get(position),position,listener);

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        if(courseList != null){
            return courseList.size();
        }else
            return 0;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder {
        private TextView mrp;
        private TextView publisher;
        private TextView discount;
        private Button priceBtn;
        private TextView mTitle;
        private TextView mPackageTagTextView;
        private TextView mUserCount;
        private TextView mDiscussionCount;
        private LinearLayout mCountsContainer;
        private LinearLayout mRatingContainer;
        private NetworkImageView mThumbnail;
        private RatingBar mRatingBar;
        private TextView mRatingLabel;

        public VideoViewHolder(View view) {
            super(view);
            mrp = view.findViewById(R.id.item_mrp);
            publisher = view.findViewById(R.id.course_item_publisher);
            discount = view.findViewById(R.id.item_discount);
            priceBtn = view.findViewById(R.id.buy_course_button);
            mTitle = view.findViewById(R.id.course_item_title);
            mPackageTagTextView = view.findViewById(R.id.package_label);
            mUserCount = view.findViewById(R.id.user_count);
            mDiscussionCount = view.findViewById(R.id.discussion_count);
            mCountsContainer = view.findViewById(R.id.user_count_container);
            mRatingContainer = view.findViewById(R.id.ratings_container);
            mThumbnail = view.findViewById(R.id.course_item_thumnail);
            mRatingBar = view.findViewById(R.id.avg_rating_bar);
            mRatingLabel = view.findViewById(R.id.rating_label);
        }

        /**
         * Every view is set on both branches of each condition because holders are recycled from
         * other courses.
         */
        public void bind(final BookEntity item, final int position, final OnItemClickListener listener) {

            // Paging is tried only when the last row is bound and no load is pending.
            if(closeToEnd(position) && !isLoading){
                loadMoreData();
            }
            mTitle.setText(item.getTitle());
            // Package rows show the course count with the package icon in the publisher slot;
            // other rows show the publisher with no icon.
            if(item.getCourseType().equalsIgnoreCase("package")) {
                mPackageTagTextView.setVisibility(View.VISIBLE);
                publisher.setText(mContext.getString(R.string.course_count,item.getCourseCountInPackage()));
                publisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable,null,null,null);
                publisher.setCompoundDrawablePadding(5);
            }else {
                mPackageTagTextView.setVisibility(View.GONE);
                publisher.setText(item.getPublisher());
                publisher.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                publisher.setCompoundDrawablePadding(0);
            }
            
            if(isFromDescriptionPage){
                if(item.isSample()){
                    priceBtn.setText(mContext.getString(R.string.preview));
                    priceBtn.setVisibility(View.VISIBLE);
                }else {
                    priceBtn.setVisibility(View.GONE);
                }
            }else {
                // Free when either the price or the MRP is the string "0"; the strike-through flag
                // is cleared so a recycled discounted row doesn't keep it.
                if(item.getPrice().equals("0") || item.getMrp().equals("0")){
                    mrp.setText("");
                    mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    discount.setText("");
                    priceBtn.setText("Free");
                }else if(Double.parseDouble(item.getDiscount())>0){
                    mrp.setText(mCurrencySymbol + item.getMrp());
                    mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    discount.setText("(" + Math.round(Double.parseDouble(item.getDiscount())) + "% off)");
                    priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, item.getPrice()));
                }else {
                    // With no discount the MRP is shown without strike-through and the button also
                    // uses the MRP.
                    mrp.setText(mCurrencySymbol + item.getMrp());
                    mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    discount.setText("");
                    priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, item.getMrp()));
                }
            }

            // Ratings need all three: the org setting, the item allowing reviews, and at least one
            // rating; the rating string is parsed to a float for the bar.
            if(isCourseRatingsAllowed && item.isAllowReview() && item.getTotalRatings() > 0) {
                mRatingLabel.setText(mContext.getString(R.string.rating_lable, item.getRating(), item.getTotalRatings()));
                mRatingBar.setRating(Float.parseFloat(item.getRating()));
                mRatingContainer.setVisibility(View.VISIBLE);
            }else {
                mRatingContainer.setVisibility(View.GONE);
            }
            String url = item.getThumbnailUrl();
            // A null or empty URL passes null, so the view drops the image URL a recycled row had
            // before.
            if (url != null && url.length() != 0) {
                mThumbnail.setImageUrl(url, imageLoader);
            } else {
                mThumbnail.setImageUrl(null, imageLoader);
            }

            // With a user count of 0 the whole counts row is hidden, including the discussion
            // count.
            if(item.getUserCount() > 0) {
                mUserCount.setText(String.valueOf(item.getUserCount()));
                mDiscussionCount.setText(String.valueOf(item.getDiscussionCount()));
                mCountsContainer.setVisibility(View.VISIBLE);
            }else {
                mCountsContainer.setVisibility(View.GONE);
            }

            mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });

            priceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adds to the cart except for a sample item on a description page, where the
                    // button is the preview; non-sample items there have the button hidden.
                    if(!isFromDescriptionPage || !item.isSample()) {
                        ShoppingCartUtil.addProductToCart(item, mContext,false);
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    /**
     * Appends the new page after the existing rows, creating the list first when it is null, then
     * rebinds every row.
     */
    public void upDateEntries(ArrayList<BookEntity> dataList){

        if(courseList != null) {
            courseList.addAll(dataList);
        }else {
            courseList = new ArrayList<>();
            courseList.addAll(dataList);
        }
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position){
        // True only for the last index, e.g. position 23 of 24 items.
        if((courseList.size() - 1) == position)
            return true;
        return false;
    }

    // Only request more when the last page was full (12 items per page)
    private void loadMoreData(){
        // For example, with a skip count of 12, 24 loaded items meet 12 + 12 and a request goes
        // out, while 20 items mean the last page came back short and paging stops.
        if(courseList.size() < (listener.getSkipCount() + 12)){
            return;
        }
        // Set before calling the listener so that rows bound while the load runs don't request the
        // same page again.
        isLoading = true;
        listener.loadMoreData(true);
    }
 }
