/*
 * Confirms a payment with the server before showing it as bought. onCreate wires the library
 * button and starts VerifyOrderTask with the ORDER_ID extra. The task's background step asks
 * orders/<id> and reduces the answer to one boolean. Its main-thread step then either empties the
 * cart, shows the MESSAGE extra and reveals the library button, or shows the not-completed text.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * After the payment page reports success: the order (ORDER_ID) is checked with the server, and
 * only an order the server has as paid is shown as bought (MESSAGE), the cart emptied and the
 * library offered. Anything else shows the payment as not completed.
 */
public class PostPaymentActivity extends AppCompatActivity {

    private TextView mMessage;
    private Button mLibraryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_payment);
        mMessage = (TextView) findViewById(R.id.payment_message);
        mLibraryButton = (Button) findViewById(R.id.go_to_library_button);
        mLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PostPaymentActivity.this, HomeActivity.class);
                // CLEAR_TASK with NEW_TASK drops this screen and everything under it, so Back from
                // home cannot lead back into the payment flow. GO_TO_TAB=LIBRARY is passed along
                // to home.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("GO_TO_TAB", "LIBRARY");
                startActivity(intent);
                finish();
            }
        });
        // The library button stays as the layout sets it until the task reports paid. A null
        // ORDER_ID is concatenated as the path orders/null.
        new VerifyOrderTask().execute(getIntent().getStringExtra("ORDER_ID"));
    }

    private class VerifyOrderTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... orderId) {
            try {
                ServiceResponse response = ApiClient.doGetRequest("orders/" + orderId[0], new HashMap<String, String>(), true);
                // An order counts as paid only when all three hold: a response exists, its status
                // is 200, and the body's status field is exactly "paid". optString gives "" for a
                // missing field, so that counts as unpaid. A body that is not JSON throws and ends
                // in the catch as false.
                return response != null && response.getStatusCode() == 200
                        && "paid".equals(new JSONObject(response.getResponse()).optString("status"));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean paid) {
            // The progress bar is hidden on both outcomes, before the branch.
            findViewById(R.id.payment_progress_bar).setVisibility(View.GONE);
            if (paid) {
                ShoppingCartFragment.getInstance().clearCart();
                mMessage.setText(getIntent().getStringExtra("MESSAGE"));
                mLibraryButton.setVisibility(View.VISIBLE);
            } else {
                mMessage.setText(getString(R.string.payment_not_completed));
            }
        }
    }
}
