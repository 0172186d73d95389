/*
 * Loads the offer whose local ID came in "extraOfferID" and points a full-screen WebView at its
 * weblink; a missing extra falls back to ID 0.
 */
package com.valvotro.samply;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the weblink of the offer passed in "extraOfferID", opened from a My Samply history row.
 */
public class WebViewActivity extends SamplyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Offer offer = new Offer(this, getIntent().getIntExtra("extraOfferID", 0));

		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(offer.weblink);
	}
}
