/*
 * Shows a store package's videos in a grid, loading them from the API once into a static list that
 * every instance shares. onActivityCreated binds an adapter to that list. If the list is empty it
 * starts LoadPackageVideos, which requests the package's videos on a background thread, passing a
 * country parameter when one is set, and parses each entry. onPostExecute then runs on the main
 * thread: it hides the spinner, appends the parsed entries to the shared list and refreshes the
 * adapter. onDestroyView empties the list and cancels the task, so the next view starts a fresh
 * load.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;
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

public class BookstorePackageDetailPageVideoListFragment extends Fragment implements VideoListAdapter.OnItemClickListener {

    LoadPackageVideos mLoadPackageVideos;
    /**
     * Read from the activity's static field once, when the fragment is constructed, so a later
     * change to that field does not reach this instance.
     */
    String packageId = StorePackageDetailActivity.packageId;
    public ProgressBar mProgressBar;
    private RecyclerView bsVideosGridView;
    private VideoListAdapter mAdapter;
    /**
     * Static, so it outlives each fragment instance; the adapter is built on this same list
     * object, and onDestroyView empties it.
     */
    public static ArrayList<BookEntity> BS_VIDEO_LIST = new ArrayList<BookEntity>();
    public Activity mActivity;
    private String mCountryCode;
    private SessionUtility mPrefs;

    public BookstorePackageDetailPageVideoListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.store_videos_grid_layout, container, false);
        bsVideosGridView = (RecyclerView) rootView.findViewById(R.id.videos_gridview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.video_progress_bar);


        // Column count comes from an integer resource, so it can differ per device configuration.
        bsVideosGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count_extra)));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPrefs = SessionUtility.getInstance(mActivity);
        // When no country code is required, mCountryCode stays null and the request below carries
        // no country parameter.
        if(mPrefs.isCountryCodeRequired()){
            mCountryCode = mPrefs.getCountryCode();
        }

        //set the adapter
        mAdapter = new VideoListAdapter(mActivity, BS_VIDEO_LIST, this);
        bsVideosGridView.setAdapter(mAdapter);
        /*
         * If the video list is empty we need to fetch data
         */
        if (BS_VIDEO_LIST.size() == 0) {
            mLoadPackageVideos = new LoadPackageVideos();
            mLoadPackageVideos.execute(packageId);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(BookEntity bookEntity) {

    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Reflection on the framework class; if the field is absent or inaccessible, detach
            // fails with a RuntimeException.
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

        bsVideosGridView = null;
        // Emptying the shared list here means a re-created view finds it empty and starts a new
        // load.
        BS_VIDEO_LIST.clear();
        if(mLoadPackageVideos != null)
            mLoadPackageVideos.cancel(true);
        super.onDestroyView();
    }

    private class LoadPackageVideos extends AsyncTask<String, Void, String> {

        /**
         * Filled only on the background thread and handed over in onPostExecute, so the shared
         * list is only changed on the main thread.
         */
        private final ArrayList<BookEntity> mLoadedVideos = new ArrayList<BookEntity>();

        protected String doInBackground(String... arg) {

            // Starts with a null status so that if the request throws, the 200 check fails and
            // nothing is parsed.
            ServiceResponse sr = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryMap = new HashMap<String, String>();

            if(mCountryCode != null)
                queryMap.put("country", mCountryCode);

            try {
                // arg[0] is the package id given to execute; for example, id 42 requests
                // /packages/42/videos.
                sr = ApiClient.doGetRequest("/packages/" + arg[0] + "/videos", queryMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any status other than 200, or a failed request, leaves mLoadedVideos empty and the
            // grid stays blank.
            if (sr.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(sr.getResponse());
                    JSONArray data = jsonObject.getJSONArray("data");


                    for (int i = 0; i < data.length(); i++) {
                        BookEntity bookEntity = Utility.parseProductResponse(data.getJSONObject(i), "videos", mCountryCode);
                        mLoadedVideos.add(bookEntity);
                    }

                } catch (JSONException e) {
                    // A parse error partway through keeps the entries already added before it.
                    e.printStackTrace();
                }
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // Appends rather than replaces, relying on the list having been empty when the load
            // started.
            BS_VIDEO_LIST.addAll(mLoadedVideos);
            if (BS_VIDEO_LIST != null && BS_VIDEO_LIST.size() > 0) {
                mAdapter.upDateEntries(BS_VIDEO_LIST);
            }
        }

    }
}
