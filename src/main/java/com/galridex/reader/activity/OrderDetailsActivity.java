package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.AlreadyEnrolledFragment;
import com.galridex.reader.fragments.BillingDetailsCheckoutFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Checkout of the cart: its lines and total, the buyer's billing details (the hosted
 * BillingDetailsCheckoutFragment, which saves them to the profile), then the order is created on
 * the server (orders/create, which prices it from the catalogue) and paid on the payment page
 * (CcAvenueActivity). Only a logged-in user with a non-empty cart gets here.
 */
public class OrderDetailsActivity extends AppCompatActivity {

    /** The views the billing form reaches through the activity. */
    public static class ActivityBinding {
        public ProgressBar progressBar;
    }

    public final ActivityBinding activityBinding = new ActivityBinding();

    private String mPhoneNumber = "";
    private String mFirstName = "";
    private String mEmail = "";
    private String mGstState;
    private boolean mCheckEnrollment = true;
    private JSONArray mOrderItems;
    private double mTotal;
    private Button mSubmitButton;
    private String mCurrencySymbol;
    private String mAccountEmail = "";
    private BillingDetailsCheckoutFragment mBillingForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionUtility session = SessionUtility.getInstance(this);
        ArrayList<ShoppingCartOrderEntity> cart = ShoppingCartFragment.getInstance().getCartItems();
        if (!session.isLoggedIn() || cart.isEmpty()) {
            Toast.makeText(this, getString(session.isLoggedIn() ? R.string.empty_cart_message : R.string.login_alert_on_checkout), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_order_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        activityBinding.progressBar = (ProgressBar) findViewById(R.id.order_progress_bar);
        mCurrencySymbol = session.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getString(R.string.currency_symbol);
        }
        mAccountEmail = session.getUserInfoByStringKey("email");
        mEmail = mAccountEmail;
        showOrderLines(cart);
        mSubmitButton = (Button) findViewById(R.id.order_submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form refuses what it finds wrong (with an alert); else it saves the details
                // to the profile and calls onBillingSaved.
                if (mBillingForm.validateFields()) {
                    mBillingForm.submitBillingDetails();
                }
            }
        });
        // The form enables it once its required fields are filled.
        setSubmitEnabled(false);
        if (savedInstanceState == null) {
            mBillingForm = BillingDetailsCheckoutFragment.Factory.newInstance(getIntent().getBooleanExtra("isLiveSession", false));
            getSupportFragmentManager().beginTransaction().replace(R.id.billing_container, mBillingForm, "billing_details").commit();
        } else {
            mBillingForm = (BillingDetailsCheckoutFragment) getSupportFragmentManager().findFragmentByTag("billing_details");
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showOrderLines(ArrayList<ShoppingCartOrderEntity> cart) {
        LinearLayout lines = (LinearLayout) findViewById(R.id.order_lines);
        mTotal = 0;
        prepareOrder();
        for (ShoppingCartOrderEntity item : cart) {
            TextView line = new TextView(this);
            line.setText(item.getItemName() + "  " + mCurrencySymbol + item.getSubTotal());
            line.setPadding(0, 8, 0, 8);
            lines.addView(line);
            mTotal += parseAmount(item.getSubTotal());
        }
        ((TextView) findViewById(R.id.order_total)).setText(getString(R.string.order_total, mCurrencySymbol + new DecimalFormat("0.00").format(mTotal)));
    }

    static double parseAmount(String amount) {
        try {
            return Double.parseDouble(amount);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    /** The form's email; the account's when the form has none (its email field shows only outside India). */
    public void setEmail(String email) {
        mEmail = email == null || email.isEmpty() ? mAccountEmail : email;
    }

    public void setState(String state) {
        mGstState = state;
    }

    public String getGstState() {
        return mGstState;
    }

    public void setSubmitEnabled(boolean enabled) {
        mSubmitButton.setEnabled(enabled);
    }

    /**
     * Builds the order lines from the cart as the server takes them, and stores them as the
     * session's order data. That keeps the billing details the form saved at the last checkout
     * (phone, fname, gstState) and starts from the profile's GST state; the form locks a stored
     * gstState.
     */
    public void prepareOrder() {
        mOrderItems = new JSONArray();
        for (ShoppingCartOrderEntity item : ShoppingCartFragment.getInstance().getCartItems()) {
            try {
                mOrderItems.put(new JSONObject().put("id", item.getItemId()).put("type", item.getItemType()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SessionUtility session = SessionUtility.getInstance(this);
        try {
            JSONObject orderData = session.hasOrderData() ? new JSONObject(session.getOrderData()) : new JSONObject();
            String profileGstState = session.getUserInfoByStringKey("gstState");
            if (!orderData.has("gstState") && !profileGstState.isEmpty()) {
                orderData.put("gstState", profileGstState);
            }
            session.saveOrderData(orderData.put("items", mOrderItems).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Whether the server should refuse items the user already owns (true until they choose to go on). */
    public void updateEnrollmentState(boolean checkEnrollment) {
        mCheckEnrollment = checkEnrollment;
    }

    /** The billing details are saved: create the order. */
    public void onBillingSaved() {
        continueOrder();
    }

    public void continueOrder() {
        setSubmitEnabled(false);
        activityBinding.progressBar.setVisibility(View.VISIBLE);
        new CreateOrderTask().execute();
    }

    private class CreateOrderTask extends AsyncTask<Void, Void, ServiceResponse> {

        @Override
        protected ServiceResponse doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("items", mOrderItems.toString());
            params.put("name", mFirstName);
            params.put("email", mEmail);
            params.put("phone", mPhoneNumber);
            if (mGstState != null) {
                params.put("gstState", mGstState);
            }
            params.put("checkEnrollment", String.valueOf(mCheckEnrollment));
            try {
                return ApiClient.doPostRequest("orders/create", params);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            activityBinding.progressBar.setVisibility(View.GONE);
            setSubmitEnabled(true);
            try {
                if (response == null || response.getStatusCode() != 200) {
                    Toast.makeText(OrderDetailsActivity.this, response != null && !response.getResponse().isEmpty()
                            ? response.getResponse() : getString(R.string.error_message), Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject order = new JSONObject(response.getResponse());
                if (order.optBoolean("alreadyEnrolled", false)) {
                    // The user owns an item already: the sheet lets them exit or order anyway
                    // (AlreadyEnrolledFragment then orders again without the enrollment check).
                    AlreadyEnrolledFragment.Companion.newInstance(order.has("validTill") ? order.getLong("validTill") : null,
                            order.has("timeRemaining") ? order.getLong("timeRemaining") : null)
                            .show(getSupportFragmentManager(), "already_enrolled");
                    return;
                }
                Intent intent = new Intent(OrderDetailsActivity.this, CcAvenueActivity.class);
                intent.putExtra("EMAIL_ID", mEmail);
                intent.putExtra("PHONE_NUMBER", mPhoneNumber);
                intent.putExtra("NAME", mFirstName);
                intent.putExtra("ORDER_ID", order.getString("orderId"));
                intent.putExtra("ITEM_IDS", order.optString("itemIds"));
                intent.putExtra("TOTAL_PAYABLE_AMOUNT", order.getDouble("amount"));
                intent.putExtra("PROMO_DISCOUNT", 0.0d);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(OrderDetailsActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
