/*
 * Binds the books of one package tab into grid cells that show the publisher, the title and a
 * Volley-loaded thumbnail. The thumbnail's size depends on the tab type given at construction.
 * updateItems takes a raw list and upDateEntries a typed one; both replace the list and redraw
 * every cell. A null list counts as empty.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class StorePackageDetailPageBookListAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<BookEntity> bookList;
    private ImageLoader imageLoader;
    private Context mContext;
    /**
     * The tab type. "courses" in any letter case selects the wide thumbnail, and any other value
     * selects the narrow one.
     */
    private String mType;

    public StorePackageDetailPageBookListAdapter(Context context, ArrayList<BookEntity> bookList, String type) {
        this.bookList = bookList;
        this.mType = type;
        this.mContext = context;
        imageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    /** Shows this list of books (BookListFragment, once its load ends). */
    @SuppressWarnings("unchecked")
    public void updateItems(ArrayList items) {
        // The raw list is assigned unchecked. onBindViewHolder reads its entries as BookEntity, so
        // the list must hold BookEntity objects.
        bookList = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookstore_package_detail_page_gridview_item, parent, false);
        return new SpViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        SpViewHolder spViewHolder = (SpViewHolder) holder;
        spViewHolder.publisher.setText(bookList.get(position).getPublisher());
        spViewHolder.title.setText(bookList.get(position).getTitle());


        // Both branches set width and height on every bind, so a recycled cell never keeps a size
        // from another type. Courses get 105 by 70 and all other types 50 by 70, each value passed
        // through Utility.pixelsToDip.
        if (mType.equalsIgnoreCase("courses")) {
            spViewHolder.thumbnail.getLayoutParams().width = Utility.pixelsToDip(mContext, 105);
            spViewHolder.thumbnail.getLayoutParams().height = Utility.pixelsToDip(mContext, 70);
        } else {
            spViewHolder.thumbnail.getLayoutParams().width = Utility.pixelsToDip(mContext, 50);
            spViewHolder.thumbnail.getLayoutParams().height = Utility.pixelsToDip(mContext, 70);
        }

        final String url = bookList.get(position).getThumbnailUrl();

        // A null or empty URL sets null, which clears an image left from the cell's earlier
        // binding. No placeholder resource is set in this adapter.
        if (url != null && url.length() > 0) {
            spViewHolder.thumbnail.setImageUrl(url, imageLoader);
        } else {
            spViewHolder.thumbnail.setImageUrl(null, imageLoader);
        }
    }

    private class SpViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView thumbnail;
        TextView publisher;
        TextView title;

        public SpViewHolder(View itemView) {
            super(itemView);
            publisher = (TextView) itemView.findViewById(R.id.bs_package_item_publisher);
            title = (TextView) itemView.findViewById(R.id.bs_package_item_title);
            thumbnail = (NetworkImageView) itemView.findViewById(R.id.bs_package_item_thumnail);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero cells until a list is supplied through either update method.
        if (bookList != null) {
            return bookList.size();
        } else {
            return 0;
        }
    }

    public void upDateEntries(ArrayList<BookEntity> bookList) {
        this.bookList = bookList;
        notifyDataSetChanged();
    }
}
