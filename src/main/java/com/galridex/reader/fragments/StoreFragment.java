/*
 * Builds one item type's store page: a pager of offer banners above a child
 * StoreEndLevelItemsFragment that holds the first page of items. onCreateView sets up the banner
 * pager and hides it when its adapter has no pages. onViewCreated reads the type and, if the
 * session requires one, the country code, then runs LoadFirstPageTask unless a child fragment
 * already fills the container. The task loads items through
 * StoreEndLevelItemListActivity.loadItems and hands them to a new child fragment as arguments.
 * onDestroyView cancels the task.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.adapters.StoreOffersImageAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;

/**
 * The store tab of one item type (ITEM_TYPE: eBooks, assessments or packages): the org's offer
 * banners over the type's newest items, which page on in a StoreEndLevelItemsFragment.
 */
public class StoreFragment extends Fragment {

    private String mType;
    private String mCountryCode;
    private ProgressBar mProgressBar;
    private TextView mNoDataTextView;
    private LoadFirstPageTask mTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_type_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.store_progress_bar);
        mNoDataTextView = (TextView) view.findViewById(R.id.no_data_text);
        ViewPager offers = (ViewPager) view.findViewById(R.id.offers_pager);
        StoreOffersImageAdapter offersAdapter = new StoreOffersImageAdapter(getChildFragmentManager(), getActivity(), 1.0f);
        offers.setAdapter(offersAdapter);
        // Visibility is set once, from the adapter's page count right after it is created; nothing
        // in this fragment checks the count again.
        offers.setVisibility(offersAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to eBooks both when there are no arguments and when ITEM_TYPE is absent.
        mType = getArguments() != null ? getArguments().getString("ITEM_TYPE", "eBooks") : "eBooks";
        SessionUtility session = SessionUtility.getInstance(getActivity());
        // When the session does not require a country code, mCountryCode stays null and is passed
        // to loadItems as null.
        if (session.isCountryCodeRequired()) {
            mCountryCode = session.getCountryCode();
        }
        // After recreation the child fragment manager has already restored the items fragment, so
        // the load is skipped, only the spinner is hidden, and mTask stays null.
        if (getChildFragmentManager().findFragmentById(R.id.store_items_container) == null) {
            mTask = new LoadFirstPageTask();
            mTask.execute();
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        if (mTask != null) {
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the result never
            // reaches a destroyed view. Passing true also interrupts the background thread.
            mTask.cancel(true);
        }
        super.onDestroyView();
    }

    private class LoadFirstPageTask extends AsyncTask<Void, Void, ArrayList<BookEntity>> {

        @Override
        protected ArrayList<BookEntity> doInBackground(Void... voids) {
            return StoreEndLevelItemListActivity.loadItems(mType, "{}", "1", 0, "createdDate", "-1", mCountryCode);
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> items) {
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            // null shows the generic error text, and an empty list shows the no-data text.
            if (items == null || items.isEmpty()) {
                mNoDataTextView.setText(getString(items == null ? R.string.error_message : R.string.no_data_found));
                mNoDataTextView.setVisibility(View.VISIBLE);
                return;
            }
            StoreEndLevelItemsFragment fragment = new StoreEndLevelItemsFragment();
            Bundle args = new Bundle();
            // The list travels as a Serializable argument, so it is kept with the child fragment's
            // arguments when that fragment is recreated.
            args.putSerializable("ITEM_LIST", items);
            args.putString("ITEM_TYPE", mType);
            args.putString("OUERY_DATA", "{}");
            args.putString("ITEM_LEVEL", "1");
            fragment.setArguments(args);
            // commitAllowingStateLoss lets the replace go through even if the host's state was
            // saved before the result arrived. In that case the transaction can be lost on
            // restore.
            getChildFragmentManager().beginTransaction().replace(R.id.store_items_container, fragment).commitAllowingStateLoss();
        }
    }
}
