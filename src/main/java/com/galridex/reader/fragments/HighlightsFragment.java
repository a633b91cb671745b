/*
 * Lists one book's highlights, which an AsyncTask fetches in pages of 100 and hands over in one
 * step. The task calls itself once for each full page, adding to its own list, and the shown list
 * is replaced only when every page has loaded. The adapter reports taps, deletions and emptiness
 * back through the listener methods. A tap ends the host activity with a result, and an auth-token
 * mismatch logs the user out. The running task is kept so it can be cancelled when the view goes.
 */
package com.galridex.reader.fragments;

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

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.adapters.AnnotationAdapter;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The Highlights tab of the annotations screen (AnnotationPagerAdapter): the highlights and
 * notes of one book (argument BOOK_ID_EXIST), from "activities/books/{bookId}" with every page.
 * A row's note text follows its highlighted text. Tapping one returns its page to the reader
 * (result 1, GO_TO_PAGE and SEGMENTS); a deleted one is reported to the host, which hands the
 * deleted ids back to the reader so its open pages drop them.
 */
public class HighlightsFragment extends Fragment implements AnnotationAdapter.OnItemClickListener {

    /**
     * The adapter holds this same list, so loads refill it in place instead of assigning a new
     * one.
     */
    private final ArrayList<BookmarkEntity> highlights = new ArrayList<BookmarkEntity>();
    private AnnotationAdapter adapter;
    private TextView noDataMessage;
    private ProgressBar progressBar;
    private String bookId;
    /**
     * The running load, kept so onDestroyView can cancel it.
     */
    private LoadTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.annotations_fragment, container, false);
        noDataMessage = (TextView) view.findViewById(R.id.no_data_message);
        progressBar = (ProgressBar) view.findViewById(R.id.annotation_progress_bar);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.annotations_recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AnnotationAdapter(getContext(), highlights, this);
        list.setAdapter(adapter);
        // Without arguments the id is empty, and the request path becomes "activities/books/".
        bookId = getArguments() == null ? "" : getArguments().getString("BOOK_ID_EXIST");
        loadTask = new LoadTask();
        loadTask.execute();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            // Once cancelled, the AsyncTask calls onCancelled instead of onPostExecute, so the
            // views of a destroyed layout are not touched.
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(BookmarkEntity item) {
        Intent data = new Intent();
        // The page id was read from documentId into courseId, and the segments JSON array text
        // into itemTitle; both travel back to the reader here.
        data.putExtra("GO_TO_PAGE", item.getCourseId());
        data.putExtra("SEGMENTS", item.getItemTitle());
        requireActivity().setResult(1, data);
        requireActivity().finish();
    }

    @Override
    public void onBookmarkDeleted(String id) {
        // Only that host collects deleted ids; with any other host the deletion is not passed on.
        if (getActivity() instanceof AnnotationsActivity2) {
            ((AnnotationsActivity2) getActivity()).addDeletedAnnotation(id);
        }
    }

    @Override
    public void checkEmptyDataList() {
        // Called after each successful load and also through the adapter's listener, so the
        // message follows the list as rows are removed.
        noDataMessage.setVisibility(highlights.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class LoadTask extends AsyncTask<Void, Void, String> {
        /**
         * Accumulates across the recursive calls; its size is the skip for the next page.
         */
        private final ArrayList<BookmarkEntity> loaded = new ArrayList<BookmarkEntity>();

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> query = new HashMap<String, String>();
            query.put("limit", "100");
            // The skip is the count already loaded. With 250 highlights the requests use skip 0,
            // 100 and 200, and the third returns 50, so loading stops there.
            query.put("skip", String.valueOf(loaded.size()));
            try {
                ServiceResponse response = ApiClient.doGetRequest("activities/books/" + bookId, query);
                if (response == null || response.getStatusCode() != 200) {
                    return "false";
                }
                // The server reports a token mismatch with this exact text, which is returned as
                // the result so onPostExecute can log out.
                if (response.getResponse().equals("Auth token do not match")) {
                    return response.getResponse();
                }
                // Parses ISO-8601 UTC timestamps with milliseconds and a literal Z, in the US
                // locale so that digits parse the same on every device.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject highlight = data.getJSONObject(i);
                    BookmarkEntity entity = new BookmarkEntity();
                    entity.setId(highlight.getString("_id"));
                    entity.setCourseId(highlight.getString("documentId"));
                    entity.setItemTitle(highlight.getJSONArray("segments").toString());
                    String text = highlight.getString("selected-text");
                    // With post-text the row shows the selected text, a newline and then the note;
                    // without it, only the selected text.
                    entity.setNotes(highlight.has("post-text") ? text + "\n" + highlight.getString("post-text") : text);
                    JSONObject created = highlight.optJSONObject("createdDate");
                    // A highlight without createdDate gets an empty date string instead of failing
                    // the whole page.
                    entity.setCreatedDate(created == null ? "" : Utility.getTimeDifferenceFromDate(created.optString("$date"), format));
                    loaded.add(entity);
                }
                // A full page may have more after it: the next one starts where this one ends.
                return data.length() == 100 ? doInBackground(params) : "true";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // A failure on any page, even after earlier pages succeeded, discards everything
                // loaded, because only "true" copies the entries over.
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // Results are plain strings: the auth text, "true", or "false" for a null or non-200
            // response, an IO error or a JSON error.
            if (result.equals("Auth token do not match")) {
                AppUtils.logout(requireActivity());
            } else if (result.equals("true")) {
                // The list is replaced rather than extended, so a reload never shows duplicates.
                highlights.clear();
                highlights.addAll(loaded);
                adapter.notifyDataSetChanged();
                checkEmptyDataList();
            } else {
                // Any "false" result shows only a toast, and the list keeps its earlier rows.
                Toast.makeText(getContext(), R.string.error_message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
