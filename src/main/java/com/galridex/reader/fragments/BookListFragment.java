/*
 * Shows either the courses or the eBooks of the store package open in StorePackageDetailActivity
 * in a grid, chosen by the "ITEM_TYPE" argument. The lifecycle is the same as the assessment list:
 * the id is captured at construction, the grid is built in onCreateView, and the adapter is
 * attached in onActivityCreated. A BookLoadTask is started only when this instance's list is
 * empty. The task picks the endpoint and the fields to parse from the item type, collects entries
 * off the main thread, then appends them and refreshes the adapter. onDestroyView empties the list
 * and cancels the task.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AppConfig;
import com.galridex.reader.utility.UrlBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galridex.reader.adapters.StorePackageDetailPageBookListAdapter;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import resources.IdResources;
import resources.IntegerResources;
import resources.LayoutIds;

public class BookListFragment extends Fragment {

    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    /**
     * Kept so onDestroyView can cancel a load still in flight.
     */
    BookLoadTask loadTask;
    public Activity activity;
    private StorePackageDetailPageBookListAdapter adapter;
    public ArrayList bookList = new ArrayList(); // one list per tab: a static one was shared by the courses and eBooks tabs, which then showed each other's items
    /**
     * Set from the "ITEM_TYPE" argument, and stays null when that key is absent. The task matches
     * it, ignoring case, against "courses" and "eBooks".
     */
    private String itemType;
    String packageId;

    public BookListFragment() {
        packageId = StorePackageDetailActivity.currentPackageId;
    }
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The type must be read before the adapter is built, since the adapter receives it along
        // with the activity stored in onAttach.
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("ITEM_TYPE")) {
            itemType = bundle.getString("ITEM_TYPE");
        }
        adapter = new StorePackageDetailPageBookListAdapter(this.activity, bookList, itemType);
        recyclerView.setAdapter(adapter);
        // An empty list means nothing has been loaded since the last clear; otherwise the entries
        // already held are shown and only the spinner is hidden.
        if (bookList.size() == 0) {
            loadTask = new BookLoadTask();
            loadTask.execute(packageId);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }
    
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.bookstore_books_fragment, container, false);
        recyclerView = v.findViewById(IdResources.bs_books_gridview);
        progressBar = v.findViewById(IdResources.bookstore_progress_bar);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), this.getResources().getInteger(IntegerResources.assessment_catagory_columns));
        recyclerView.setLayoutManager(layoutManager);
        return v;
    }
    
	@Override public void onDestroyView() {
        recyclerView = null;
        // Emptying the list lets a recreated view of this same instance fetch again.
        bookList.clear();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }
    
	private class BookLoadTask extends AsyncTask<String, String, String> {

        private final ArrayList loaded = new ArrayList();

        @Override protected String doInBackground(String... args) {
            return (fetchBooks(args));
        }

        @Override protected void onPostExecute(String result) {
            handleResult(result);
        }

		protected String fetchBooks(String... args) {
        	// Placeholder response: if the request throws, its default code is checked in place of
        	// a real one.
        	ServiceResponse response = new ServiceResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
            // The endpoint follows the type: "courses" gives "/packages/<id>/courses" and "eBooks"
            // gives "/packages/<id>/books". Matching ignores case, so "EBOOKS" also picks the
            // books endpoint.
            String query = null;
            if (itemType.equalsIgnoreCase("courses")) {
                query = "/packages/" + args[0] + "/courses";
            } else if (itemType.equalsIgnoreCase("eBooks")) {
                query = "/packages/" + args[0] + "/books";
            }

            Map<String, String> queryParams = new HashMap<>();
            try {
                response =  ApiClient.doGetRequest(query, queryParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int statusCode = response.getStatusCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {

                try {
                    JSONObject res = new JSONObject(response.getResponse());
                    // A JSONException on any item ends the loop, and items parsed before it are
                    // still kept.
                    JSONArray jBooks1 = res.getJSONArray("data");
                    for (int index = 0; index < jBooks1.length(); index++) {
                        BookEntity book = new BookEntity();
                        JSONObject jBook1 = jBooks1.getJSONObject(index);
                        JSONObject reource1 = jBook1.getJSONObject("galridex:resource");
                        book.setTitle(reource1.getString("galridex:title"));

                        // Courses take the id from the item's own "_id" and put
                        // "galridex:subject-category" in the publisher slot. eBooks take "id" from
                        // the resource and read author and publisher. For id "abc" the cover is
                        // the BASE_URL value followed by "courses/abc/cover" or "books/abc/cover".
                        if (itemType.equalsIgnoreCase("courses")) {
                            book.setBookId(jBook1.getString("_id"));
                            book.setPublisher(reource1.optString("galridex:subject-category", ""));
                            book.setThumbnailUrl(UrlBuilder.INSTANCE.getValue(AppConfig.BASE_URL.name()) + "courses/" + jBook1.getString("_id") + "/cover");
                        } else if (itemType.equalsIgnoreCase("eBooks")) {
                            book.setBookId(reource1.getString("id"));
                            book.setAuthor(reource1.optString("galridex:authors", ""));
                            book.setPublisher(reource1.optString("galridex:publisher", ""));
                            book.setThumbnailUrl(UrlBuilder.INSTANCE.getValue(AppConfig.BASE_URL.name()) + "books/" + reource1.getString("id") + "/cover");
                        }
                        // Every entry gets price "0"; nothing in the response sets it.
                        book.setPrice("0");
                        loaded.add(book);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The result is passed through loaded, not the return value, which is always null.
            return null;
        }
 		
		/**
		 * Runs on the main thread. It appends the fetched entries, hides the spinner, and sends
		 * the list to the adapter only when it is non-empty.
		 */
		protected void handleResult(String result) {
            super.onPostExecute(result);
            bookList.addAll(loaded);
            progressBar.setVisibility(View.GONE);
            if (bookList != null) {
                if (bookList.size() > 0) {
                    adapter.updateItems(bookList);
                }
            }

        }
    }
}
