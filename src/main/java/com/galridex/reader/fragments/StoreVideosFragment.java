/*
 * Shows a store screen for videos as a vertical list: its first row is a strip of category tags
 * fetched from the server, and every later row is a horizontal strip of items for one category
 * read from the saved organization response. Each row owns a HorizontalAdapter that pages in 12
 * items at a time through an AsyncTask when its last item is bound. The paging position and
 * loading flag live on the row's StoreHomeEntity, so they survive holder reuse. Tapping a tag, a
 * "more" button or a thumbnail starts another activity with extras taken from the tapped entity.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.listeners.StoreOverflowMenuIconClickListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreVideosFragment extends Fragment {

    /**
     * Set in onAttach and used for toasts, layout managers and starting the video detail activity.
     */
    private Activity mActivity;
    private Bundle mArgs;

    ApplicationLevel mApp;
    private ImageLoader imageLoader;
    /**
     * Prefix for every price shown; it is empty until onActivityCreated reads the resource.
     */
    private String mCurrencySymbol = "";
    /**
     * Stays null unless the session requires a country code; while null, the "country" parameter
     * is left out of paging requests.
     */
    private String mCountryCode;
    private SessionUtility prefs;

    private RecyclerView mStoreHomeScreenRecyclerView;
    private VerticalAdapter mVerticalAdapter;
    private ProgressBar mProgressBar;

    /**
     * Sent as "type" in both the paging and the category requests; a thumbnail tap opens the
     * detail screen only while this equals "videos", ignoring case.
     */
    private String mType = "videos";
    private int mLevel = 0;

    /**
     * One entry per category row; the vertical adapter holds this same list object, so row i + 1
     * shows entry i.
     */
    private ArrayList<StoreHomeEntity> BS_ITEM_LIST = new ArrayList<StoreHomeEntity>();

    /**
     * mApp must be set here because onActivityCreated reads the image loader from it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.store_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.store_progress_bar);


        mStoreHomeScreenRecyclerView = (RecyclerView) view.findViewById(R.id.store_home_vertical_list);
        mStoreHomeScreenRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));

        return view;
    }


    /**
     * The image loader, currency symbol and prefs must be ready before the adapter is attached,
     * because binding a row uses them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Store");
        imageLoader = mApp.getImageLoader();
        mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        prefs = SessionUtility.getInstance(getActivity());
        if (prefs.isCountryCodeRequired()) {
            mCountryCode = prefs.getCountryCode();
        }
        mArgs = getArguments();

            // The list is built only while empty, so when the view is recreated on the same
            // fragment instance the rows keep their parsed categories and any items already paged
            // in.
            if (BS_ITEM_LIST.size() == 0) {
                JSONArray resposneArray = new JSONArray();
                // If reading or parsing fails partway, the exception is swallowed and only the
                // entries added before the failure are kept; with none, the list shows just the
                // header.
                try {
                   JSONObject responseObj = prefs.getOrgResponseJson();
                    JSONArray categoryArray = responseObj.getJSONArray("storeVideosCategories");
                    for (byte i = 0; i < categoryArray.length(); i++) {
                        StoreHomeEntity entity = Utility.parseStoreUrl(categoryArray.getJSONObject(i), "videos");
                        BS_ITEM_LIST.add(entity);
                    }


                } catch (Exception e) {
                }
            }


        // Attached even when the list is empty, so the header row still loads its category tags.
        mVerticalAdapter = new VerticalAdapter(BS_ITEM_LIST);
        mStoreHomeScreenRecyclerView.setAdapter(mVerticalAdapter);
        }


    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the support library's private child fragment manager so it is recreated on the next attach
        try {
            // If Fragment has no field by this name, the exception is rethrown unchecked and the
            // detach fails with a crash.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.get(this); // no longer set to null: AndroidX's performDetach replaces the child manager itself and throws on null

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


    /**
     * Position 0 is the tag header and positions 1 to n map to mDataList entries 0 to n - 1, so
     * the count is always one more than the list size.
     */
    private class VerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<StoreHomeEntity> mDataList;

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        public VerticalAdapter(ArrayList<StoreHomeEntity> list) {
            mDataList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = parent.getContext();

            if (viewType == TYPE_HEADER) {

                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_header, parent, false);
                return new HeaderViewHolder(headerView);


            } else if (viewType == TYPE_ITEM) {


                View horizontalListView = LayoutInflater.from(context).inflate(R.layout.store_home_gridview_item, parent, false);
                return new HorizontalListViewHolder(horizontalListView);

            }

            // Only reached for a view type other than the two that getItemViewType returns.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof HorizontalListViewHolder) {
                // Shifts past the header, for example adapter position 3 shows list entry 2; kept
                // final so the click listener below can read it.
                final int pos = position - 1;

                HorizontalListViewHolder hlHolder = (HorizontalListViewHolder) holder;
                hlHolder.title.setText(mDataList.get(pos).getTitle());
                // May start a background fetch when this category has no items yet.
                hlHolder.horizontalAdapter.setData(mDataList.get(pos));


                // A new listener is set on each bind so it always reads the entry for the position
                // now bound.
                hlHolder.mMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent homeIntent = new Intent(getActivity(), StoreEndLevelItemListActivity.class);
                        // The item JSON is passed empty; the receiving screen gets the category's
                        // type, query, level and sort fields instead.
                        homeIntent.putExtra("HOME_ITEMS_JSON", "");
                        homeIntent.putExtra("ITEMS_TYPE", mDataList.get(pos).getType());
                        homeIntent.putExtra("ITEMS_TITLE", mDataList.get(pos).getTitle());
                        homeIntent.putExtra("QUERY_DATA", mDataList.get(pos).getQueryData());
                        homeIntent.putExtra("ITEM_LEVEL", mDataList.get(pos).getLevel());
                        homeIntent.putExtra("SORT_BY", mDataList.get(pos).getSortBy());
                        homeIntent.putExtra("SORT_DIR", mDataList.get(pos).getSortDir());
                        homeIntent.putExtra("FILTER_LABEL", mDataList.get(pos).getFilterLabel());
                        startActivity(homeIntent);
                    }
                });

            } else if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                // setData fetches only while the tag list is empty, so rebinding the header after
                // a non-empty result does not request again.
                headerViewHolder.tagsAdapter.setData();
            }

        }

        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position))
                return TYPE_HEADER;

            return TYPE_ITEM;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }


        @Override
        public int getItemCount() {
            return mDataList.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row owns its own HorizontalAdapter and registers itself as that adapter's hide
         * delegate, so the adapter can hide this row's spinner.
         */
        private class HorizontalListViewHolder extends RecyclerView.ViewHolder implements HideProgressListener {

            private TextView title;
            private Button mMoreBtn;
            private RecyclerView horizontalList;
            private ProgressBar secondryProgressBar;

            private HorizontalAdapter horizontalAdapter;

            public HorizontalListViewHolder(View itemView) {
                super(itemView);
                Context context = itemView.getContext();
                title = (TextView) itemView.findViewById(R.id.store_category_title);
                mMoreBtn = (Button) itemView.findViewById(R.id.store_category_view_more_btn);
                secondryProgressBar = (ProgressBar) itemView.findViewById(R.id.secondary_progress_bar);
                horizontalList = (RecyclerView) itemView.findViewById(R.id.item_horizontal_list);
                horizontalList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                // Keeps the inner horizontal list out of the outer list's nested scrolling.
                horizontalList.setNestedScrollingEnabled(false);
                horizontalAdapter = new HorizontalAdapter();
                horizontalAdapter.setHideDelegate(this);
                horizontalList.setAdapter(horizontalAdapter);
            }

            /**
             * Called from HorizontalAdapter's bind whenever the bound item is not one that
             * triggers a fetch.
             */
            @Override
            public void hide() {
                secondryProgressBar.setVisibility(View.GONE);
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            private RecyclerView tagsViewList;
            private CategoriesAdapter tagsAdapter;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                Context context = itemView.getContext();

                tagsViewList = (RecyclerView) itemView.findViewById(R.id.tags_horizontal_list);
                tagsViewList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                tagsAdapter = new CategoriesAdapter();
                tagsViewList.setAdapter(tagsAdapter);
            }
        }
    }

    /**
     * Shows the items of one StoreHomeEntity; because row holders are reused, setData may switch
     * it to another entity at any time.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TaskDelegate {

        /**
         * The entity whose items are shown; it also carries the skip counter and loading flag used
         * for paging.
         */
        StoreHomeEntity item;
        HideProgressListener hideDelegate;
        private LoadHorizontalData mLoadHorizontalData;
        private ArrayList<BookEntity> mStoreEntityList = new ArrayList<BookEntity>();

        void setHideDelegate(HideProgressListener delegate) {
            hideDelegate = delegate;
        }

        /**
         * Only reached from a finished task whose captured entity is still this adapter's item.
         */
        @Override
        public void onTaskFisnishGettingData(ArrayList<BookEntity> list) {
            addData(list);
        }

        /**
         * Shows the entity's current items at once, or tries to load a page when there are none;
         * loadMoreData still applies its own guard, so whether a fetch starts depends on the
         * entity's skip value.
         */
        public void setData(StoreHomeEntity item) {
            mStoreEntityList = item.getItemList();
            this.item = item;
            if (mStoreEntityList.size() == 0) {
                loadMoreData();
            } else {
                notifyDataSetChanged();
            }

        }

        /**
         * A null list, sent when a request fails, adds nothing but still refreshes the view.
         */
        public void addData(ArrayList<BookEntity> list) {
            if (list != null) {
                mStoreEntityList.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_video_grid_view_item, parent, false);
            ItemViewHolder itemViewHolder = new ItemViewHolder(view);
            return itemViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // Binding the last item triggers the next page unless one is already loading; the
            // small spinner is shown only if loadMoreData actually started a load, for example
            // when 12 items are shown and position 11 is bound.
            if (closeToEnd(position) && !item.isLoading()) {
                loadMoreData();
                if (item.isLoading()) {
                    itemHolder.smallProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                // Any other bind hides both the row's spinner and this item's spinner, since the
                // holder may have shown one before.
                hideDelegate.hide();
                itemHolder.smallProgressBar.setVisibility(View.GONE);
            }

            itemHolder.mTitle.setText(mStoreEntityList.get(position).getTitle());
            // Both price and MRP non-"0" with a positive discount shows the struck MRP plus the
            // price, for example MRP "500", price "400", discount "20" gives a struck symbol+500
            // and symbol+400; no discount shows the plain MRP and empty price; either value "0"
            // shows the free label.
            if (!mStoreEntityList.get(position).getPrice().equals("0") && !mStoreEntityList.get(position).getMrp().equals("0")) {
                if (Double.parseDouble(mStoreEntityList.get(position).getDiscount()) > 0) {
                    itemHolder.mrp.setText(mCurrencySymbol + mStoreEntityList.get(position).getMrp());
                    itemHolder.mrp.setPaintFlags(itemHolder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    itemHolder.price.setText(mCurrencySymbol + mStoreEntityList.get(position).getPrice());
                } else {
                    itemHolder.mrp.setText(mCurrencySymbol + mStoreEntityList.get(position).getMrp());
                    // The strike flag is cleared on purpose because reused holders may still carry
                    // it from an earlier discounted item.
                    itemHolder.mrp.setPaintFlags(itemHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    itemHolder.price.setText("");
                }
            } else {
                itemHolder.mrp.setText("");
                itemHolder.mrp.setPaintFlags(itemHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                itemHolder.price.setText(StoreVideosFragment.this.getString(R.string.FREE));
            }
            itemHolder.mThumbnail.setImageUrl(mStoreEntityList.get(position).getThumbnailUrl(), imageLoader);
            itemHolder.mThumbnailTitle.setText(mStoreEntityList.get(position).getTitle());

            // A non-empty question count replaces the publisher line with the formatted count.
            if (!(mStoreEntityList.get(position).getTotalQuestionCount() == null || mStoreEntityList.get(position).getTotalQuestionCount().length() <= 0)) {
                itemHolder.mPublisher.setText(StoreVideosFragment.this.getString(R.string.question_count, mStoreEntityList.get(position).getTotalQuestionCount()));
            } else {
                itemHolder.mPublisher.setText(mStoreEntityList.get(position).getPublisher());
            }
            // The thumbnail's click handler reads this position back; the overflow icon carries
            // the entity itself as its tag.
            itemHolder.mThumbnail.setTag(Integer.valueOf(position));
            itemHolder.mOverflowMenuIcon.setTag(mStoreEntityList.get(position));
        }


        @Override
        public int getItemCount() {
            return mStoreEntityList.size();
        }


        /**
         * True only for the last index, for example position 11 when 12 items are held.
         */
        private boolean closeToEnd(int position) {
            if (mStoreEntityList.size() - 1 == position) {
                return true;
            }
            return false;
        }

        private void loadMoreData() {
            // Only fetch the next page when the previous page came back full
            if (item.isLoading() || mStoreEntityList.size() < item.getSkip() + 12) {
                return;
            }

            // The flag is set before the task starts so that binds in the meantime do not start a
            // second load.
            item.setIsLoading(true);

            if (mLoadHorizontalData != null) {
                // A cancelled task runs onCancelled instead of onPostExecute, which rolls back its
                // skip increase.
                mLoadHorizontalData.cancel(true);
            }
            mLoadHorizontalData = new LoadHorizontalData();
            mLoadHorizontalData.setDelegate(HorizontalAdapter.this);
            mLoadHorizontalData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        /**
         * Captures the entity when it is created, so a later setData on the adapter does not
         * change which entity this task pages or updates.
         */
        private class LoadHorizontalData extends AsyncTask<String, String, ArrayList<BookEntity>> {
            TaskDelegate delegate;
            private final StoreHomeEntity item = HorizontalAdapter.this.item;

            void setDelegate(TaskDelegate delegate) {
                this.delegate = delegate;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground, so the request sends the advanced
                // skip value.
                item.setSkip(item.getSkip() + 12);
            }

            @Override
            protected ArrayList<BookEntity> doInBackground(String... args) {
                // The default status is not 200. If the request throws, null is returned so that
                // onPostExecute shows the error message.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> dataList = new HashMap<String, String>();
                dataList.put("type", mType);
                dataList.put("limit", "" + 12);
                dataList.put("skip", "" + item.getSkip());
                dataList.put("isVerticalFilters", "false");
                dataList.put("queryData", item.getQueryData());
                dataList.put("categoryLevel", item.getLevel() + "");
                dataList.put("sortBy", item.getSortBy());
                dataList.put("sortDir", item.getSortDir());
                if (mCountryCode != null) {
                    dataList.put("country", mCountryCode);
                }
                try {
                    response = ApiClient.doGetRequest("/bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters", dataList);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                ArrayList<BookEntity> itemList = new ArrayList<BookEntity>();
                // A non-200 status returns an empty list rather than null, so no error toast is
                // shown; a JSON error keeps the items parsed before it.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject responseObj = new JSONObject(response.getResponse());
                        JSONArray resultArray = responseObj.getJSONObject("sub-home").getJSONArray("data");
                        for (byte j = 0; j < resultArray.length(); j++) {
                            itemList.add(Utility.parseProductResponse(resultArray.getJSONObject(j), mType, mCountryCode));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return itemList;
            }


            @Override
            protected void onPostExecute(ArrayList<BookEntity> result) {
                // Every completed page load reveals the main list and hides the fragment's main
                // spinner.
                mStoreHomeScreenRecyclerView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                if (result == null) {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }

                // Clears the flag on the captured entity, so the next bind of its last item can
                // page again.
                if (item.isLoading()) {
                    item.setIsLoading(false);
                }
                // If the holder now shows another entity, the results are appended straight to the
                // captured entity's list so they appear when that row is bound again.
                if (delegate != null && item == HorizontalAdapter.this.item) {
                    delegate.onTaskFisnishGettingData(result);
                } else if (result != null) {
                    item.getItemList().addAll(result);
                }
            }

            /**
             * Undoes the skip increase from onPreExecute and clears the loading flag so a later
             * bind can retry the same page.
             */
            @Override
            protected void onCancelled(ArrayList<BookEntity> result) {
                item.setSkip(item.getSkip() - 12);
                item.setIsLoading(false);
            }
        }

        /**
         * Each item holder sets its click listeners once; the listeners read the item to act on
         * from view tags set at bind time.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder {

            private TextView mTitle;
            private TextView mrp, price;
            private TextView mThumbnailTitle;
            private TextView mPublisher;
            private NetworkImageView mThumbnail;
            private ImageView mOverflowMenuIcon;
            private ProgressBar smallProgressBar;

            public ItemViewHolder(View itemView) {
                super(itemView);
                mrp = (TextView) itemView.findViewById(R.id.mrp_store_item);
                price = (TextView) itemView.findViewById(R.id.price_store_item);
                mThumbnailTitle = (TextView) itemView.findViewById(R.id.thumbnail_title);
                mTitle = (TextView) itemView.findViewById(R.id.store_item_title);
                mPublisher = (TextView) itemView.findViewById(R.id.thumbnail_publisher);
                mThumbnail = (NetworkImageView) itemView.findViewById(R.id.img_store_item);
                mOverflowMenuIcon = (ImageView) itemView.findViewById(R.id.store_item_overflow_menu);
                smallProgressBar = (ProgressBar) itemView.findViewById(R.id.small_progress_bar);

                mOverflowMenuIcon.setOnClickListener(new StoreOverflowMenuIconClickListener(mActivity));
                mThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Position stored on the thumbnail by onBindViewHolder.
                        int pos = (int) view.getTag();
                        if (mType.equalsIgnoreCase("videos")) {
                            BookEntity entity = mStoreEntityList.get(pos);
                            Intent videoDetailIntent = new Intent(mActivity, StoreVideoDetailActivity.class);
                            videoDetailIntent.putExtra("VIDEO_WEB_URL", entity.getWebUrlId());
                            mActivity.startActivity(videoDetailIntent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fills the header's tag strip; tags are fetched once and tapping one opens the category
     * screen for that tag.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CategoryDelegate {

        private LoadCategoryDataTask mLoadCategories;
        private ArrayList<StoreCategoryEntity> mCategoryList = new ArrayList<StoreCategoryEntity>();

        @Override
        public void onTaskFisnishGettingData(ArrayList<StoreCategoryEntity> list) {
            addData(list);
        }

        public void setData() {
            if (mCategoryList.size() == 0) {
                loadCategoryData();
            }

        }

        public void addData(ArrayList<StoreCategoryEntity> list) {
            if (list != null) {
                mCategoryList.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_category_tags_view, parent, false);
            CategoryViewHolder itemViewHolder = new CategoryViewHolder(view);
            return itemViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder catHolder = (CategoryViewHolder) holder;

            final StoreCategoryEntity categoryEntity = mCategoryList.get(position);

            catHolder.tag.setText(categoryEntity.getTitle());

            catHolder.tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent homeIntent = new Intent(getActivity(), StoreCategoryActivity.class);
                    homeIntent.putExtra("ITEM_TYPE", mType);
                    homeIntent.putExtra("ITEM_LEVEL", categoryEntity.getLevel());
                    homeIntent.putExtra("ITEM_TITLE", categoryEntity.getTitle());
                    homeIntent.putExtra("QUERY_DATA", categoryEntity.getQueryData());
                    homeIntent.putStringArrayListExtra("BREAD_CRUM", categoryEntity.getBreadCrum());
                    getActivity().startActivity(homeIntent);
                }
            });
        }


        @Override
        public int getItemCount() {
            return mCategoryList.size();
        }

        /**
         * Cancels any earlier category task so only the newest one updates the list.
         */
        private void loadCategoryData() {
            if (mLoadCategories != null) {
                mLoadCategories.cancel(true);
            }
            mLoadCategories = new LoadCategoryDataTask();
            mLoadCategories.setDelegate(CategoriesAdapter.this);
            mLoadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        private class LoadCategoryDataTask extends AsyncTask<String, String, ArrayList<StoreCategoryEntity>> {
            CategoryDelegate delegate;

            private void setDelegate(CategoryDelegate delegate) {
                this.delegate = delegate;
            }

            /**
             * Asks for level-0 categories with an empty query; if the request throws, the default
             * status stays and an empty list is returned.
             */
            @Override
            protected ArrayList<StoreCategoryEntity> doInBackground(String... args) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> dataList = new HashMap<String, String>();
                JSONObject queryObj = new JSONObject();
                dataList.put("type", mType);
                dataList.put("queryData", queryObj.toString());
                dataList.put("level", "0");
                try {
                    response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level", dataList);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ArrayList<StoreCategoryEntity> itemList = new ArrayList<StoreCategoryEntity>();
                if (response.getStatusCode() == 200) {
                    try {


                        JSONArray result = new JSONArray(response.getResponse());

                        // With a single top-level category, fetch its second-level categories as well
                        if (result.length() == 1) {
                            ArrayList<String> bcList = new ArrayList<String>();
                            bcList.add(result.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            queryObj.put("galridex:resource.galridex:filter1", result.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            dataList.put("queryData", queryObj.toString());
                            dataList.put("level", "1");
                            // If this request throws, the outer catch ends parsing and the items
                            // added so far are still returned.
                            ServiceResponse response2 = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level", dataList);
                            if (response2.getStatusCode() == 200) {
                                result = new JSONArray(response2.getResponse());
                                // Second-level tags are added only when there are at least two of
                                // them.
                                if (result.length() > 1) {
                                    for (int j = 0; j < result.length(); j++) {
                                        String title = result.getJSONObject(j).getJSONObject("_id").getString("galridex:resource.galridex:filter2");
                                        // Titles that are empty or read as the text "{}" or "null"
                                        // are skipped.
                                        if (!(title.isEmpty() || title == null || title.equals("{}") || title.equals("null"))) {
                                            StoreCategoryEntity item = new StoreCategoryEntity();
                                            item.setTitle(title);
                                            item.setBreadCrum(bcList);
                                            item.setQueryData(queryObj.toString());
                                            // Second-level tags carry the parent's breadcrumb and
                                            // the filter query so the category screen can narrow
                                            // to them.
                                            item.setLevel(2);
                                            item.setCount(result.getJSONObject(j).getInt("count"));
                                            itemList.add(item);
                                        }
                                    }
                                }
                            }
                        }

                        // Reads whichever array result now holds: the level-0 array, or the
                        // level-1 array when the second request returned 200.
                        for (int i = 0; i < result.length(); i++) {
                            String title = result.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter1");
                            if (!(title.isEmpty() || title == null || title.equals("{}") || title.equals("null"))) {
                                StoreCategoryEntity item = new StoreCategoryEntity();
                                item.setTitle(title);
                                item.setBreadCrum(new ArrayList<String>());
                                item.setQueryData("");
                                // Top-level tags carry an empty breadcrumb and an empty query.
                                item.setLevel(1);
                                item.setCount(result.getJSONObject(i).getInt("count"));
                                itemList.add(item);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return itemList;
            }


            /**
             * Passes even an empty result on, so addData still refreshes the strip.
             */
            @Override
            protected void onPostExecute(ArrayList<StoreCategoryEntity> result) {
                if (delegate != null) {
                    delegate.onTaskFisnishGettingData(result);
                }
            }
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {

            private final TextView tag;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                tag = (TextView) itemView.findViewById(R.id.store_category_tag_text);
            }
        }
    }

    /**
     * Receives a page of items on the main thread; the list is null when the request threw.
     */
    private interface TaskDelegate {
        void onTaskFisnishGettingData(ArrayList<BookEntity> list);
    }

    /**
     * Receives the parsed category tags on the main thread.
     */
    private interface CategoryDelegate {
        void onTaskFisnishGettingData(ArrayList<StoreCategoryEntity> list);
    }

    /**
     * Implemented by each row holder to hide its spinner once items are shown.
     */
    private interface HideProgressListener{
        void hide();
    }
}
