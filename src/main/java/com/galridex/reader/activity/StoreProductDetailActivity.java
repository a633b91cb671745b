package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The store page of an e-book, assessment, package or video: cover, title, publisher, price and
 * the buy (or add, when free) button above the type's tabs. The item is read from
 * "<path>/description/<web url id>"; the id comes from the subclass's extra or, for a deep link,
 * the last segment of the data URI.
 */
public abstract class StoreProductDetailActivity extends AppCompatActivity {

    protected BookEntity mItem;
    protected JSONObject mItemJson;
    private String mCountryCode;
    private String mCurrencySymbol;
    private ProgressBar mProgressBar;
    private Button mBuyButton;

    /** The product type as the store names it: eBooks, assessments, packages or videos. */
    protected abstract String productType();

    /** The server path of the type: books, assessments, packages or videos. */
    protected abstract String serverPath();

    /** The extra that carries the item's web url id. */
    protected abstract String webUrlExtra();

    /** The tabs of the page, once the item is loaded. */
    protected abstract PagerAdapter createPagerAdapter(String webUrlId);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_product_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        SessionUtility session = SessionUtility.getInstance(this);
        if (session.isCountryCodeRequired()) {
            mCountryCode = session.getCountryCode();
        }
        mCurrencySymbol = session.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getString(R.string.currency_symbol);
        }
        mProgressBar = (ProgressBar) findViewById(R.id.course_description_progress_bar);
        mBuyButton = (Button) findViewById(R.id.product_buy_button);
        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShoppingCartUtil.addProductToCart(mItem, StoreProductDetailActivity.this, true);
            }
        });
        new LoadItemTask().execute(webUrlId(getIntent()));
    }

    /** The web url id from the extra, or the last path segment of a deep link. */
    protected String webUrlId(Intent intent) {
        String id = intent.getStringExtra(webUrlExtra());
        if (id == null) {
            String url = intent.getDataString();
            id = url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
        }
        return id;
    }

    /** Called with the loaded item before the tabs are built. */
    protected void onItemLoaded(BookEntity item, JSONObject itemJson) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showItem(String webUrlId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mItem.getTitle());
        }
        ((TextView) findViewById(R.id.product_title)).setText(mItem.getTitle());
        ((TextView) findViewById(R.id.product_publisher)).setText(mItem.getPublisher());
        ((NetworkImageView) findViewById(R.id.product_thumbnail)).setImageUrl(mItem.getThumbnailUrl(), ApplicationLevel.getInstance().getImageLoader());
        if (mItem.getPrice().equals("0") || mItem.getMrp().equals("0")) {
            mBuyButton.setText("ADD");
        } else {
            mBuyButton.setText("BUY " + mCurrencySymbol + mItem.getPrice());
        }
        mBuyButton.setVisibility(View.VISIBLE);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(createPagerAdapter(webUrlId));
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(pager);
    }

    private class LoadItemTask extends AsyncTask<String, Void, Boolean> {

        private String webUrlId;

        @Override
        protected Boolean doInBackground(String... ids) {
            webUrlId = ids[0];
            Map<String, String> params = new HashMap<String, String>();
            if (mCountryCode != null) {
                params.put("country", mCountryCode);
            }
            try {
                ServiceResponse response = ApiClient.doGetRequest(serverPath() + "/description/" + URLEncoder.encode(webUrlId, "UTF-8"), params);
                if (response == null || response.getStatusCode() != 200) {
                    return false;
                }
                mItemJson = new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0);
                mItem = Utility.parseProductResponse(mItemJson, productType(), mCountryCode);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            if (ok) {
                onItemLoaded(mItem, mItemJson);
                showItem(webUrlId);
            } else {
                Toast.makeText(StoreProductDetailActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
