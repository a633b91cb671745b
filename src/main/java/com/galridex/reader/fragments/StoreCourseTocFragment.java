/*
 * Shows a course's table of contents as a multi-level list. The list is built from the ITEM_LIST
 * argument with CourseItemsListAdapter. The view and its vertical layout manager are set up in
 * onCreateView. The adapter and the list's expand behaviour are applied in onActivityCreated, and
 * only when that argument is present.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.multilevelview.MultiLevelRecyclerView;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CourseItemsListAdapter;

import java.util.ArrayList;

public class StoreCourseTocFragment extends Fragment {

    private MultiLevelRecyclerView mCourseItemsRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_course_toc_fragment, container, false);
        mCourseItemsRecyclerView = view.findViewById(R.id.course_item_list);
        mCourseItemsRecyclerView.setVisibility(View.VISIBLE);
        mCourseItemsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // With nested scrolling off, the list does not scroll on its own and moves with an
        // enclosing scrolling parent.
        mCourseItemsRecyclerView.setNestedScrollingEnabled(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            if(b.containsKey("ITEM_LIST")) {
                // The list arrives as a raw, unchecked ArrayList; the adapter also receives the
                // recycler view it is attached to.
                ArrayList items = (ArrayList) b.getSerializable("ITEM_LIST");
                CourseItemsListAdapter adapter = new CourseItemsListAdapter(getActivity(), items, mCourseItemsRecyclerView);
                mCourseItemsRecyclerView.setAdapter(adapter);
                // These settings and openTill(0) are applied only after the adapter is attached,
                // so they act on the items just supplied.
                mCourseItemsRecyclerView.setToggleItemOnClick(false);
                mCourseItemsRecyclerView.setAccordion(false);
                mCourseItemsRecyclerView.openTill(0);
            }
        }
    }
}
