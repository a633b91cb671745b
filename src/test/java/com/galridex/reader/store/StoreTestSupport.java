package com.galridex.reader.store;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.OrderDetailsActivity;
import com.galridex.reader.fragments.BillingDetailsCheckoutFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.SessionUtility;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared steps of the store tests: the stand-in server, a signed-in user, waiting for tasks. */
final class StoreTestSupport {

    private StoreTestSupport() {
    }

    static StubServer server() {
        StubServer server = StubServer.start();
        server.reset();
        ShoppingCartFragment.getInstance().clearCart();
        return server;
    }

    /** Signs the user in as the login screen would: a live session on the server, ids in the session store. */
    static void signIn(StubServer server, String userId) throws Exception {
        SessionUtility session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        session.setUserId(userId);
        session.setAuthToken(server.store().createSession(userId));
        session.setUserJson(server.store().user(userId).toString());
    }

    /** Opens the checkout as the cart does, for a buyer of this country; answers its billing form. */
    static BillingDetailsCheckoutFragment openCheckout(String countryCode) {
        SessionUtility.getInstance(RuntimeEnvironment.getApplication()).setUserCountryCode(countryCode);
        OrderDetailsActivity order = Robolectric.buildActivity(OrderDetailsActivity.class).setup().get();
        return (BillingDetailsCheckoutFragment) order.getSupportFragmentManager().findFragmentByTag("billing_details");
    }

    /** An Indian buyer whose profile has a phone fills the billing form (name, state) and continues. */
    static OrderDetailsActivity payAsIndianBuyer(String name, String state) {
        BillingDetailsCheckoutFragment form = openCheckout("IN");
        form.binding.edtName.setText(name);
        form.binding.stateActv.setText(state, false);
        OrderDetailsActivity order = (OrderDetailsActivity) form.requireActivity();
        order.findViewById(R.id.order_submit_button).performClick();
        return order;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when a TextView under view shows exactly text. */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
