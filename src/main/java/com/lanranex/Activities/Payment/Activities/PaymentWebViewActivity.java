/*
 * Shows a payment page in a WebView by POSTing the customerId extra as the raw request body;
 * without that extra the view stays blank. Back presses step through the WebView history, but on a
 * page whose URL contains canceled.html or success.html they close the screen instead.
 */
package com.lanranex.Activities.Payment.Activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.lanranex.R;

import java.util.Objects;

public class PaymentWebViewActivity extends AppCompatActivity {
	private WebView webView;

	@SuppressLint({"SetJavaScriptEnabled"})
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_payment_web_view);

		String customerId = null;
		if (getIntent().getExtras() != null) {
			customerId = getIntent().getExtras().getString("customerId");
		}

		WebView.setWebContentsDebuggingEnabled(true);

		webView = findViewById(R.id.paymentWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());

		if (customerId != null) {
			webView.postUrl("https://api.routes-backend.example/v19/payments/index.php", customerId.getBytes());
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			// requireNonNull throws if the WebView reports no current URL.
			if (!Objects.requireNonNull(webView.getUrl()).contains("canceled.html") &&
					!webView.getUrl().contains("success.html")) {
				webView.goBack();
			} else
				finish();
		} else {
			super.onBackPressed();
		}
	}

}
