/*
 * Loads one book's bookmarks from the server on a background task, turns the JSON into
 * BookmarkEntity objects and shows them in a list with a progress bar and an empty-state message.
 * onAttach stores the context, and onCreateView builds the views and an adapter over the shared
 * bookmarks list. onActivityCreated then reads the book id from the arguments and starts a load
 * only while that list is empty. The task's background step fills the list and returns a status
 * string, and its UI step turns that string into a list refresh, the empty view, a toast or a
 * logout. Tapping a bookmark hands its document id and segments back to the host activity and
 * closes it.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.adapters.AnnotationAdapter;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uf.IdResources;
import uf.LayoutIds;
import uf.StringRes;

public class BookmarksFragment extends Fragment implements AnnotationAdapter.OnItemClickListener {

    private AnnotationAdapter adapter;
    /**
     * Shared by parseBookmarks, the adapter and updateEmptyView; its size decides whether
     * onActivityCreated loads again and whether the empty message shows.
     */
    private ArrayList bookmarks = new ArrayList<>();
    private TextView noDataMessage;
    private Context context;
    private String bookId;
    private ProgressBar progressBar;

    /**
     * A task cancelled here gets onCancelled instead of onPostExecute, so an older load never
     * overwrites the newer one's result on screen.
     */
    private void loadBookmarks() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new BookmarkLoadTask();
        loadTask.execute();
    }

    private BookmarkLoadTask loadTask;

    private class BookmarkLoadTask extends AsyncTask<Void, Void, String> {
        /**
         * Holds the outcome read by showResult: "true", "no_data", "false", "no_internet" or the
         * auth-mismatch text.
         */
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchBookmarks(params);
        }

        /**
         * With no network it returns "no_internet" at once. An IO failure keeps the placeholder
         * response built below, and a non-200 status gives "false". A JSON error is only logged,
         * so the result then depends on how many entries were added before it.
         */
        protected String fetchBookmarks(Void... params) {
            if (AppUtils.isNetworkAvailable(context)) {

                ServiceResponse response = new ServiceResponse("",Utility.NULL_STATUS_CODE);
                Map<String, String> params1 = new HashMap<>();
                // Requests a single first page of at most 100 bookmarks; no further pages are
                // fetched.
                params1.put("limit", "100");
                params1.put("skip", "0");
                try {
                    response = ApiClient.doGetRequest("activities/bookmarks/" + bookId, params1);
                } catch (IllegalStateException | IOException e1) {

                    e1.printStackTrace();
                    result = "false";
                }

                // Checked before the status code, so this message forces a logout whatever status
                // came back.
                if (response.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                    return result;
                }

                if (response.getStatusCode() == 200) {
                    try {
                        parseBookmarks(response.getResponse());
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    if (bookmarks.size() > 0)
                        result = "true";
                    else
                        result = "no_data";
                } else
                    result = "false";
            } else
                result = "no_internet";

            return result;
        }

        /**
         * Example: when the background step returned "no_data", the list is empty and
         * updateEmptyView shows the message. Any unlisted value, such as "false", falls to the
         * default toast.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            switch (this.result) {
                case "true":
                    adapter.updateEntries(bookmarks);
                    updateEmptyView();
                    break;
                default:
                    Toast.makeText(context, getResources().getString(StringRes.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    // Stops the task, logs the user out and closes the host screen.
                    cancel(true);
                    AppUtils.logout(getActivity());
                    getActivity().finish();
                    break;
                case "no_data":
                    updateEmptyView();
                    break;
                case "no_internet":
                    Toast.makeText(context, getString(StringRes.nointernet), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }
    }

    /**
     * Clears and refills the shared list in place, so the adapter keeps pointing at the same list.
     * A missing required key throws and stops the loop, leaving the entries added before it.
     */
    private void parseBookmarks(String response) throws JSONException {
        JSONObject rootObject = new JSONObject(response);
        JSONArray bookmarksArray = rootObject.getJSONArray("data");
        if (bookmarks != null) {
            bookmarks.clear();
        } else
            bookmarks = new ArrayList();
        // 'Z' is matched as a literal, and setting UTC makes the parsed clock time count as UTC
        // rather than the device's zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < bookmarksArray.length(); i++) {
            JSONObject obj = bookmarksArray.getJSONObject(i);
            BookmarkEntity entity = new BookmarkEntity();
            entity.setId(obj.getString("_id"));
            entity.setCourseId(obj.getString("documentId"));
            if (obj.has("segments"))
                entity.setItemTitle(obj.getJSONArray("segments").toString());
            entity.setNotes(obj.getString("selected-text"));
            entity.setCreatedDate(Utility.getTimeDifferenceFromDate(obj.getJSONObject("createdDate").getString("$date"), df));
            bookmarks.add(entity);
        }
    }

    /**
     * Shows the message for a null or empty list and hides it otherwise.
     */
    public void updateEmptyView() {
        if (bookmarks == null || bookmarks.size() <= 0)
            noDataMessage.setVisibility(View.VISIBLE);
        else
            noDataMessage.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutIds.annotations_fragment,
                container, false);
        noDataMessage = (TextView) view.findViewById(IdResources.no_data_message);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(IdResources.annotations_recycler_view);
        progressBar = (ProgressBar) view.findViewById(IdResources.annotation_progress_bar);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter gets the same list instance that parseBookmarks refills.
        adapter = new AnnotationAdapter(context, bookmarks, this);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bookId = bundle.getString("BOOK_ID_EXIST");
        }
        // A rebuilt view on a fragment that still holds bookmarks reuses them and only hides the
        // spinner.
        if (bookmarks.size() == 0) {
            loadBookmarks();
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels so a finishing load does not touch views that are being destroyed.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(BookmarkEntity entity) {
        Intent data = new Intent();
        data.putExtra("GO_TO_PAGE", entity.getCourseId());
        if (entity.getItemTitle() != null && !entity.getItemTitle().isEmpty())
            data.putExtra("SEGMENTS", entity.getItemTitle());
        // Result code 1 with GO_TO_PAGE holding the document id; SEGMENTS is added only when
        // non-empty.
        getActivity().setResult(1, data);
        getActivity().finish();
    }

    @Override
    public void onBookmarkDeleted(String annotationId) {
        ((AnnotationsActivity2) getActivity()).addDeletedBookmark(annotationId);
    }

    @Override
    public void checkEmptyDataList() {
        updateEmptyView();
    }
}
