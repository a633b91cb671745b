/*
 * Lists RSS blog items with title, description, publication date and an optional cover image. The
 * cover is fetched through the app-wide Volley ImageLoader from a URL built from the org domain
 * string resource and the item id. Tapping a row passes the bound RSSItem to the
 * OnItemClickListener given to the constructor. Every row's bottom action container and divider
 * are hidden on each bind.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.RSSItem;

import java.util.ArrayList;

public class BlogsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private ArrayList<RSSItem> mRssItemList;
    private ImageLoader mImageLoader;
    private Context mContext;
    private final OnItemClickListener listener;
    private String orgDomainName;

    public BlogsListAdapter(Context context, ArrayList<RSSItem> list, OnItemClickListener listener) {
        this.mContext = context;
        this.mRssItemList = list;
        this.listener = listener;
        // One ImageLoader is taken from the ApplicationLevel singleton and reused by every row's
        // NetworkImageView.
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
        // The domain is read from resources once, at construction, and reused for every cover URL.
        orgDomainName = context.getResources().getString(R.string.org_domain_name);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item_list_row, parent,false);
        return new BlogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         ((BlogViewHolder)holder).bind(mRssItemList.get(position));
    }

    @Override
    public int getItemCount() {
        return mRssItemList.size();
    }

    @Override
    public long getItemId(int position) {
       // Ids equal positions, so they shift whenever items are inserted or reordered.
       return position;
    }

    /**
     * The new list replaces the old reference, and every visible row is rebound.
     */
    public void refreshData(ArrayList<RSSItem> list){
        this.mRssItemList = list;
        notifyDataSetChanged();
    }

    private class BlogViewHolder extends RecyclerView.ViewHolder {
        TextView description;
        TextView title;
        TextView date;
        Button addToFav;
        Button commentBtn;
        Button shareBtn;
        View devider;
        NetworkImageView thumbnail;
        LinearLayout bottomContainer;


        public BlogViewHolder(View itemView) {
            super(itemView);
            description = (TextView) itemView.findViewById(R.id.news_description);
            title = (TextView) itemView.findViewById(R.id.news_title);
            date = (TextView) itemView.findViewById(R.id.pub_date);
            addToFav = (Button) itemView.findViewById(R.id.news_add_to_fav);
            commentBtn = (Button) itemView.findViewById(R.id.news_comment);
            shareBtn = (Button) itemView.findViewById(R.id.news_share);
            devider = itemView.findViewById(R.id.news_devider);
            thumbnail = (NetworkImageView) itemView.findViewById(R.id.thumbnail);
            bottomContainer = (LinearLayout) itemView.findViewById(R.id.bottom_container);
        }

        public void bind(final RSSItem item) {
            // The bottom container and divider are set to GONE for every item, whatever its
            // contents.
            bottomContainer.setVisibility(View.GONE);
            devider.setVisibility(View.GONE);
            description.setText(item.getDescription());
            title.setText(item.getTitle());
            date.setText(item.getPubdate());
            if(item.isCover()) {
                thumbnail.setImageUrl("https://" + orgDomainName + "/blog/" + item.getId() + "/cover", mImageLoader);
                thumbnail.setVisibility(View.VISIBLE);
            }else{
                // Hiding the thumbnail when there is no cover keeps a recycled row from showing
                // another item's image.
                thumbnail.setVisibility(View.GONE);
            }

            // The listener is reattached on each bind and captures this bind's item, so a tap
            // always reports the item currently shown in the row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }
    public interface OnItemClickListener {
        void onItemClick(RSSItem item);
    }



}
