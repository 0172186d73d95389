/*
 * Shows the user's current offers either as a list or as pins on a map, switched by two buttons,
 * and fills the navigation drawer with the user's name, counts and avatar. When the map finishes
 * loading, offers with coordinates become markers, and offerHashMap ties each marker to its Offer
 * for the info window and tap handling. onCreate also registers the device for Google Cloud
 * Messaging if the stored token is blank or the app version changed, and decides once whether
 * history must be downloaded. Each onResume builds a fresh list from the local database, listens
 * for "offersUpdated" broadcasts until onPause, and shows any notification message carried by the
 * launching intent.
 */
package com.valvotro.samply;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;

public class HomeActivity extends SamplyActivity {

	private GoogleMap map;

	private LinearLayout holdingScreen;
	/**
	 * Request code passed to the Play Services error dialog so its result can be told apart from
	 * other activity results.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Filled by addMarkers and read by the info-window click listener and MarkerInfoWindowAdapter;
	 * it stays empty until the map-loaded callback has run.
	 */
	private HashMap<Marker, Offer> offerHashMap;

	private ImageView mapButton;
	private ImageView listButton;
	private LinearLayout mapView;
	private ListView lv;

	/**
	 * Replaced with a new adapter on every onResume; messageReceiver swaps its cursor when offers
	 * change.
	 */
	private OffersCursorAdapter oa;

	// Google Cloud Messaging
	GoogleCloudMessaging gcm;
	/**
	 * Registration id returned by gcm.register; it is written on the AsyncTask's background
	 * thread.
	 */
	String regid;

	/**
	 * The User with id 1, kept as a field so registerInBackground can update and persist its token
	 * fields.
	 */
	User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);

		listButton = (ImageView) findViewById(R.id.list_button);
		listButton.setOnClickListener(this);

		lv = (ListView) findViewById(R.id.offer_list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// retrieve the offer id and send to the product page
				Cursor item = (Cursor) parent.getItemAtPosition(position);
				// getItemAtPosition returns the adapter's cursor already moved to the tapped row;
				// _id is the offer id selected by getOffers.
				int oID = item.getInt(item.getColumnIndex("_id"));

				if(oID > 0) {
					Intent i = new Intent(HomeActivity.this, ProductActivity.class);
					i.putExtra("extraOfferID", oID);
					startActivity(i);
				}
			}
		});

		mapButton = (ImageView) findViewById(R.id.map_button);
		mapButton.setOnClickListener(this);
		mapView = (LinearLayout) findViewById(R.id.map_view);

		// getMap can return null when the map isn't available, which is why the callback below is
		// set inside a try block.
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

		// setting the callback can throw a NullPointerException if the map isn't available
		try {

			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {

					if (DEBUG) {
						Log.d("Samply", "HomeActivity: Map loaded successfully :)");
					}

					// setUpMapIfNeeded looks up the fragment again if map is still null, so
					// markers are added only against a real map.
					if (setUpMapIfNeeded()) {

						if (DEBUG) Log.d("Samply", "HomeActivity.onGlobalLayout: map is valid, adding stuff");

						UiSettings settings = map.getUiSettings();
						settings.setCompassEnabled(true);
						settings.setZoomControlsEnabled(false);

						// Starts the camera framed on the bounds named UK, with zero padding
						// around them.
						LatLngBounds UK = new LatLngBounds(
								new LatLng(50.039815, -10.331313), new LatLng(58.930421, 0.918687));
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(UK, 0));

						addMarkers();

					}
				}
			});

		} catch (NullPointerException npe) {
			if (DEBUG) {
				Log.d("Samply", "HomeActivity: setting callback on map being loaded - " + npe);
			}
		}

		// addMarkers writes into this map, so it has to exist before the map-loaded callback can
		// fire.
		offerHashMap = new HashMap<Marker, Offer>();
		if (map != null) map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				Offer offer = offerHashMap.get(marker);
				if (DEBUG) {
					Log.d("Samply", "HomeActivity: map tapped, offer = " + offer.name);
				}

				// send the tapped offer to Product Activity
				Intent i = new Intent(HomeActivity.this, ProductActivity.class);
				i.putExtra("extraOfferID", offer.offerID);
				startActivity(i);
			}
		});

		holdingScreen = (LinearLayout) findViewById(R.id.holding_page);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

		nav = (ImageView) findViewById(R.id.nav);
		nav.setOnClickListener(this);

		profile = (ImageView) findViewById(R.id.profile);

		if (utils.userHasAvatar()) {
			ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
			imageLoader.displayImage(utils.getUserAvatarUri(), profile, options);
		}

		navName = (TextView) findViewById(R.id.nav_name);
		navCount = (TextView) findViewById(R.id.nav_count);
		navPoints = (TextView) findViewById(R.id.nav_points);

		// This User supplies the drawer header text and the unscored count used for the badge
		// below.
		User u = new User(HomeActivity.this, 1);

		navName.setText(u.name);
		navCount.setText(String.valueOf(u.reviewCount));
		navPoints.setText(String.valueOf(u.points));

		navHome = (RelativeLayout) findViewById(R.id.nav_home);
		navHome.setOnClickListener(this);
		navMySamply = (RelativeLayout) findViewById(R.id.nav_my_samply);
		navMySamply.setOnClickListener(this);


		// If the user has found things to score, tell them with a badge
		int count = u.getCountUnscored();

		if (count > 0) {
			samplyCount = (TextView) findViewById(R.id.nav_samply_count);
			samplyCount.setText(String.valueOf(count));
			samplyCount.setVisibility(View.VISIBLE);

			// The badge gets a red background with rounded corners of radius 8.
			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius(8);
			shape.setColor(0xffff0000);
			samplyCount.setBackground(shape);
		}

		navMyAccount = (RelativeLayout) findViewById(R.id.nav_my_account);
		navMyAccount.setOnClickListener(this);
		navLookUp = (RelativeLayout) findViewById(R.id.nav_search);
		navLookUp.setOnClickListener(this);
		navInviteFriends = (RelativeLayout) findViewById(R.id.nav_invite_friends);
		navInviteFriends.setOnClickListener(this);
		navHowItWorks = (RelativeLayout) findViewById(R.id.nav_how_it_works);
		navHowItWorks.setOnClickListener(this);
		navTerms = (RelativeLayout) findViewById(R.id.nav_terms);
		navTerms.setOnClickListener(this);
		navEmail = (TextView) findViewById(R.id.nav_email);
		navEmail.setOnClickListener(this);


		// Set up Google Cloud Messaging


		user = new User(HomeActivity.this, 1);

		// A missing or empty token means the device was never registered, or that an earlier
		// registration failed before a token was saved.
		if(user.gcmToken == null || user.gcmToken.length() == 0) {

			if(DEBUG) {
				Log.d("Samply", "HomeActivity: gcmToken is blank, checking Play Services");
			}

			// If the gcmToken is null or blank try to get the device registered
			if(checkPlayServices()) {

				if(DEBUG) {
					Log.d("Samply", "HomeActivity: gcmToken is blank, got Play Services");
				}

				gcm = GoogleCloudMessaging.getInstance(HomeActivity.this);

				registerInBackground();
			} else {
				if(DEBUG) {
					Log.d("Samply", "HomeActivity: gcmToken is blank, FAIlED to get Play Services");
				}
			}
		} else {

			// Also need to register if we are running on a different version to last time
			int registeredVersion = sp.getInt("spAppVersion", Integer.MIN_VALUE);
			int currentVersion = getAppVersion(HomeActivity.this);
			if(registeredVersion != currentVersion) {
				// The old token is cleared and persisted first, so if the new registration fails,
				// the blank token sends the next onCreate down the first branch to retry.
				user.gcmToken = "";
				user.gcmTokenRegistered = U_GCM_REGISTERED_NO;
				user.persist();

				if(checkPlayServices()) {
					gcm = GoogleCloudMessaging.getInstance(HomeActivity.this);

					registerInBackground();
				}
			}
		}
		// End GCM setup

		// Decide once whether the user might have history to download, then download it if so
		if(sp.getInt(SP_HISTORY_STATUS, SP_HISTORY_STATUS_UNKNOWN) == SP_HISTORY_STATUS_UNKNOWN) {

			if(DEBUG) {
				Log.d("Samply", "HomeActivity: mightHaveHistory = " + user.mightHaveHistory());
			}

			if(user.mightHaveHistory()) {
				sp.edit().putInt(SP_HISTORY_STATUS, SP_HISTORY_REQUIRED).commit();
			} else {
				sp.edit().putInt(SP_HISTORY_STATUS, SP_HISTORY_NOT_REQUIRED).commit();
			}
		}

		// The status is read back after the block above, so a freshly decided SP_HISTORY_REQUIRED
		// downloads straight away, and downloadHistory runs on every onCreate while the stored
		// status stays at that value.
		if(sp.getInt(SP_HISTORY_STATUS, SP_HISTORY_STATUS_UNKNOWN) == SP_HISTORY_REQUIRED) {
			if(DEBUG) {
				Log.d("Samply", "HomeActivity: just about to download history");
			}

			syncManager.downloadHistory();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The previous adapter's cursor is dropped before a fresh query replaces it, so offers
		// changed while paused show on return.
		if (oa != null) oa.changeCursor(null);
		oa = new OffersCursorAdapter(HomeActivity.this, getOffers());
		// The holding screen shows instead of the list when the query returns no rows.
		lv.setEmptyView(holdingScreen);
		lv.setAdapter(oa);

		// Registered here and unregistered in onPause, so broadcasts update the list only while
		// this activity is in the foreground.
		LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(messageReceiver, new IntentFilter("message"));

		// check to see if we have received any notifications from the server
		Intent i = getIntent();
		if (i.hasExtra("extraNotificationMsg")) {
			NotificationDialogFragment nd = new NotificationDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", i.getStringExtra("extraNotificationMsg"));
			nd.setArguments(args);
			nd.show(getFragmentManager(), "samplyDialog");
			// Removing the extra stops the same dialog from showing again on a later resume with
			// the same intent.
			i.removeExtra("extraNotificationMsg");
		}

		syncManager.runUpdates();
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(messageReceiver);
		super.onPause();
	}

	public void onClick(View v) {
		super.onClick(v);

		// Drawer ids are handled by the superclass; only the two view toggles are handled here.
		switch(v.getId()) {
			case R.id.map_button:
				switchViews("map");
				break;
			case R.id.list_button:
				switchViews("list");
				break;
		}
	}

	/**
	 * Exactly one of the map and the list is visible, and the button shown is the one that
	 * switches to the other view. Any string other than "map" or "list" changes nothing.
	 */
	private void switchViews(String selectedView) {
		if(selectedView.equals("map")) {
			mapButton.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
			listButton.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		} else if(selectedView.equals("list")) {
			mapButton.setVisibility(View.VISIBLE);
			mapView.setVisibility(View.GONE);
			listButton.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lists offers with status 0 that are not deleted or hidden and expire after utils.getNow(),
	 * with higher fulfilmentType values first. The _id column is kept because the cursor adapter
	 * and the item click handler read it.
	 */
	private Cursor getOffers() {
		// NOTE: the cursor adapter needs an _id column

		String sql = "SELECT _id, name, fulfilmentType, expiry FROM offers WHERE status = 0 AND deleted = 'N' AND "
				+ "expiry > " + utils.getNow() + " AND hidden = 'N' ORDER BY fulfilmentType DESC";

		return db.rawQuery(sql, null);
	}

	private void addMarkers() {

		// Unlike getOffers, this query keeps only fulfilmentType 1 and does not filter on hidden.
		String sql = "SELECT _id FROM offers WHERE status = 0 AND deleted = 'N' "
				+ " AND expiry > " + utils.getNow() + " AND fulfilmentType = 1";

		Cursor c = db.rawQuery(sql, null);
		if (DEBUG) Log.d("Samply", "HomeActivity.addMarkers: count = " + c.getCount());

		if (c.moveToFirst()) {
			while(!c.isAfterLast()) {

				// Each row's full Offer is loaded by id, so lat, lng, name and address are
				// available for the marker and its info window.
				Offer o = new Offer(HomeActivity.this, c.getInt(c.getColumnIndex("_id")));

				// only offers with both a lat and a lng get a marker
				if(o.lat != 0 && o.lng != 0) {
					LatLng posn = new LatLng(o.lat, o.lng);
					MarkerOptions mo = new MarkerOptions();
					mo.position(posn)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pin))
							.anchor(0.25f, 0.86f);

					// The info window text comes from MarkerInfoWindowAdapter, which ignores these
					// strings.
					mo.title("This is the title").snippet("THIS IS THE SNIPPET");
					Marker marker = map.addMarker(mo);
					offerHashMap.put(marker, o);

					// The same kind of adapter is set again for each marker, which leaves one
					// adapter for the whole map.
					map.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
				}
				c.moveToNext();
			}
		}

		c.close();
	}

	/**
	 * Returns true when map is non-null, after one retry of the fragment lookup if it was null.
	 */
	private Boolean setUpMapIfNeeded() {

		Boolean success = false;

		if (map == null) {
			// Try to obtain the map from the MapFragment.
			MapFragment mf = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
			map = mf.getMap();

			if (map != null) {
				success = true;
			}
		} else {
			success = true;
		}

		return success;
	}

	/**
	 * Returning null from getInfoWindow keeps the default window frame and fills it with the view
	 * built in getInfoContents.
	 */
	public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		public MarkerInfoWindowAdapter() {
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			View v = getLayoutInflater().inflate(R.layout.map_marker_layout, null);

			Offer offer = offerHashMap.get(marker);

			ImageView imageView = (ImageView) v.findViewById(R.id.offer_image);
			TextView name = (TextView) v.findViewById(R.id.name);
			TextView address = (TextView) v.findViewById(R.id.marker_address);

			// send to per offer images table and pick first downloaded image
			String sql = "SELECT _id FROM offerImages WHERE offerID = " + offer.offerID
					+ " AND downloaded = 1 AND deleted = 0 LIMIT 1";
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				int imageID = c.getInt(c.getColumnIndex("_id"));
				Image image = new Image(HomeActivity.this, offer.offerID, imageID);
				File img = image.getImageFile();
				if (img.exists()) {
					Bitmap myBitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
					Drawable d = new BitmapDrawable(getResources(), myBitmap);
					imageView.setImageDrawable(d);
				}
			}
			c.close();

			name.setText(offer.name);

			StringBuilder sb = new StringBuilder();
			// The address is wrapped in a paragraph tag and rendered through Html.fromHtml.
			sb.append("<p>").append(offer.address).append("</p>");
			address.setText(Html.fromHtml(sb.toString()));

			return v;
		}
	}

	// Return true if Play Services is available, false otherwise. If the error is user recoverable
	// an error dialog is shown
	private boolean checkPlayServices() {

		// Any result other than SUCCESS returns false, whether or not a recovery dialog was shown.
		boolean success = true;

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			success = false;

			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				if (DEBUG) {
					Log.d("Samply", "HomeActivity.checkPlayServices: This device is not supported.");
				}
			}
		}
		return success;
	}

	// start code for Google Cloud Messaging
	private void registerInBackground() {
		// gcm.register makes a blocking network call, so it runs in doInBackground off the main
		// thread.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				if (DEBUG) {
					Log.d("Samply", "HomeActivity: register in background is starting");
				}

				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(HomeActivity.this);
					}

					regid = gcm.register(GCM_SENDER_ID);

					// On success the token is stored as U_GCM_FOR_UPLOAD, and spAppVersion is set
					// to the current versionCode so the next onCreate finds a matching version and
					// skips registration.
					user.gcmToken = regid;
					user.gcmTokenRegistered = U_GCM_FOR_UPLOAD;
					user.persist();

					int currentVersion = getAppVersion(HomeActivity.this);
					sp.edit().putInt("spAppVersion", currentVersion).commit();

				} catch (Exception e) {
					if(DEBUG) {
						Log.d("Samply", "HomeActivity.registerInBackground: error registering. " + e);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(String msg) {
				if(DEBUG) {
					Log.d("Samply", "HomeActivity.registerInBackground: completed OK");
				}
			}
		}.execute(null, null, null);
	}

	// The app version is recorded when registration occurs and compared when the app is started
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Only the "offersUpdated" action is acted on: the list is re-queried in place without a new
	 * adapter.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");

			if (DEBUG) Log.d("Samply", "HomeActivity.messageReceiver: action = " + action);

			if(action.equals("offersUpdated")) {
				oa.changeCursor(getOffers());
				oa.notifyDataSetChanged();
			}

		}
	};


	/**
	 * Static so the framework can recreate it on its own. It reads the message from its "message"
	 * argument and shows it centred, rendered as HTML, with one OK button.
	 */
	public static class NotificationDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			String message = getArguments().getString("message");

			TextView msg = new TextView(getActivity());
			msg.setText(Html.fromHtml(message));
			msg.setGravity(Gravity.CENTER_HORIZONTAL);

			LinearLayout wrapper = new LinearLayout(getActivity());
			wrapper.setOrientation(LinearLayout.VERTICAL);

			wrapper.addView(msg);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(wrapper).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();

			// change the colour of the positive button from the default to the green colour resource
			DialogInterface.OnShowListener dialogListener = new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
					positiveButton.setTextColor(Color.WHITE);
					positiveButton.invalidate();
				}
			};

			dialog.setOnShowListener(dialogListener);

			return dialog;
		}
	}
}
