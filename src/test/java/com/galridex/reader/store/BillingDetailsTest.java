package com.galridex.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CcAvenueActivity;
import com.galridex.reader.activity.OrderDetailsActivity;
import com.galridex.reader.fragments.BillingDetailsCheckoutFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Job 9's billing form (BillingDetailsCheckoutFragment in OrderDetailsActivity) and its rules. */
@RunWith(RobolectricTestRunner.class)
public class BillingDetailsTest {

    @Test
    public void billingDetailsGoToTheProfileThenPaymentOpens() throws Exception {
        StubServer server = StoreTestSupport.server();
        StoreTestSupport.signIn(server, "user1");
        ShoppingCartFragment.getInstance().addItemToCart("{}", "50.0", "", "Physics Basics", "999", "499", "c1", "courses");
        OrderDetailsActivity order = StoreTestSupport.payAsIndianBuyer("Asha R Rao", "Kerala");
        Intent[] pay = new Intent[1];
        StoreTestSupport.waitFor(() -> (pay[0] = shadowOf(order).getNextStartedActivity()) != null);
        assertEquals(CcAvenueActivity.class.getName(), pay[0].getComponent().getClassName());
        assertEquals("+919000000001", pay[0].getStringExtra("PHONE_NUMBER"));
        JSONObject user = server.store().user("user1");
        assertEquals("Asha R Rao", user.getString("name"));
        assertEquals("+919000000001", user.getString("phone"));
        assertEquals("Kerala", user.getString("gstState"));
    }

    @Test
    public void formRefusesShortPhoneUnchosenStateAndBadEmail() throws Exception {
        StubServer server = StoreTestSupport.server();
        StoreTestSupport.signIn(server, "user1");
        // A profile without a phone: the form asks for one.
        JSONObject stored = new JSONObject(server.store().user("user1").toString());
        stored.remove("phone");
        SessionUtility.getInstance(RuntimeEnvironment.getApplication()).setUserJson(stored.toString());
        ShoppingCartFragment.getInstance().addItemToCart("{}", "50.0", "", "Physics Basics", "999", "499", "c1", "courses");

        BillingDetailsCheckoutFragment form = StoreTestSupport.openCheckout("IN");
        View submit = form.requireActivity().findViewById(R.id.order_submit_button);
        form.binding.edtName.setText("Asha Rao");
        form.binding.edtPhoneNumber.setText("98765");
        assertFalse(submit.isEnabled());
        form.binding.edtPhoneNumber.setText("987654321099");
        assertEquals("9876543210", form.binding.edtPhoneNumber.getText().toString());
        assertTrue(submit.isEnabled());
        // The state is still the list's first entry, which counts as none chosen.
        submit.performClick();
        assertEquals(form.getString(R.string.valid_state_alert), alertMessage());
        assertNull(shadowOf(form.requireActivity()).getNextStartedActivity());

        // Outside India the form asks for an email instead.
        form = StoreTestSupport.openCheckout("US");
        assertEquals(View.GONE, form.binding.phoneLayout.getVisibility());
        form.binding.edtEmail.setText("asha@");
        form.requireActivity().findViewById(R.id.order_submit_button).performClick();
        assertEquals(form.getString(R.string.valid_email_id_alert), alertMessage());
        assertNull(shadowOf(form.requireActivity()).getNextStartedActivity());
    }

    private static String alertMessage() {
        Dialog alert = ShadowDialog.getLatestDialog();
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }
}
