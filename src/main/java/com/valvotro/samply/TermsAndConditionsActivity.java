/*
 * Shows the HTML terms string from resources as styled text inside a ScrollView built in code,
 * with no layout file, so terms of any length can scroll.
 */
package com.valvotro.samply;

import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the terms and conditions text, opened from the drawer's terms item.
 */
public class TermsAndConditionsActivity extends SamplyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView terms = new TextView(this);
		// setPadding takes raw pixels, not dp, so the margin's size differs with screen density.
		terms.setPadding(30, 30, 30, 30);
		terms.setText(Html.fromHtml(getResources().getString(R.string.terms_and_conditions)));

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(terms);
		setContentView(scrollView);
	}
}
