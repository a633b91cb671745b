/*
 * Shows filter options for StoreFiltersActivity, one row per FiltersEntity, each with a "label
 * (count)" text and a checkbox. Tapping either the checkbox or the text changes the entity's
 * checked state in the shared list and reports it to the activity through addRemoveTags. The
 * "price" type works as a single choice: every entry is cleared, the tapped one gets the opposite
 * of its old state, and all rows rebind. Other types toggle one entry at a time. updateData
 * replaces both the list and the filter type.
 */
package com.galridex.reader.adapters;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreFiltersActivity;
import com.galridex.reader.entities.FiltersEntity;

import java.util.ArrayList;

public class StoreFilterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<FiltersEntity> mData;
    private StoreFiltersActivity mActivity;
    private String filterType;

    public StoreFilterListAdapter(StoreFiltersActivity activity, ArrayList<FiltersEntity> data, String method) {
        mData = data;
        filterType = method;
        mActivity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, final int position) {
        final FilterViewHolder holder = (FilterViewHolder) genericHolder;
        holder.filterTextView.setText(mActivity.getString(R.string.title_with_count2, mData.get(position).getLabel(),
                mData.get(position).getCount()));
        holder.filterCheckBox.setChecked(mData.get(position).isChecked());
        holder.filterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: B is unchecked and A is checked; tapping B clears all entries, sets B,
                // and reports B as added. Tapping B again leaves nothing selected.
                if (filterType.equals("price")) {
                    boolean checked = mData.get(position).isChecked();
                    clearAllCheckBoxes();
                    mData.get(position).setChecked(!checked);
                    mActivity.addRemoveTags("price", mData.get(position).getLabel(), !checked, position);
                    notifyDataSetChanged();
                } else {
                    // Changes only this entry and sets the checkbox directly, so no full rebind is
                    // needed.
                    mData.get(position).toggleChecked();
                    holder.filterCheckBox.setChecked(mData.get(position).isChecked());
                    mActivity.addRemoveTags(filterType, mData.get(position).getLabel(), mData.get(position).isChecked(), position);
                }
            }
        });
        // Repeats the checkbox logic so that tapping the label behaves exactly like tapping the
        // box.
        holder.filterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterType.equals("price")) {
                    boolean checked = mData.get(position).isChecked();
                    clearAllCheckBoxes();
                    mData.get(position).setChecked(!checked);
                    mActivity.addRemoveTags("price", mData.get(position).getLabel(), !checked, position);
                    notifyDataSetChanged();
                } else {
                    mData.get(position).toggleChecked();
                    holder.filterCheckBox.setChecked(mData.get(position).isChecked());
                    mActivity.addRemoveTags(filterType, mData.get(position).getLabel(), mData.get(position).isChecked(), position);
                }
            }
        });
    }

    private class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView filterTextView;
        private CheckBox filterCheckBox;

        public FilterViewHolder(View itemView) {
            super(itemView);
            filterTextView = (TextView) itemView.findViewById(R.id.filter_textview);
            filterCheckBox = (CheckBox) itemView.findViewById(R.id.filter_checkbox);
        }
    }

    /**
     * Changes only the data, so callers must notify the adapter for the checkboxes to refresh.
     */
    private void clearAllCheckBoxes() {
        for(FiltersEntity entity : mData) {
            entity.setChecked(false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_filter_list_adapter, parent, false);
        return new FilterViewHolder(view);
    }

    public void updateData(ArrayList<FiltersEntity> data, String method) {
        mData = data;
        filterType = method;
        notifyDataSetChanged();
    }
}
