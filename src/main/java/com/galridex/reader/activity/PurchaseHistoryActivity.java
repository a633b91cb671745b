/*
 * Pages through the user's orders into a RecyclerView. The static skip is the shared page cursor:
 * onCreate sets it one page below zero, and each LoadPurchaseHistoryTask advances it by PAGE_SIZE
 * in onPreExecute before the request. A failed load moves it back, so the same offset is asked
 * again next time. PurchaseHistoryAdapter's static isLoading flag is cleared when each load ends,
 * and each new page reaches the adapter through updateEntries. parseOrder turns one JSON order,
 * items included, into the entity type that the adapter and PurchaseTransactionActivity take.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.PurchaseHistoryAdapter;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The user's paid orders, newest first, PAGE_SIZE at a time from user/orders. */
public class PurchaseHistoryActivity extends AppCompatActivity {

    private static final int PAGE_SIZE = 12;

    /** The skip of the page loaded last; the adapter compares it with its item count. */
    public static int skip;

    /**
     * Holds the task started in onCreate. An AsyncTask can be executed only once, so a later page
     * needs a new LoadPurchaseHistoryTask.
     */
    public LoadPurchaseHistoryTask mLoadPurchaseHistoryTask;

    private PurchaseHistoryAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mNoDataTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mProgressBar = (ProgressBar) findViewById(R.id.store_progress_bar);
        mNoDataTextView = (TextView) findViewById(R.id.no_data_text);
        RecyclerView list = (RecyclerView) findViewById(R.id.purchase_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new PurchaseHistoryAdapter(this, new ArrayList<PurchaseHistoryEntity>());
        list.setAdapter(mAdapter);
        // The cursor starts one page below zero so the first onPreExecute brings it to 0 (-12 + 12
        // = 0), then 12, then 24 for later pages. Being static, it is reset each time this screen
        // is created.
        skip = -PAGE_SIZE;
        mLoadPurchaseHistoryTask = new LoadPurchaseHistoryTask();
        mLoadPurchaseHistoryTask.execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Parses one order of user/orders. */
    static PurchaseHistoryEntity parseOrder(JSONObject order) {
        PurchaseHistoryEntity entity = new PurchaseHistoryEntity();
        entity.setOrderId(order.optString("orderId"));
        entity.setTransactionId(order.optString("transactionId"));
        entity.setAmount(order.optString("amount"));
        entity.setDate(order.optString("date"));
        JSONArray items = order.optJSONArray("items");
        // A missing items array leaves the item list empty: the null check sits in the loop
        // condition, so the loop simply does not run.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            PurchaseItemEntity itemEntity = new PurchaseItemEntity();
            itemEntity.setId(item.optString("id"));
            itemEntity.setEid(item.optString("eid"));
            itemEntity.setType(item.optString("type"));
            itemEntity.setTitle(item.optString("title"));
            itemEntity.setMrp(item.optString("mrp"));
            itemEntity.setPrice(item.optString("price"));
            // discount alone is read as a number, 0.0 when absent or not numeric. Every other
            // field stays a string, "" when missing.
            itemEntity.setDiscount(item.optDouble("discount", 0.0));
            entity.getItemList().add(itemEntity);
        }
        return entity;
    }

    public class LoadPurchaseHistoryTask extends AsyncTask<Void, Void, ArrayList<PurchaseHistoryEntity>> {

        @Override
        protected void onPreExecute() {
            // Advancing here, on the main thread before doInBackground, means the request already
            // reads the new page's offset.
            skip = skip + PAGE_SIZE;
        }

        @Override
        protected ArrayList<PurchaseHistoryEntity> doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("limit", "" + PAGE_SIZE);
            // With limit 12, the second load sends skip=12.
            params.put("skip", "" + skip);
            try {
                ServiceResponse response = ApiClient.doGetRequest("user/orders", params, true);
                if (response == null || response.getStatusCode() != 200) {
                    return null;
                }
                // getJSONArray throws if data is missing, and the catch turns that into null, the
                // same as a failed request.
                JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                ArrayList<PurchaseHistoryEntity> orders = new ArrayList<PurchaseHistoryEntity>();
                for (int i = 0; i < data.length(); i++) {
                    orders.add(parseOrder(data.getJSONObject(i)));
                }
                return orders;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<PurchaseHistoryEntity> orders) {
            mProgressBar.setVisibility(View.GONE);
            // Cleared on every outcome, failed loads included.
            PurchaseHistoryAdapter.isLoading = false;
            if (orders == null) {
                // Undo this load's advance so the next task asks the same offset. A failure at
                // skip 24 returns it to 12, and the next onPreExecute goes back to 24.
                skip = skip - PAGE_SIZE;
                mNoDataTextView.setText(getString(R.string.error_message));
                mNoDataTextView.setVisibility(View.VISIBLE);
            } else if (orders.isEmpty() && skip == 0) {
                mNoDataTextView.setText(getString(R.string.no_data_found));
                mNoDataTextView.setVisibility(View.VISIBLE);
            } else {
                mAdapter.updateEntries(orders);
            }
        }
    }
}
