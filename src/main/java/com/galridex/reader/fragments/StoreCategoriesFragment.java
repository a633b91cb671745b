/*
 * Lists the categories passed in the fragment's arguments in a vertical RecyclerView. Tapping one
 * finishes the host activity and opens a new StoreCategoryActivity. That activity receives the
 * same type, level, query data and breadcrumb, plus the tapped category's title. The arguments are
 * stored in onCreateView and unpacked in onActivityCreated, which runs later.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class StoreCategoriesFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {

    private RecyclerView mCategoriesList;
    private ArrayList<StoreCategoryEntity> mCategories;
    Bundle args;
    /**
     * These defaults hold only when there are no arguments; with arguments, each field is
     * overwritten even if its key is absent.
     */
    private ArrayList<String> mBreadCrum = new ArrayList<>();
    private String mType = "";
    private int mLevel = 1;
    private String mQueryData = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_categories_fragment, container, false);
        mCategoriesList = view.findViewById(R.id.store_categories_list);
        mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        args = getArguments();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing string key yields null and a missing ITEM_LEVEL yields 0. Without arguments,
        // mCategories stays null and is passed to the adapter as it is.
        if (args != null) {
            mCategories = (ArrayList<StoreCategoryEntity>) args.getSerializable("ITEM_VRT_LIST");
            mBreadCrum = args.getStringArrayList("BREAD_CRUM");
            mQueryData = args.getString("QUERY_DATA");
            mType = args.getString("ITEM_TYPE");
            mLevel = args.getInt("ITEM_LEVEL");
        }
        mCategoriesList.setAdapter(new StoreItemVerticalListAdapter(getActivity(), mCategories, StoreCategoriesFragment.this));
    }

    @Override
    public void onItemClick(StoreCategoryEntity category) {
        Intent i = new Intent(getActivity(), StoreCategoryActivity.class);
        i.putExtra("ITEM_TYPE", mType);
        // The level is passed on as received; this fragment does not change it.
        i.putExtra("ITEM_LEVEL", mLevel);
        i.putExtra("ITEM_TITLE", category.getTitle());
        i.putExtra("QUERY_DATA", mQueryData);
        i.putStringArrayListExtra("BREAD_CRUM", mBreadCrum);
        // The current activity is finished before the next one starts, so pressing back does not
        // return to this list.
        getActivity().finish();
        getActivity().startActivity(i);
    }
}
