/*
 * Runs a payment checkout page inside a WebView and turns the page's JavaScript callbacks into
 * navigation. onCreate copies buyer, promo, order and amount details from the launching intent
 * into fields and formats the amounts to two decimals. It reads the currency symbol, payment
 * gateway and API domain from SessionUtility. It then loads a checkout URL built from the gateway
 * name and query parameters for org, user, auth token and order. The page reports the outcome
 * through the PaymentJsBridge registered as "CCAvenue": success forwards the saved details to
 * PostPaymentActivity, while failure and cancel only close the screen.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.reader.utility.SessionUtility;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.esaral.reader.R;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class CcAvenueActivity extends AppCompatActivity {
	private String email = "";
	private String phone = "";
	private String name = "";
	private String promoCode = "";
	private String promoCodeId = "";
	private String orderId;
	/**
	 * Defaults to 1 when CURRENCY_SYMBOL is absent; it is only passed on to PostPaymentActivity.
	 */
	private int currencyCode;
	private String currencyText = "";
	private String itemIds = "";
	private String promoDiscount;
	private String totalPayable;
	private String paymentGateway;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_instamojo_pay);
		WebView embeddedWebView = (WebView) findViewById(R.id.webview);
		ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
		Intent intent = getIntent();
		email = intent.getStringExtra("EMAIL_ID");
		phone = intent.getStringExtra("PHONE_NUMBER");
		name = intent.getStringExtra("NAME");
		promoCode = intent.getStringExtra("PROMO_CODE");
		promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
		orderId = intent.getStringExtra("ORDER_ID");
		currencyCode = intent.getIntExtra("CURRENCY_SYMBOL", 1);
		itemIds = intent.getStringExtra("ITEM_IDS");
		// "#.00" forces two decimals but no leading digit: 1234.5 becomes "1234.50", 0.5 becomes
		// ".50", and the 0.0 default becomes ".00".
		DecimalFormat df = new DecimalFormat("#.00");

		promoDiscount = df.format(intent.getDoubleExtra(
				"PROMO_DISCOUNT", 0.0d));
		totalPayable = df.format(intent.getDoubleExtra(
				"TOTAL_PAYABLE_AMOUNT", 0.0d));

		SessionUtility session = SessionUtility.getInstance(this);
		currencyText = session.getCurrencySymbol();
		// An empty session symbol falls back to the currency_symbol string resource.
		if (currencyText.isEmpty()) {
			currencyText = getResources().getString(R.string.currency_symbol);
		}

		paymentGateway = session.getPaymentGateway();

		embeddedWebView.setWebViewClient(new WebViewClient(){
			// Load errors are ignored, and the WebView keeps whatever it is showing.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load instead of proceeding.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Defers to the default behavior, so the WebView follows links itself.
				return super
						.shouldOverrideUrlLoading(view, url);
			}
		});

		embeddedWebView.setVisibility(View.VISIBLE);
		embeddedWebView.getSettings().setBuiltInZoomControls(true);
		embeddedWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		embeddedWebView.getSettings().setDomStorageEnabled(true);
		// With history and cache cleared and LOAD_NO_CACHE set, each checkout is fetched afresh.
		embeddedWebView.clearHistory();
		embeddedWebView.clearCache(true);

		embeddedWebView.getSettings().setJavaScriptEnabled(true);
		embeddedWebView.getSettings().setSupportZoom(true);
		embeddedWebView.getSettings().setUseWideViewPort(false);
		embeddedWebView.getSettings().setLoadWithOverviewMode(false);

		// Page scripts reach the bridge as window.CCAvenue; only its @JavascriptInterface methods
		// are callable.
		embeddedWebView.addJavascriptInterface(new PaymentJsBridge(),
				"CCAvenue");

		// A HashMap does not keep insertion order, so the order of query parameters in the URL is
		// not fixed.
		Map<String, String> Map = new HashMap<String, String>();
		Map.put("orgId", applicationLevel.getOrgId());
		Map.put("userId", applicationLevel.getUserId_2());
		Map.put("authToken", applicationLevel.getAuthToken());
		Map.put("mobile", "mobile");
		Map.put("os", "android");

		Map.put("orderId", orderId);
		String baseUrl = "https://" + session.getApiDomain() + "/readerapi";
		StringBuilder formBody = new StringBuilder(baseUrl + "/mobile/"
				+ paymentGateway + "/checkout");
		formBody.append("?");
		// Null values, such as a missing ORDER_ID, are skipped. Every written pair, the last one
		// included, is followed by "&", so the URL ends with a trailing ampersand. The
		// single-argument URLEncoder.encode turns spaces into "+".
		for (Map.Entry<String, String> param : Map.entrySet()) {
			if (param.getValue() != null) {
				formBody.append(param.getKey());
				formBody.append("=");
				formBody.append(URLEncoder.encode(param.getValue()));
				formBody.append("&");
			}
		}
		embeddedWebView.loadUrl(formBody.toString());
	}

	/**
	 * WebView calls these methods from page JavaScript on its own background thread, not the UI
	 * thread.
	 */
	public class PaymentJsBridge {
		@JavascriptInterface
		public void success() {
			ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
			// The message is filled with the currency symbol and the formatted total, e.g. "$" and
			// "1234.50".
			String paymentSuccessString = applicationLevel.getFormattedResourceString(R.string.payment_success_msg, "payment_success_msg", currencyText, totalPayable);
			Intent intent = new Intent(CcAvenueActivity.this,
					PostPaymentActivity.class);
			intent.putExtra("ORDER_ID", orderId);
			intent.putExtra("RESPONSE", "success");
			intent.putExtra("MESSAGE", paymentSuccessString);
			intent.putExtra("PROMO_CODE", promoCode);
			intent.putExtra("PROMO_CODE_ID", promoCodeId);
			// The raw doubles are read again from the launching intent, so PostPaymentActivity
			// receives the unrounded amounts rather than the formatted strings.
			intent.putExtra("PROMO_DISCOUNT",
					getIntent().getDoubleExtra("PROMO_DISCOUNT", 0.0));
			intent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent()
					.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));

			// SUB_TOTAL joins symbol and formatted total, e.g. "$" + "1234.50" gives "$1234.50".
			intent.putExtra("SUB_TOTAL", currencyText + totalPayable);

			intent.putExtra("EMAIL_ID", email);
			intent.putExtra("NAME", name);
			intent.putExtra("PHONE_NUMBER", phone);
			intent.putExtra("PAYMENT_GATEWAY", paymentGateway);
			intent.putExtra("CURRENCY_SYMBOL", currencyCode);
			intent.putExtra("ITEM_IDS", itemIds);
			intent.putExtra("ITEMS", getIntent()
					.getParcelableArrayListExtra("ITEMS"));
			startActivity(intent);
			// Finishing here keeps the checkout page off the back stack behind the post-payment
			// screen.
			finish();
		}

		@JavascriptInterface
		public void failure() {
			// Failure and cancel both close the screen without setting a result.
			finish();
		}

		@JavascriptInterface
		public void cancel() {
			finish();
		}
	}
}
