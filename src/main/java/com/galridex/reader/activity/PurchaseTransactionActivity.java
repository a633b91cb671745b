/*
 * Shows one past order's items from the intent alone, with no network call. The order entity
 * arrives serialized in the Items extra; its order id becomes the toolbar title and its item list
 * feeds PurchaseTransactionAdapter.
 */
package com.galridex.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.PurchaseTransactionAdapter;
import com.galridex.reader.entities.PurchaseHistoryEntity;

/** The items of one past order (the "Items" extra, a PurchaseHistoryEntity). */
public class PurchaseTransactionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The Items extra must be present, since order is dereferenced below without a check.
        PurchaseHistoryEntity order = (PurchaseHistoryEntity) getIntent().getSerializableExtra("Items");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(order.getOrderId());
        }
        // This layout is the same one the history screen uses, progress bar included. Nothing
        // loads here, so the bar is hidden at once.
        findViewById(R.id.store_progress_bar).setVisibility(android.view.View.GONE);
        RecyclerView list = (RecyclerView) findViewById(R.id.purchase_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new PurchaseTransactionAdapter(this, order.getItemList()));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
