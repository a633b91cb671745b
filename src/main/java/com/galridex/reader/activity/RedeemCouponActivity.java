/*
 * Validates an access code on the main thread, then sends it in a RedeemTask. The click handler
 * trims the field and checks two things in order, a non-empty code and then a connection, before
 * starting the task. While the task runs, the button is disabled and the progress bar shown, and
 * both are restored when it ends. The result picks one of three outcomes: no response, success
 * with the screen closed, or the server's refusal text set as the field's error.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies an access code (POST coupons/redeem with "code"): the server adds the code's course or
 * book to the user's library. The screen shows the server's message and closes on success.
 */
public class RedeemCouponActivity extends AppCompatActivity {

    private EditText mCodeField;
    private Button mApplyButton;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_coupon);
        setTitle(R.string.apply_access_code);
        mCodeField = findViewById(R.id.redeem_code_field);
        mApplyButton = findViewById(R.id.redeem_apply_button);
        mProgressBar = findViewById(R.id.redeem_progress_bar);
        mApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed, so one made only of spaces counts as empty and is never
                // sent.
                String code = mCodeField.getText().toString().trim();
                if (code.isEmpty()) {
                    mCodeField.setError(getString(R.string.access_code_empty));
                } else if (!Utility.isInternetConnected(RedeemCouponActivity.this)) {
                    Toast.makeText(RedeemCouponActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    // The task keeps the application context for its toasts. The success toast is
                    // shown just before finish() closes this activity.
                    new RedeemTask(getApplicationContext(), code).execute();
                }
            }
        });
    }

    private class RedeemTask extends AsyncTask<Void, Void, ServiceResponse> {
        private final Context context;
        private final String code;

        RedeemTask(Context context, String code) {
            this.context = context;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            // A disabled button keeps a second tap from sending the code again while this request
            // runs.
            mApplyButton.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ServiceResponse doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            params.put("code", code);
            try {
                return ApiClient.doPostRequest("coupons/redeem", params);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception becomes null, which onPostExecute shows as the generic error
                // toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            // Button and progress bar are restored before the outcome is chosen, so every branch
            // leaves the form usable again.
            mApplyButton.setEnabled(true);
            mProgressBar.setVisibility(View.GONE);
            if (response == null) {
                Toast.makeText(context, R.string.error_message, Toast.LENGTH_SHORT).show();
            } else if (response.getStatusCode() == 200) {
                Toast.makeText(context, R.string.access_code_applied, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // The server says why the code was refused (unknown, already used).
                mCodeField.setError(response.getResponse());
            }
        }
    }
}
