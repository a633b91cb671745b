/*
 * Binds a package's assessments into grid cells that show the publisher, the title and a thumbnail
 * fetched with the app-wide Volley ImageLoader. upDateEntries replaces the list and redraws every
 * cell. A null list counts as empty.
 */
package com.galridex.reader.adapters;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentEntity;

import java.util.ArrayList;

public class StorePackageDetailPageAssessmentListAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = StorePackageDetailPageAssessmentListAdapter.class
            .getSimpleName();
    private ArrayList<AssessmentEntity> assessmentList;
    private ImageLoader imageLoader;

    public StorePackageDetailPageAssessmentListAdapter(ArrayList<AssessmentEntity> assessmentList) {
        this.assessmentList = assessmentList;
        // Taken once from ApplicationLevel and reused for every bind.
        imageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookstore_package_detail_page_gridview_item, parent, false);
        return new SpViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SpViewHolder viewHolder = (SpViewHolder) holder;
        viewHolder.publisher.setText(assessmentList.get(position).getPublisher());
        viewHolder.title.setText(assessmentList.get(position).getTitle());
        // The placeholder is set before the URL so that it shows while the image loads and
        // whenever there is no URL.
        viewHolder.thumbnail.setDefaultImageResId(R.drawable.book_background);
        final String url = assessmentList.get(position).getThumbnailUrl();
        // Null and empty URLs both take the else branch. Passing null clears any image that a
        // recycled cell held from its earlier binding, which leaves the placeholder showing.
        if (url != null && url.length() != 0) {
            viewHolder.thumbnail.setImageUrl(url, imageLoader);
        } else {
            viewHolder.thumbnail.setImageUrl(null, imageLoader);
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
        // An adapter built with a null list shows nothing until upDateEntries supplies a list.
        if (assessmentList != null) {
            return assessmentList.size();
        } else {
            return 0;
        }
    }

    /**
     * Keeps the passed list itself and redraws all cells.
     */
    public void upDateEntries(ArrayList<AssessmentEntity> assessmentList) {
        this.assessmentList = assessmentList;
        notifyDataSetChanged();
    }
}
