package com.lanranex.Activities.Premium.Activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanranex.Constants.Tools;
import com.lanranex.R;

/**
 * Shows the customer portal page whose address comes in the "portalClientURL" extra, where the
 * user manages an active subscription.
 */
public class ClientPortalStripeWebViewActivity extends AppCompatActivity {
	private WebView webView;

	@SuppressLint({"SetJavaScriptEnabled"})
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_client_portal_stripe_web_view);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), this));
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		toolbar.setNavigationIcon(R.drawable.ic_back);

		String portalClientURL = null;
		if (getIntent().getExtras() != null) {
			portalClientURL = getIntent().getExtras().getString("portalClientURL");
		}

		webView = findViewById(R.id.clientPortalWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links inside the portal open in this WebView, not in the browser.
		webView.setWebViewClient(new WebViewClient());

		// With no URL nothing is loaded and the page stays blank.
		if (portalClientURL != null) {
			webView.loadUrl(portalClientURL);
		}
	}

	/**
	 * Back steps through the portal's pages first, then closes the screen.
	 */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up acts like back: it steps back through the portal's pages before closing.
		onBackPressed();
		return true;
	}
}
