package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.PdfPagerAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The PDF book reader: the book's sections, each a PDF shown by PdfViewerFragment, in a pager
 * (PdfPagerAdapter) whose last page offers the book for sale. A downloaded book is its one PDF
 * file "{downloads}/{userId}/{bookId}.spk"; otherwise the sections come from the server's record
 * of the book ("books/{id}") and their bytes from "pdf/books/{id}/{section}", and a sample
 * (IS_SAMPLE) shows only its sample sections, which PdfViewerFragment reads from "free/pdf/...".
 * Started like FixedFormatReaderActivity, with the BOOK_* extras.
 */
public class PdfReaderActivity extends AppCompatActivity {

    public static boolean isSample = false;

    /** The open book's id, and its downloaded file while a downloaded book is open. */
    private static String sBookIdExist = "";
    private static File sBookFile;

    private ViewPager mViewPager;
    private ProgressBar mLoading;
    private TextView mMessage;
    private BookTask mBookTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        mViewPager = (ViewPager) findViewById(R.id.reader_view_pager);
        mLoading = (ProgressBar) findViewById(R.id.reader_loading);
        mMessage = (TextView) findViewById(R.id.reader_message);

        Intent intent = getIntent();
        sBookIdExist = intent.getStringExtra("BOOK_ID_EXIST");
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        File file = new File(SessionUtility.getInstance(this).getDownloadedBooksBasePath(""),
                ApplicationLevel.getInstance().getUserId_2() + "/" + sBookIdExist + ".spk");
        sBookFile = !isSample && file.isFile() ? file : null;

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(intent.getStringExtra("BOOK_TITLE"));
            bar.setDisplayHomeAsUpEnabled(true);
        }
        mBookTask = new BookTask(intent.getStringExtra("BOOK_TITLE"));
        mBookTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (mBookTask != null) {
            mBookTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A section's PDF (called off the main thread by PdfViewerFragment): the downloaded file, or
     * the section from the server; null when neither can be read.
     */
    public static byte[] getSection(String pageId) {
        try {
            if (sBookFile != null) {
                return FileUtils.readFileToByteArray(sBookFile);
            }
            return ApiClient.doGetByteRequest("pdf/books/" + sBookIdExist + "/" + pageId, new HashMap<String, String>());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void toggleActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (bar.isShowing()) {
                bar.hide();
            } else {
                bar.show();
            }
        }
    }

    /** Moving through the document hides the action bar. */
    public void hide() {
        ActionBar bar = getSupportActionBar();
        if (bar != null && bar.isShowing()) {
            bar.hide();
        }
    }

    /** Loads the book's record (its sections and its store entry, for the last page). */
    private class BookTask extends AsyncTask<Void, Void, List<String>> {
        private final BookEntity book = new BookEntity();

        BookTask(String title) {
            // What the last page needs when the server cannot be asked (a downloaded book offline).
            book.setBookId(sBookIdExist);
            book.setBookIdExist(sBookIdExist);
            book.setTitle(title);
            book.setProductType("eBooks");
            book.setThumbnailUrl("https://courses.example/readerapi/books/" + sBookIdExist + "/cover");
            book.setPrice("");
            book.setMrp("");
            book.setDiscount("0");
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> ids = new ArrayList<String>();
            if (sBookFile != null) {
                ids.add(sBookIdExist);
            }
            if (!Utility.isInternetConnected(PdfReaderActivity.this)) {
                return sBookFile != null ? ids : null;
            }
            try {
                ServiceResponse response = ApiClient.doGetRequest("books/" + sBookIdExist, new HashMap<String, String>());
                if (response == null || response.getStatusCode() != 200) {
                    return sBookFile != null ? ids : null;
                }
                JSONObject record = new JSONObject(response.getResponse());
                BookEntity store = Utility.parseProductResponse(record, "eBooks", null);
                book.setPrice(store.getPrice());
                book.setMrp(store.getMrp());
                book.setDiscount(store.getDiscount() == null ? "0" : store.getDiscount());
                book.setThumbnailUrl(store.getThumbnailUrl());
                book.setWebUrlId(store.getWebUrlId());
                book.setBookJsonObject(store.getBookJsonObject());
                if (sBookFile != null) {
                    return ids;
                }
                List<String> sample = new ArrayList<String>();
                JSONArray sampleIds = record.optJSONArray("sampleSectionIds");
                for (int i = 0; sampleIds != null && i < sampleIds.length(); i++) {
                    sample.add(sampleIds.getString(i));
                }
                JSONArray sections = record.getJSONArray("sections");
                for (int i = 0; i < sections.length(); i++) {
                    String id = sections.getJSONObject(i).getString("_id");
                    if (!isSample || sample.contains(id)) {
                        ids.add(id);
                    }
                }
                return ids;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return sBookFile != null ? ids : null;
            }
        }

        @Override
        protected void onPostExecute(List<String> ids) {
            mLoading.setVisibility(View.GONE);
            if (ids == null) {
                mMessage.setText(R.string.error_message);
                mMessage.setVisibility(View.VISIBLE);
                return;
            }
            mViewPager.setAdapter(new PdfPagerAdapter(getSupportFragmentManager(), new ArrayList<String>(ids), sBookIdExist, book));
        }
    }
}
