/*
 * Lists news feed items in a RecyclerView, with an optional native ad row in front. Whether the ad
 * row exists is fixed at construction from a utility check. When it does exist it takes position 0
 * and every item moves down one, so getItemViewType, getItemCount and onBindViewHolder all apply
 * the same offset. Each item row shows title, description and date, with buttons whose actions
 * depend on two flags: isFav switches the save button between saving to and deleting from the
 * fragment's database, and isLearn shows or hides the share and comment buttons. Taps on the row
 * itself go to the caller's listener.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.NewsDiscussionActivity;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.fragments.NewsFeedFragment;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class NewsListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private NewsFeedFragment mNewsFeedFragment;
    /**
     * Paging flags that callers read and set through the accessors below.
     */
    private boolean isLoading = false;
    private boolean isLastpage = false;
    /**
     * True when the list shows saved items, which turns the save button into a delete button.
     */
    private boolean isFav = false;
    private boolean isLearn = false;
    /**
     * Decided once in the constructor; refreshData does not check it again, so changing the ad
     * setting needs a new adapter.
     */
    private boolean isAdsOn = false;
    ArrayList<RSSItem> mRssItemList;

    // sections
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public interface OnItemClickListener {
        void onItemClick(RSSItem item);
    }

    private final OnItemClickListener listener;

    public NewsListAdapter2(Context context, ArrayList<RSSItem> list, NewsFeedFragment mNewsFeedFragment, boolean isFav, OnItemClickListener listener) {
        this.mRssItemList = list;
        this.mNewsFeedFragment = mNewsFeedFragment;
        this.listener = listener;
        this.isFav = isFav;
        this.mContext = context;

        if (Utility.isAdOnNews(this.mContext)) {
            isAdsOn = true;
        } else {
            isAdsOn = false;
        }

        // isLearn depends on the packageName string resource and stays false when that check
        // fails.
        if (context.getResources().getString(R.string.packageName).contains("learn"))
            isLearn = true;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public boolean isLastpage() {
        return isLastpage;
    }

    public void setLastpage(boolean lastpage) {
        isLastpage = lastpage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // getItemViewType yields only these two types, so the final null return is not reached.
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.rss_item_list_row, parent, false);
            return new NewsViewHolder(itemView);
        } else if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.news_fragment_native_ad_layout, parent, false);
            return new HeaderViewHolder(itemView);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With the ad row present, list index = position - 1: position 3 binds
        // mRssItemList.get(2). The header's position becomes -1, but its bind never reads it.
        if (isAdsOn) {
            int posMinus = position - 1;
            position = posMinus;
        }

        if (holder instanceof NewsViewHolder) {
            ((NewsViewHolder) holder).bind(mRssItemList.get(position), listener);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        // Without ads there is no header, and position 0 is an ordinary item.
        return isAdsOn && position == 0;
    }

    @Override
    public int getItemCount() {
        if (isAdsOn)
            return mRssItemList.size() + 1;

        return mRssItemList.size();
    }

    public void refreshData(ArrayList<RSSItem> items) {
        // Replaces the list reference and redraws every row; the ad setting stays as it was.
        this.mRssItemList = items;
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        return (mRssItemList.size() - 1) == position;
    }

    private void loadMoreData() {
        if (mNewsFeedFragment.mloadRSSFeedItems != null) {
            mNewsFeedFragment.mloadRSSFeedItems.cancel(true);
            loadData();
        } else {
            loadData();
        }
    }

    @SuppressLint("NewApi")
    private void loadData() {
        isLoading = true;
        mNewsFeedFragment.new loadRSSFeedItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private NativeExpressAdView adView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            adView = (NativeExpressAdView) itemView.findViewById(R.id.adView);
        }

        public void bind() {
            // When offline or with ads off the ad view is set to GONE, so it takes up no height in
            // the row.
            if (Utility.isInternetConnected(mContext) && isAdsOn) {
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("B2F6EFE303420515A9D899113A43FF30").build();
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
    }

    private class NewsViewHolder extends RecyclerView.ViewHolder {

        TextView description;
        TextView title;
        TextView date;
        Button addToFav;
        Button commentBtn, shareBtn;

        public NewsViewHolder(View view) {
            super(view);
            description = (TextView) view.findViewById(R.id.news_description);
            title = (TextView) view.findViewById(R.id.news_title);
            date = (TextView) view.findViewById(R.id.pub_date);
            addToFav = (Button) view.findViewById(R.id.news_add_to_fav);
            commentBtn = (Button) view.findViewById(R.id.news_comment);
            shareBtn = (Button) view.findViewById(R.id.news_share);

        }

        /**
         * Runs on every bind, so all listeners set here replace those left from the holder's
         * previous item.
         */
        public void bind(final RSSItem item, final OnItemClickListener listener) {

            if (isFav) {
                addToFav.setText(mContext.getString(com.artifex.mupdfdemo.R.string.delete));
                addToFav.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_delete), null, null, null);
            } else {
                addToFav.setText(mContext.getString(com.artifex.mupdfdemo.R.string.save));
                addToFav.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_download), null, null, null);
            }

            // INVISIBLE keeps the buttons' space, so the row layout is the same whether they show
            // or not.
            if (isLearn) {
                shareBtn.setVisibility(View.VISIBLE);
                commentBtn.setVisibility(View.VISIBLE);
            } else {
                commentBtn.setVisibility(View.INVISIBLE);
                shareBtn.setVisibility(View.INVISIBLE);
            }

            description.setText(item.getDescription());
            title.setText(item.getTitle());
            date.setText(item.getPubdate());

            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utility.isInternetConnected(mContext)) {
                        BranchUtil mBranchUtil = new BranchUtil();
                        // The context is cast to Activity here, so sharing needs the adapter to
                        // have been given an Activity context.
                        mBranchUtil.shareNewsLink((Activity) mContext, item.getLink(), item.getTitle(), item.getCleanRegex(), item.getPubdate());
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            addToFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFav) {
                        // The delete key is the offline copy's file name minus its last five
                        // characters: ".../abc.html" becomes "abc.html" and then "abc"; items in
                        // this mode need an offline URI.
                        String offlineUri = item.getOfflineUri();
                        String fileName = offlineUri.substring(offlineUri.lastIndexOf("/") + 1);
                        fileName = fileName.substring(0, fileName.length() - 5);
                        mNewsFeedFragment.removeNewsFromDb(fileName);
                    } else {
                        mNewsFeedFragment.saveNewsInDb(item);
                    }
                }
            });

            commentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utility.isInternetConnected(mContext)) {
                        // Opens the discussion screen for this article, passing its link and title
                        // as extras.
                        Intent in = new Intent(mContext, NewsDiscussionActivity.class);
                        in.putExtra("page_url", item.getLink());
                        in.putExtra("page_title", item.getTitle());
                        mContext.startActivity(in);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }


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

    @Override
    public long getItemId(int position) {
        // Ids equal adapter positions, so with ads on they count the ad row too.
        return position;
    }
}
