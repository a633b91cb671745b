package com.galridex.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CcAvenueActivity;
import com.galridex.reader.activity.OrderDetailsActivity;
import com.galridex.reader.activity.PostPaymentActivity;
import com.galridex.reader.fragments.AlreadyEnrolledFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.AddProductToLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Job 7 (a free item to the library, the purchase gate) and job 9 (checkout, an item owned already, the payment page). */
@RunWith(RobolectricTestRunner.class)
public class LibraryAndPaymentTest {

    @Test
    public void freeCourseJoinsLibraryButPaidOneIsRefused() throws Exception {
        StubServer server = StoreTestSupport.server();
        StoreTestSupport.signIn(server, "user1");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        AddProductToLibrary.itemId = "c2";
        AddProductToLibrary.itemLabel = "addCourse";
        new AddProductToLibrary(activity, false).execute();
        StoreTestSupport.waitFor(() -> server.storeApi().library("user1").contains("c2"));
        assertTrue(server.storeApi().library("user1").contains("c2"));

        AddProductToLibrary.itemId = "c1";
        new AddProductToLibrary(activity, false).execute();
        StoreTestSupport.waitFor(() -> false);
        assertFalse(server.storeApi().library("user1").contains("c1"));
    }

    @Test
    public void unpaidGatewayClosesPaymentAndPaidOrderReachesLibrary() throws Exception {
        StubServer server = StoreTestSupport.server();
        StoreTestSupport.signIn(server, "user1");
        ShoppingCartFragment.getInstance().addItemToCart("{}", "50.0", "", "Physics Basics", "999", "499", "c1", "courses");
        OrderDetailsActivity order = StoreTestSupport.payAsIndianBuyer("Asha Rao", "Kerala");
        Intent[] pay = new Intent[1];
        StoreTestSupport.waitFor(() -> (pay[0] = shadowOf(order).getNextStartedActivity()) != null);
        assertEquals(CcAvenueActivity.class.getName(), pay[0].getComponent().getClassName());
        assertEquals(499.0, pay[0].getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0.001);

        // The gateway stand-in answers unpaid: its page calls failure(), which closes the payment screen.
        CcAvenueActivity payment = Robolectric.buildActivity(CcAvenueActivity.class, pay[0]).setup().get();
        WebView webView = payment.findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/readerapi/mobile/ccavenue/checkout?"));
        ((CcAvenueActivity.PaymentJsBridge) shadowOf(webView).getJavascriptInterface("CCAvenue")).failure();
        assertTrue(payment.isFinishing());
        assertFalse(server.storeApi().library("user1").contains("c1"));

        // Only a test turns the stand-in to paid; the page then reports success and the order is verified.
        server.storeApi().setPaymentsSucceed(true);
        String orderId = pay[0].getStringExtra("ORDER_ID");
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        assertTrue(new String(page.getInputStream().readAllBytes()).contains("CCAvenue.success()"));
        CcAvenueActivity paid = Robolectric.buildActivity(CcAvenueActivity.class, pay[0]).setup().get();
        ((CcAvenueActivity.PaymentJsBridge) shadowOf((WebView) paid.findViewById(R.id.webview)).getJavascriptInterface("CCAvenue")).success();
        Intent done = shadowOf(paid).getNextStartedActivity();
        assertEquals(orderId, done.getStringExtra("ORDER_ID"));
        PostPaymentActivity post = Robolectric.buildActivity(PostPaymentActivity.class, done).setup().get();
        StoreTestSupport.waitFor(() -> ShoppingCartFragment.getInstance().isCartEmpty());
        assertTrue(ShoppingCartFragment.getInstance().isCartEmpty());
        assertTrue(server.storeApi().library("user1").contains("c1"));
    }

    @Test
    public void ownedItemAsksBeforeOrderingAgain() throws Exception {
        StoreTestSupport.signIn(StoreTestSupport.server(), "user2");
        ShoppingCartFragment.getInstance().addItemToCart("{}", "50.0", "", "Physics Basics", "999", "499", "c1", "courses");
        OrderDetailsActivity order = StoreTestSupport.payAsIndianBuyer("Asha Rao", "Kerala");
        AlreadyEnrolledFragment[] sheet = new AlreadyEnrolledFragment[1];
        StoreTestSupport.waitFor(() -> (sheet[0] = (AlreadyEnrolledFragment) order.getSupportFragmentManager().findFragmentByTag("already_enrolled")) != null);
        assertEquals(order.getString(R.string.already_enrolled_alert), sheet[0].binding.alertText.getText().toString());
        assertEquals(null, shadowOf(order).getNextStartedActivity());

        sheet[0].binding.continueButton.performClick();
        Intent[] pay = new Intent[1];
        StoreTestSupport.waitFor(() -> (pay[0] = shadowOf(order).getNextStartedActivity()) != null);
        assertEquals(CcAvenueActivity.class.getName(), pay[0].getComponent().getClassName());
    }
}
