package com.valvotro.samply;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Screen with two tabs over the offers table: Pending lists offers with status 1 or 2, and History
 * lists offers with status 3 or more. It also fills in the navigation drawer.
 */
public class MySamplyActivity extends SamplyActivity {

	private PendingCursorAdapter pendingAdapter;
	private HistoryCursorAdapter historyAdapter;

	/**
	 * These are set only as a side effect of getPending and getHistory. onResume and switchTabs
	 * read them to decide whether the empty "holding" page shows, so they are valid only after the
	 * matching query has run.
	 */
	private int pendingCount = 0;
	private int historyCount = 0;

	// View elements for the Pending tab
	private RelativeLayout pendingTab;
	private TextView pendingLabel;
	private View pendingHighlight;
	private View pendingUnderline;
	private ListView pendingList;
	private LinearLayout pendingHolding;

	// View elements for the History tab
	private RelativeLayout historyTab;
	private TextView historyLabel;
	private View historyHighlight;
	private View historyUnderline;
	private ListView historyList;
	private LinearLayout historyHolding;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_samply);

		// Set up the view elements for the Pending tab
		pendingTab = (RelativeLayout)findViewById(R.id.pending_button);
		pendingTab.setOnClickListener(this);
		pendingLabel = (TextView)findViewById(R.id.pending_label);
		pendingHighlight = findViewById(R.id.pending_highlight);
		pendingUnderline = findViewById(R.id.pending_underline);
		pendingHolding = (LinearLayout)findViewById(R.id.pending_holding_page);

		pendingList = (ListView)findViewById(R.id.pending_list);
		pendingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Get the _id of the clicked Offer
				Cursor thisCursor = (Cursor) parent.getItemAtPosition(position);
				// "_id" and "status" must stay in the SELECT list of getPending. getColumnIndex
				// returns -1 for a missing column.
				int oID = thisCursor.getInt(thisCursor.getColumnIndex("_id"));
				int status = thisCursor.getInt(thisCursor.getColumnIndex("status"));
				// Only statuses 1 and 2 reach this list. Any other value does nothing on click.
				if (status == O_STATUS_ACCESSED) {

					// If the Offer is Samply is at "Arrived" status, open the
					// Score Activity...
					Intent intent = new Intent(MySamplyActivity.this, ScoreActivity.class);
					intent.putExtra("extraOfferID", oID);
					startActivity(intent);

				} else if (status == O_STATUS_REQUESTED_DELIVERY) {

					// ... else if the Offer is Samply is at "Sent" status, then ask the
					// user if their Samply has arrived
					PendingArrivedDialogFragment dFragment = new PendingArrivedDialogFragment();
					// The id goes in the dialog's arguments before show(), so the Yes button
					// persists this offer.
					Bundle arguments = new Bundle();
					arguments.putInt("extraOfferID", oID);
					dFragment.setArguments(arguments);
					dFragment.show(getFragmentManager(), "samplyDialog");
				}
			}
		});

		// Set up the view elements for the History tab
		historyTab = (RelativeLayout)findViewById(R.id.history_button);
		historyTab.setOnClickListener(this);
		historyLabel = (TextView)findViewById(R.id.history_label);
		historyHighlight = findViewById(R.id.history_highlight);
		historyUnderline = findViewById(R.id.history_underline);
		historyHolding = (LinearLayout)findViewById(R.id.history_holding_page);

		historyList = (ListView)findViewById(R.id.history_list);
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Get the _id of the clicked Offer
				Cursor thisCursor = (Cursor) parent.getItemAtPosition(position);
				// This cursor has no status column, so every history row opens the same activity.
				// It passes the same extra key that ScoreActivity receives.
				int oID = thisCursor.getInt(thisCursor.getColumnIndex("_id"));

				// Open the Web View Activity...
				Intent intent = new Intent(MySamplyActivity.this, WebViewActivity.class);
				intent.putExtra("extraOfferID", oID);
				startActivity(intent);


			}
		});

		// Set up the navigation drawer
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer);

		nav = (ImageView)findViewById(R.id.nav);
		nav.setOnClickListener(this);

		profile = (ImageView)findViewById(R.id.profile);

		if (utils.userHasAvatar()) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(utils.getUserAvatarUri(),profile,options);
		}

		navName = (TextView)findViewById(R.id.nav_name);
		navCount = (TextView)findViewById(R.id.nav_count);
		navPoints = (TextView)findViewById(R.id.nav_points);

		User user = new User(this,1);
		navName.setText(user.name);
		navCount.setText(String.valueOf(user.reviewCount));
		navPoints.setText(String.valueOf(user.points));

		navHome = (RelativeLayout)findViewById(R.id.nav_home);
		navHome.setOnClickListener(this);
		navMySamply = (RelativeLayout)findViewById(R.id.nav_my_samply);
		navMySamply.setOnClickListener(this);
		int navSamplyCount = user.getCountUnscored();
		// The badge is only made visible and styled when there are unscored offers. Otherwise it
		// keeps its layout visibility.
		if (navSamplyCount > 0)  {
			samplyCount = (TextView)findViewById(R.id.nav_samply_count);
			samplyCount.setText(String.valueOf(navSamplyCount));
			samplyCount.setVisibility(View.VISIBLE);
			GradientDrawable drawable=new GradientDrawable();
			// GradientDrawable takes the radius in pixels, not dp.
			drawable.setCornerRadius(8);
			drawable.setColor(Color.RED);
			samplyCount.setBackground(drawable);
		}
		navMyAccount = (RelativeLayout)findViewById(R.id.nav_my_account);
		navMyAccount.setOnClickListener(this);
		navLookUp = (RelativeLayout)findViewById(R.id.nav_search);
		navLookUp.setOnClickListener(this);
		navInviteFriends = (RelativeLayout)findViewById(R.id.nav_invite_friends);
		navInviteFriends.setOnClickListener(this);
		navHowItWorks = (RelativeLayout)findViewById(R.id.nav_how_it_works);
		navHowItWorks.setOnClickListener(this);
		navTerms = (RelativeLayout)findViewById(R.id.nav_terms);
		navTerms.setOnClickListener(this);
		navEmail = (TextView)findViewById(R.id.nav_email);
		navEmail.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (DEBUG) Log.d("Samply","MySamplyActivity.onResume: starting");

		// Set up the Cursor adapter and ListView for the Pending Tab
		if (pendingAdapter != null) pendingAdapter.changeCursor(null);
		pendingAdapter = new PendingCursorAdapter(this,getPending());
		pendingList.setAdapter(pendingAdapter);

		// Set up the Cursor adapter and ListView for the History Tab
		if (historyAdapter != null) historyAdapter.changeCursor(null);
		historyAdapter = new HistoryCursorAdapter(this,getHistory());
		historyList.setAdapter(historyAdapter);

		// Both counts were just set above; the tab that is showing decides which holding page shows.
		switchTabs(pendingList.getVisibility() == View.VISIBLE ? "pending" : "history");

		// Check if this Activity was called from a notification.
		// If it was, show the notification message in a dialog.
		Intent intent = getIntent();
		// The dialog appears only when the starting intent carries a message, and it runs on each
		// resume of this intent.
		if (intent.hasExtra("extraNotificationMsg")) {
			NotificationDialogFragment dFragment = new NotificationDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("message", intent.getStringExtra("extraNotificationMsg"));
			dFragment.setArguments(arguments);
			dFragment.show(getFragmentManager(), "samplyDialog");
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks from the drawer items share this listener. They match no case below, so only the
		// superclass call acts on them.
		super.onClick(v);

		switch (v.getId()) {
		case R.id.pending_button:

			// Switch to the Pending tab
			switchTabs("pending");
			break;

		case R.id.history_button:

			// Switch to the History tab
			switchTabs("history");
			break;

		}

	}

	/**
	 * Any value other than "pending" selects History. Both tabs' views are set on every call, so
	 * the result depends only on newTab and the two counts.
	 */
	private void switchTabs(String newTab) {

		if (newTab.equals("pending")) {

			// Update the view elements for the Pending tab
			pendingHighlight.setVisibility(View.VISIBLE);
			pendingUnderline.setVisibility(View.GONE);
			pendingLabel.setTextColor(getResources().getColor(R.color.text_color));
			pendingList.setVisibility(View.VISIBLE);
			if (pendingCount == 0) {
				pendingHolding.setVisibility(View.VISIBLE);
			} else {
				pendingHolding.setVisibility(View.GONE);
			}

			// Update the view elements for the History tab
			historyHighlight.setVisibility(View.GONE);
			historyUnderline.setVisibility(View.VISIBLE);
			historyLabel.setTextColor(getResources().getColor(R.color.light_grey));
			historyList.setVisibility(View.GONE);
			historyHolding.setVisibility(View.GONE);

		} else {

			// Update the view elements for the Pending tab
			pendingHighlight.setVisibility(View.GONE);
			pendingUnderline.setVisibility(View.VISIBLE);
			pendingLabel.setTextColor(getResources().getColor(R.color.light_grey));
			pendingList.setVisibility(View.GONE);
			pendingHolding.setVisibility(View.GONE);

			// Update the view elements for the History tab
			historyHighlight.setVisibility(View.VISIBLE);
			historyUnderline.setVisibility(View.GONE);
			historyLabel.setTextColor(getResources().getColor(R.color.text_color));
			historyList.setVisibility(View.VISIBLE);
			if (historyCount == 0) {
				historyHolding.setVisibility(View.VISIBLE);
			} else {
				historyHolding.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Status 1 is "Sent" and 2 is "Arrived". This call updates pendingCount. The returned cursor
	 * goes to an adapter, which owns it from then on.
	 */
	private Cursor getPending() {

		// Query the database to get all Offers which are sent or arrived but not yet scored
		String sql="SELECT _id, name, status FROM "+
				"offers "+
				"WHERE status IN (1, 2) AND "+
				"deleted = 'N'";
		Cursor cursor = db.rawQuery(sql, null);
		pendingCount = cursor.getCount();
		if (DEBUG) Log.d("Samply","MySamplyActivity.getPending: count = "+pendingCount);
		return cursor;

	}

	/**
	 * Status 3 and above counts as scored. This call updates historyCount, which switchTabs reads.
	 */
	private Cursor getHistory() {

		// Query the database to get all scored Offers
		String sql="SELECT _id, name, dateScored FROM "+
				"offers "+
				"WHERE status >= 3 AND "+
				"deleted = 'N'";
		Cursor cursor = db.rawQuery(sql, null);
		historyCount = cursor.getCount();
		return cursor;

	}

	// Class for the dialog which asks the user if their Samply has arrived.
	// If they indicate that their Samply has arrived, that is recorded in the database
	// and they can continue with the review of the Offer.
	public static class PendingArrivedDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final MySamplyActivity activity = (MySamplyActivity) getActivity();
			// Set by the pending list click before the dialog is shown.
			final int thisOfferID = getArguments().getInt("extraOfferID");

			// Build the message and the TextView which will show it
			StringBuilder message = new StringBuilder();
			// The leading break and the break in the middle give a two-line centred question.
			message.append("<p><br />");
			message.append("Has your Samply");
			message.append("<br />");
			message.append("arrived?");
			message.append("</p>");

			TextView messageText = new TextView(activity);
			messageText.setText(Html.fromHtml(message.toString()));
			messageText.setGravity(Gravity.CENTER_HORIZONTAL);

			// Add the message TextView to a LinearLayout
			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(messageText);

			// Create the dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(ll)

			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// The user has indicated that their Samply has arrived.
					// Update the status of the Offer
					Offer offer = new Offer(activity,thisOfferID);
					// Status 2 keeps the offer in the Pending query (IN (1, 2)), but the next tap
					// on it opens ScoreActivity instead of this dialog.
					offer.status = O_STATUS_ACCESSED;
					offer.persist();

					// Refresh the Pending tab
					activity.pendingAdapter.changeCursor(activity.getPending());
					activity.pendingAdapter.notifyDataSetChanged();

					// Dismiss the dialog
					dialog.dismiss();
				}
			})

			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// Dismiss the dialog without doing anything
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					// AlertDialog buttons exist only once the dialog is shown, so they are styled
					// in this listener rather than right after create().
					Button positive = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					Button negative = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
					positive.setBackgroundColor(getResources().getColor(R.color.green));
					positive.setTextColor(Color.WHITE);
					negative.setBackgroundColor(getResources().getColor(R.color.orange));
					negative.setTextColor(Color.WHITE);
					positive.invalidate();
					negative.invalidate();
				}
			});

			return dialog;
		}
	}

	// Class for the dialog which shows the user a notification message.
	public static class NotificationDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Bundle args = getArguments();
			// Set by onResume under the "message" key. The text is rendered as HTML.
			String message = args.getString("message");

			TextView messageText = new TextView(getActivity());
			messageText.setText(Html.fromHtml(message));
			messageText.setGravity(Gravity.CENTER_HORIZONTAL);

			// Add the message TextView to a LinearLayout
			LinearLayout ll = new LinearLayout(getActivity());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(messageText);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(ll)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// Dismiss the dialog
					dialog.dismiss();
				}
			});

			// Create the dialog
			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					Button positive = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positive.setBackgroundColor(getResources().getColor(R.color.green));
					positive.setTextColor(Color.WHITE);
					positive.invalidate();
				}
			});

			return dialog;
		}
	}

}
