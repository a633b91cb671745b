/*
 * Shows the signed-in user's subscriptions as a list loaded in pages of 12, and lets the user
 * cancel a subscription or revoke a pending cancellation. The adapter calls back through getSkip,
 * loadSubscriptions and cancelOrRevoke, and each load runs as a FetchSubscriptionsTask on the
 * thread-pool executor. The activity, the adapter and both tasks share the fields skip and
 * loading. A paged load advances skip by 12 before its request and takes the 12 back if the
 * request fails or is cancelled, while a full load clears the list and starts again at 0. After a
 * successful cancel or revoke, CancelSubscriptionTask starts a full reload.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.SubscriptionEntity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.utility.AppConfig;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import res.IdResources;
import res.LayoutIds;
import res.StringRes;

import mycourses.SubscriptionAdapter;

public class MySubscriptionsActivity extends AppCompatActivity
        implements SubscriptionAdapter.SubscriptionListener {

    /**
     * Raw list handed to the adapter in onCreate. FetchSubscriptionsTask clears it on a full load
     * and appends a parsed page only after a whole page has parsed.
     */
    private final ArrayList subscriptions = new ArrayList();
    private ApplicationLevel appLevel = null;
    /**
     * Offset sent as "skip", moving in steps of 12 to match "limit". For example, the first load
     * uses 0, the first paged load 12 and the next 24.
     */
    private int skip = 0;
    private ShimmerFrameLayout shimmerLayout;
    private SubscriptionAdapter adapter;
    /**
     * Set by loadSubscriptions before a task starts, read by onPreExecute to choose between a
     * paged and a full load, and reset to false in onPostExecute.
     */
    private boolean loading = false;
    private ProgressBar progressBar;
    private LinearLayoutCompat emptyLayout;
    private AppCompatTextView errorMessageView;
    /**
     * The fetch most recently started; each call to loadSubscriptions cancels and replaces it.
     */
    private FetchSubscriptionsTask loadTask;

    private void goBack(View view) {
        onBackPressed();
    }

    @Override
    public void cancelOrRevoke(SubscriptionEntity subscriptionEntity, String status_type) {
        // The task receives the entity id as params[0] and status_type as params[1]; only "0" and
        // "2" lead to a request.
        new CancelSubscriptionTask(subscriptionEntity.isMemv1()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, subscriptionEntity.getId(), status_type);
    }

    @Override
    public int getSkip() {
        return skip;
    }

    @Override
    public void loadSubscriptions(boolean paging) {
        // This has to be set before execution because onPreExecute reads it on the main thread
        // when the task starts.
        loading = paging;
        if(loadTask!=null) {
            // An unfinished paged task has already added 12 to skip in onPreExecute. cancel(true)
            // keeps its onPostExecute from running, so its rollback never happens and the 12 is
            // taken back here. For example, skip 24 becomes 12 before the new task adds 12 again.
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED && loadTask.paged)
                skip = skip - 12;
            loadTask.cancel(true);
        }
        loadTask = new FetchSubscriptionsTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        // When AppUtils says so, HomeActivity is opened on the tab from getHomeTab, and the normal
        // back handling below still finishes this screen.
        if (AppUtils.shouldReturnToHome(this)) {
            Intent i = new Intent(this, HomeActivity.class);
            i.putExtra("GO_TO_TAB", AppUtils.getHomeTab(this));
            startActivity(i);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        // FLAG_SECURE keeps this window's content out of screenshots and non-secure displays.
        if(appLevel.isSecureModeEnabled())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(LayoutIds.activity_purchase_history);
        final RecyclerView recyclerView = (RecyclerView) findViewById(IdResources.recycler_view);
        shimmerLayout = (ShimmerFrameLayout) findViewById(IdResources.shimmer_layout_vertical);
        progressBar = (ProgressBar) findViewById(IdResources.footer_progress_bar);
        emptyLayout = (LinearLayoutCompat) findViewById(IdResources.ll_empty);
        titleView = (AppCompatTextView) findViewById(IdResources.txt_title);
        // The error text is looked up inside emptyLayout, so it is shown and hidden together with
        // the empty-state container.
        errorMessageView = (AppCompatTextView) emptyLayout.findViewById(IdResources.txt_error_message);
        AppCompatImageView backButton = (AppCompatImageView) findViewById(IdResources.back);


        // The currency is resolved here but not shown on this screen
        String currency = SessionUtility.getInstance(this).getCurrency();
        if (currency.isEmpty()) {
            currency = getResources().getString(StringRes.currency_symbol);
        }

        titleView.setText(appLevel.getLocalizedString(StringRes.subscriptions,"subscriptions"));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SubscriptionAdapter(this, this, subscriptions);
        recyclerView.setAdapter(adapter);
        // The list is empty when the activity is created, so this always starts a full load.
        if(subscriptions.size()==0)
            loadSubscriptions(false);


        backButton.setOnClickListener((view) -> goBack(view));
    }

    private AppCompatTextView titleView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads one page off the main thread. Parsed entries collect in fetched and reach the shared
     * list only in onPostExecute on success, so a page that fails partway adds nothing.
     */
    public class FetchSubscriptionsTask extends AsyncTask<Void, Void, String> {

        private boolean paged = false;
        private final ArrayList<SubscriptionEntity> fetched = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The value of loading is copied here because onPostExecute resets it and a later
            // loadSubscriptions call can change it. loadSubscriptions and onPostExecute use this
            // copy to decide whether to undo the skip step.
            paged = loading;
            errorMessageView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            if (loading) {
                skip = skip + 12;
                shimmerLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // On a full load the list is emptied and skip reset before the request, so the
                // result replaces the old rows.
                subscriptions.clear();
                skip = 0;
                shimmerLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            // onPostExecute turns "no_internet" into an empty-state message instead of the generic
            // error toast.
            if (!AppUtils.isNetworkAvailable(MySubscriptionsActivity.this))
                return "no_internet";
            String status = "false";
            // If the request throws, this default response stays in place, its status code is not
            // 200, and the method returns "false".
            ServiceResponse serviceResponse = new ServiceResponse("", AppUtils.DEFAULT_STATUS_CODE);
            Map<String, String> uriMap = new HashMap<>();
            uriMap.put("limit", "12");
            uriMap.put("skip", skip + "");
            JSONObject jsonObject = new JSONObject();
            // The "queries" parameter is always an empty JSON object.
            uriMap.put("queries", jsonObject.toString());

            try {
                serviceResponse = ApiClient.doGetRequest("user/courses/subscriptions/get", uriMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            final int responseCode = serviceResponse.getStatusCode();

            if (responseCode == 200) {
                final String responseData = serviceResponse.getResponse();
                try {
                    JSONArray jsonArray = (new JSONObject(responseData)).getJSONArray("data");
                    for (byte i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        SubscriptionEntity subscriptionEntity = new SubscriptionEntity();
                        subscriptionEntity.setTitle(jsonObject1.optString("cname", ""));
                        // paid, planName, status, plan, nextBillingDate and startDate are
                        // required. A missing one throws a JSONException, leaves status "false",
                        // and no entry from this page is added to the list.
                        subscriptionEntity.setPaidCount(jsonObject1.getInt("paid"));
                        subscriptionEntity.setPlan(jsonObject1.getString("planName"));
                        subscriptionEntity.setStatus(jsonObject1.getString("status"));
                        subscriptionEntity.setMemv1(jsonObject1.getJSONObject("plan").optBoolean("memV1",false));
                        if(jsonObject1.has("_id"))
                            subscriptionEntity.setId(jsonObject1.getString("_id"));
                        // The subscription id comes from the first key present among the two
                        // payment-provider subscription ids. For memV1 plans without either key,
                        // the record's own "_id" is used. Otherwise no subscription id is set.
                        if(jsonObject1.has("razorpaySubscriptionId"))
                            subscriptionEntity.setSubscriptionId(jsonObject1.getString("razorpaySubscriptionId"));
                        else if(jsonObject1.has("stripeSubscriptionId"))
                            subscriptionEntity.setSubscriptionId(jsonObject1.getString("stripeSubscriptionId"));
                            else if(jsonObject1.getJSONObject("plan").optBoolean("memV1", false))
                                subscriptionEntity.setSubscriptionId(jsonObject1.getString("_id"));
                        subscriptionEntity.setNextBillingDate(jsonObject1.getString("nextBillingDate"));
                        // startDate holds either epoch milliseconds under "time", formatted as
                        // dd/MM/yyyy hh:mm aaa, or an ISO date string under "$date".
                        if(jsonObject1.getJSONObject("startDate").has("time"))
                            subscriptionEntity.setDate(AppUtils.formatDate(jsonObject1.getJSONObject("startDate").getLong("time"), "dd/MM/yyyy hh:mm aaa"));
                        else
                            subscriptionEntity.setDate(AppUtils.formatIsoDate(jsonObject1.getJSONObject("startDate").getString("$date")));
                        if (jsonObject1.has("courseId")) {
                            // The cover URL is the configured base URL followed by
                            // "courses/<courseId>/cover". An entry without courseId has no
                            // thumbnail.
                            subscriptionEntity.setThumbnailUrl(UrlBuilder.INSTANCE.getValue(AppConfig.BASE_URL.name()) + "courses/" + jsonObject1.getString("courseId") + "/cover");
                        }
                        fetched.add(subscriptionEntity);
                    }

                    // This is reached only when every entry in "data" parsed, including when
                    // "data" is empty.
                    status = "true";

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            return status;
        }

        @Override
        protected void onPostExecute(final String status) {
            // Once the activity is finishing, no views or counters are touched.
            if (MySubscriptionsActivity.this.isFinishing()) return;
            progressBar.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.GONE);
            loading = false;
            // A failed paged load, including "no_internet", takes back the 12 added in
            // onPreExecute, so the same page is requested next time. For example, skip 12 returns
            // to 0.
            if (!status.equals("true") && paged)
                skip = skip - 12;
            if (status.equals("true")) {

                subscriptions.addAll(fetched);
                adapter.notifyDataSetChanged();
                // The empty state appears only when the adapter holds no rows at all. A paged load
                // that returns nothing leaves the existing rows in place.
                if (adapter.getItemCount() == 0) {
                    errorMessageView.setText(appLevel.getLocalizedString(StringRes.no_data_my_subscription,"no_data_my_subscription"));
                    emptyLayout.setVisibility(View.VISIBLE);
                    errorMessageView.setVisibility(View.VISIBLE);
                }
            } else if (status.equalsIgnoreCase("no_internet")) {
                emptyLayout.setVisibility(View.VISIBLE);
                errorMessageView.setText(appLevel.getLocalizedString(StringRes.no_internet_connection2,"no_internet_connection2"));
                errorMessageView.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(MySubscriptionsActivity.this, appLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
            // The static SubscriptionAdapter.isLoading flag is cleared after every completed
            // fetch, whether it succeeded or failed.
            if(SubscriptionAdapter.isLoading)
                SubscriptionAdapter.isLoading = false;
        }
    }

    /**
     * Posts a cancel or revoke for one subscription. memberPlan chooses the membership wording or
     * the subscription wording for the success message.
     */
    public class CancelSubscriptionTask extends AsyncTask<String, Void, String> {

        boolean memberPlan = false;
        /**
         * The message is chosen in doInBackground and shown only when the request returns 200.
         */
        String message = "";

        CancelSubscriptionTask(boolean memv1) {
            this.memberPlan = memv1;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String status = "false";
            ServiceResponse serviceResponse = new ServiceResponse("", AppUtils.DEFAULT_STATUS_CODE);
            Map<String, String> uriMap = new HashMap<>();
            uriMap.put("id", params[0]);
            String actionUrl = "";
            // "0" posts to subscription/remove and "2" posts to subscription/revoke. Any other
            // value returns "false" without a request, which ends in the generic error toast.
            if (params[1].equalsIgnoreCase("0")) {
                actionUrl = "subscription/remove";
                if(memberPlan)
                    message = appLevel.getLocalizedString(StringRes.membership_will_be_canceled_on_next_billing_date,"membership_will_be_canceled_on_next_billing_date");
                else
                    message = appLevel.getLocalizedString(StringRes.subscription_will_be_canceled_on_next_billing_date,"subscription_will_be_canceled_on_next_billing_date");
            } else if (params[1].equalsIgnoreCase("2")) {
                actionUrl = "subscription/revoke";
                if(memberPlan)
                    message = appLevel.getLocalizedString(StringRes.successfully_revoked_cancellation,"successfully_revoked_cancellation");
                else
                    message = appLevel.getLocalizedString(StringRes.subscription_revoked,"subscription_revoked");
            }
            else{
                return "false";
            }
            try {
                serviceResponse = ApiClient.doPostRequest(actionUrl, uriMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // A request that throws keeps the default response, so the status stays "false".
            final int responseCode = serviceResponse.getStatusCode();

            if (responseCode == 200) {
                status = "true";
            }

            return status;
        }

        @Override
        protected void onPostExecute(final String status) {
            shimmerLayout.setVisibility(View.GONE);
            if (status.equals("true")) {
                Toast.makeText(MySubscriptionsActivity.this, message, Toast.LENGTH_LONG).show();
                // skip is reset and the adapter emptied before a full reload, so the list shows
                // the changed status from the first page.
                skip = 0;
                adapter.clearItems();
                loadSubscriptions(false);
            } else {
                Toast.makeText(MySubscriptionsActivity.this, appLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
