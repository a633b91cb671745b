/*
 * Lists one tab of the user's books and loads them in pages of 12 through LoadBooksTask.
 * loadBookListTask cancels any running load, then either resets mSkip and clears the rows or moves
 * mSkip to the next page. Non-"Downloaded" tabs query the server when online. The "Downloaded"
 * tab, and every tab when offline, read the library JSON stored on the device, whole on the first
 * page. Each book is marked "Remove" or "Download" from the comma-separated downloaded list in the
 * session. The adapter's receivers follow onStart and onStop, and onResume reloads when flags
 * shared through LibraryFragment say so.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.MyBookListAdapter;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.home.fragments.LibraryFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One tab of "My eBooks" (LibraryPagerAdapter): "Recent", "Downloaded" or "All eBooks" (12 books a
 * page, the next page loaded when the last row shows). Online the books come from the server; the
 * "Downloaded" tab, and every tab offline, come from the offline library stored on this device.
 */
public class MyBooksFragment extends Fragment implements MyBookListAdapter.OnItemClickListener {

    /** The reader screens, named so that the library opens them once they are built. */
    static final String FIXED_FORMAT_READER = "com.galridex.reader.activity.FixedFormatReaderActivity";
    /**
     * The readers are started by class name through Intent.setClassName, so this code holds no
     * compile-time reference to them.
     */
    static final String PDF_READER = "com.galridex.reader.activity.PdfReaderActivity";

    /**
     * Used both as the request limit and as the skip step.
     */
    private static final int PAGE_SIZE = 12;

    /** The activity of the tab last attached; ImageLoaderUtility posts covers to it. */
    public static Activity mActivity = null;

    /**
     * Default when the arguments carry no TAB_TITLE.
     */
    public String mCurrentTab = "All eBooks";
    private String mSearchQuery = "";
    private int mSkip = 0;
    private RecyclerView mList;
    private ProgressBar mProgressBar;
    private TextView mNoContentText;
    private MyBookListAdapter mAdapter;
    private LoadBooksTask mLoadTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is recorded in the shared static.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        Bundle args = getArguments();
        if (args != null) {
            // Read in onAttach, before onCreateView starts the first load that uses them.
            mCurrentTab = args.getString("TAB_TITLE", mCurrentTab);
            mSearchQuery = args.getString("SEARCH_QUERY", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.my_books_fragment, container, false);
        mList = root.findViewById(R.id.library_books_list);
        mProgressBar = root.findViewById(R.id.library_progress_bar);
        mNoContentText = root.findViewById(R.id.library_no_content_text);
        mList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new MyBookListAdapter(getActivity(), new ArrayList<BookEntity>(), this, this);
        mList.setAdapter(mAdapter);
        // The first page is loaded as soon as the view exists.
        loadBookListTask(false);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the adapter's receivers are active only while
        // the fragment is started.
        mAdapter.registerReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A download or removal on one tab marks the others for reload.
        if (mCurrentTab.equals("Downloaded") && LibraryFragment.sRefreshDownloadFragment) {
            // Each flag is cleared by the first matching tab to resume. "Recent" and "All eBooks"
            // share sRefreshAllBooksFragment, so only the first of them to resume reloads.
            LibraryFragment.sRefreshDownloadFragment = false;
            loadBookListTask(false);
        } else if (!mCurrentTab.equals("Downloaded") && LibraryFragment.sRefreshAllBooksFragment) {
            LibraryFragment.sRefreshAllBooksFragment = false;
            loadBookListTask(false);
        } else if (LibraryFragment.mDownloading) {
            // With no reload pending while a download runs, the current rows are refreshed in
            // place.
            mAdapter.refreshList();
        }
    }

    @Override
    public void onStop() {
        mAdapter.unRegisterRecivers();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mLoadTask != null) {
            // Cancelling stops onPostExecute from running against a destroyed layout;
            // onPostExecute also checks isAdded for the same reason.
            mLoadTask.cancel(true);
        }
        mAdapter.stopImageLoader();
        super.onDestroyView();
    }

    /** The skip of the page last requested. */
    public int getSkipCount() {
        return mSkip;
    }

    /** Loads the first page again, or with more=true the next page of "All eBooks". */
    public void loadBookListTask(boolean more) {
        if (mLoadTask != null) {
            // Only the latest request may deliver rows.
            mLoadTask.cancel(true);
        }
        if (more) {
            // Successive pages ask for skip 0, 12, 24 and so on.
            mSkip += PAGE_SIZE;
        } else {
            mSkip = 0;
            // A first-page load empties the rows before the request, so a reload never appends to
            // old data.
            mAdapter.clearData();
        }
        mLoadTask = new LoadBooksTask(mSkip);
        mLoadTask.execute();
    }

    public void showNoContentView() {
        mList.setVisibility(View.GONE);
        // The empty message depends on the tab: the "Downloaded" tab has its own text.
        mNoContentText.setText(mCurrentTab.equals("Downloaded") ? R.string.no_downloaded_books_message : R.string.no_books_message);
        mNoContentText.setVisibility(View.VISIBLE);
    }

    public void openFixedFormatReader(BookEntity book, boolean downloaded) {
        openReader(FIXED_FORMAT_READER, book, downloaded);
    }

    public void openPdfReader(BookEntity book) {
        // A PDF is always opened as downloaded.
        openReader(PDF_READER, book, true);
    }

    /** A reflowable book: its server-prepared sections open in the same reader as a fixed one. */
    public void openBook(BookEntity book, boolean downloaded) {
        openReader(FIXED_FORMAT_READER, book, downloaded);
    }

    private void openReader(String readerClass, BookEntity book, boolean downloaded) {
        Intent intent = new Intent();
        intent.setClassName(requireContext(), readerClass);
        intent.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
        intent.putExtra("BOOK_TITLE", book.getTitle());
        intent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        intent.putExtra("BOOK_TYPE", book.getBookType());
        // Tells the reader whether the book is on the device.
        intent.putExtra("BOOK_DOWNLOAD_FLAG", downloaded);
        startActivity(intent);
    }

    /** A tap on the row itself; the row's Read button is what opens the book. */
    @Override
    public void onItemClick(BookEntity book) {
    }

    private class LoadBooksTask extends AsyncTask<Void, Void, ArrayList<BookEntity>> {
        private final int skip;
        /**
         * The application context is taken when the task is built on the main thread, so the
         * background work holds no reference to the activity.
         */
        private final Context context = requireContext().getApplicationContext();

        LoadBooksTask(int skip) {
            this.skip = skip;
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mNoContentText.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(Void... voids) {
            SessionUtility prefs = SessionUtility.getInstance(context);
            // "a, b ,c" splits to [a, b, c]; an empty list string gives [""], which matches no
            // book id.
            List<String> downloaded = Arrays.asList(prefs.getDownloadedBookList().split("\\s*,\\s*"));
            String json;
            // The "Downloaded" tab never uses the network.
            if (!mCurrentTab.equals("Downloaded") && Utility.isInternetConnected(context)) {
                Map<String, String> params = new HashMap<>();
                params.put("type", "books");
                params.put("limit", String.valueOf(PAGE_SIZE));
                params.put("skip", String.valueOf(skip));
                // A null query is sent as an empty search.
                params.put("search", mSearchQuery == null ? "" : mSearchQuery);
                if (mCurrentTab.equals("Recent")) {
                    // Only "Recent" adds a filter; "All eBooks" sends none.
                    params.put("filter", "recent");
                }
                try {
                    ServiceResponse response = ApiClient.doGetRequest("v1/users/circleData/get", params, true);
                    if (response == null || response.getStatusCode() != 200) {
                        return null;
                    }
                    // Only the data object is kept as text, so both sources are parsed below in
                    // the same {"data": [...]} shape.
                    json = new JSONObject(response.getResponse()).getJSONObject("data").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (skip > 0) {
                // The offline library is listed whole on the first page.
                return new ArrayList<>();
            } else {
                // The stored text is trimmed, and an empty result gives an empty list instead of a
                // parse error.
                json = GalridexDbUtility.getLibraryBooksDataFromDb(ApplicationLevel.getInstance().getUserId_2(), context).trim();
            }
            ArrayList<BookEntity> books = new ArrayList<>();
            try {
                JSONArray data = json.isEmpty() ? new JSONArray() : new JSONObject(json).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    BookEntity book = Utility.parseProductResponse(item, "eBooks", null);
                    // The offline library and the pending download keep the book's own JSON.
                    book.setBookJsonObject(item.toString());
                    // The button state comes from whether the book's id is in the downloaded list.
                    book.setDonloadStatus(downloaded.contains(book.getBookIdExist()) ? "Remove" : "Download");
                    books.add(book);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse failure yields null, which shows the error message.
                return null;
            }
            return books;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> books) {
            // Cleared even when the fragment is gone, so the adapter can ask for the next page
            // again.
            MyBookListAdapter.isLoading = false;
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            if (books == null) {
                if (skip > 0) {
                    // A failed next page rolls back the skip, so the retry asks for the same page:
                    // skip 24 fails, mSkip returns to 12, and the next "more" asks for 24 again.
                    mSkip -= PAGE_SIZE;
                }
                mNoContentText.setText(R.string.error_message);
                mNoContentText.setVisibility(View.VISIBLE);
                return;
            }
            // An empty later page only means the list has ended, and the rows already shown stay.
            if (books.isEmpty() && skip == 0) {
                showNoContentView();
                return;
            }
            mList.setVisibility(View.VISIBLE);
            // The rows of this page are handed to the adapter.
            mAdapter.updateEntries(books);
        }
    }
}
