/*
 * Shows one offer, picked by the "extraOfferID" intent extra, and runs its redeem, order and share
 * flows. The offer's fulfilment type decides the screen: pick-up gets a fixed map and a redeem
 * button, delivery gets a four-line address form. The static dialog fragments cast getActivity()
 * to ProductActivity and write its private fields (codeEntered, checkCode, the share messages)
 * before calling back into it, so they only work when hosted by this activity. Redemption loops
 * through collectionProcess twice: once to open the code dialog, then again with checkCode set to
 * compare the code. Sharing runs compose dialog, then adapter.authorize, then ResponseListener,
 * then updateStatus, then MessageListener, which persists the offer's share status.
 */
package com.valvotro.samply;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class ProductActivity extends SamplyActivity {
	private EditText 		address1;
	private TextView 		address1Error;
	private EditText 		address2;
	private TextView 		address2Error;
	private EditText 		address3;
	private TextView 		address3Error;
	private EditText 		address4;
	private TextView 		address4Error;
	private ImageView 		back;
	/**
	 * Built in onCreate with ResponseListener; the share dialogs call authorize on it, and its
	 * callbacks post the stored message.
	 */
	private SocialAuthAdapter adapter;
	private TextView 		contentDescription;
	private TextView 		contentName;
	/**
	 * Code typed in RedemptionDialogFragment, held until collectionProcess compares it with
	 * offer.samplyCode.
	 */
	private String			codeEntered 	= "";
	/**
	 * When true, the next collectionProcess call checks codeEntered instead of running the status
	 * checks; it is reset only when the code is wrong.
	 */
	private Boolean			checkCode 		= false;
	private TextView 		expiry;
	private GoogleMap 		map;
	/**
	 * Loaded once in onCreate; the redemption, order and share callbacks change and persist this
	 * same instance.
	 */
	private Offer 			offer;
	/**
	 * Set from the "provider" value of the authorization result and used to pick which stored
	 * message to post.
	 */
	private String 			providerName;
	private ImageView 		productImage;
	private RelativeLayout  redeem;
	private RelativeLayout  redeemDelivery;
	private TextView 		save;
	private ImageView 		share;
	/**
	 * True for the pick-up layout, false for delivery; chooses which of the two setup methods
	 * runs.
	 */
	private Boolean 		showMap;
	private TextView 		title;
	private ImageView 		type;
	private User 			user;
	/**
	 * Text the user edited in the Facebook dialog, read by ResponseListener once authorization
	 * completes.
	 */
	private String 			userFacebookMessage;
	/**
	 * Text the user edited in the Twitter dialog, read by ResponseListener once authorization
	 * completes.
	 */
	private String 			userTwitterMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class supplies db, utils, syncManager, options and the DEBUG and O_ constants
		// used throughout.
		super.onCreate(savedInstanceState);
		
		//Extras
		int offerID = getIntent().getIntExtra("extraOfferID", 0);
		
		// getIntExtra returns 0 when the extra is absent, so 0 means no offer was passed.
		if (DEBUG) Log.d("Samply", "ProductActivity: starting, offer ID = " + offerID);
		
		// Without a valid ID there is no offer to show, so the activity closes before any layout
		// is set.
		if (offerID == 0) {
			finish();
			return;
		} else {
			offer = new Offer(this, offerID);
		}
		
		// Loads the User with ID 1; its address fields prefill and receive the delivery form.
		user = new User(this, 1);
		
		//Check fulfilment type
		if (offer.fulfilmentType == O_FULFILMENT_PICKUP) {
			// Each fulfilment type has its own layout, and the views looked up later come from the
			// one chosen here.
			setContentView(R.layout.activity_product_collection);
			showMap = true;
		} else if (offer.fulfilmentType == O_FULFILMENT_DELIVERY) {
			setContentView(R.layout.activity_product_delivery);
			showMap = false;
		} else {
			// Any other fulfilment type finishes early, because neither layout is set and the
			// lookups below need one.
			finish();
			return;
		}
		
		//Show back button
		back = (ImageView) findViewById(R.id.back);
		// Clicks go to onClick, which branches on the view ID.
		back.setOnClickListener(this);
		
		//Set title text
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.product);
		
		//Load up default product image
		productImage = (ImageView) findViewById(R.id.product_image);
		// Takes only the first image row for this offer that is downloaded and not deleted.
		String sql = "SELECT _id FROM offerImages WHERE offerID = " + offer.offerID + " AND downloaded = 1 AND deleted = 0 LIMIT 1";
		Cursor c = db.rawQuery(sql, null);
		
		// With no row the image view keeps its layout default; with a row whose file is missing
		// the default offer drawable is set.
		if (c.moveToFirst()) {
			//Get image file
			Image image = new Image(this, offer.offerID, c.getInt(c.getColumnIndex("_id")));
			File img = image.getImageFile();
			
			//Display
			if (img.exists()) {
				String imageUri = "file://" + img.getAbsolutePath();
				ImageLoader.getInstance().displayImage(imageUri, productImage, options);
			} else {
				productImage.setImageDrawable(getResources().getDrawable(R.drawable.default_offer_image));
			}
		}
		// The cursor is closed on both paths, whether or not a row was found.
		c.close();
		
		//Set expiry
		expiry = (TextView) findViewById(R.id.expiry);
		// utils turns the stored expiry value into display text.
		expiry.setText(utils.getExpiryString(offer.expiry));
		
		//Type
		type = (ImageView) findViewById(R.id.type);
		// Only delivery and pick-up offers get this far, so the else branch always means pick-up.
		if (offer.fulfilmentType == O_FULFILMENT_DELIVERY) {
			type.setImageDrawable(getResources().getDrawable(R.drawable.delivery_icon));
		} else {
			type.setImageDrawable(getResources().getDrawable(R.drawable.pick_up_icon));
		}
		
		//Share
		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(this);
		
		//Set content name
		contentName = (TextView) findViewById(R.id.content_name);
		contentName.setText(offer.name);
		
		//Set content description
		contentDescription = (TextView) findViewById(R.id.content_description);
		contentDescription.setText(offer.description);
		
		// Each setup method binds the views of the layout chosen above, so this has to match that
		// choice.
		if (showMap) {
			setupMapViews();
		} else {
			setupFormViews();
		}
		
		//Setup social auth
		adapter = new SocialAuthAdapter(new ResponseListener());
		
	}
	
	/**
	 * The base class handler runs first, then this switch handles the views this activity
	 * registered itself on.
	 */
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.back:
			// Opens HomeActivity with a fresh intent; this activity is not finished here.
			Intent i = new Intent(this, HomeActivity.class);
			startActivity(i);
			break;
		case R.id.redeem:
			// The first tap starts the checks; the code dialog later calls this again with
			// checkCode set.
			collectionProcess();
			break;
		case R.id.share:
			//Show share dialog
			ShareDialogFragment sd = new ShareDialogFragment();
			// Only the offer ID goes into the arguments, and the fragment reloads the Offer from
			// it, so the dialog can be rebuilt from its arguments.
			Bundle args = new Bundle();
			args.putInt("id", offer.offerID);
			sd.setArguments(args);
			sd.show(getFragmentManager(), "samplyDialog");
			break;
		case R.id.redeem_delivery:
			// validateForm also saves the address when all four fields are filled, so the
			// confirmation dialog shows the address the user just entered.
			if (validateForm()) {
				// An offer that has already moved past available gets the already-ordered notice
				// instead of a second order.
				if (offer.status == O_STATUS_AVAILABLE) {
					//Order confirmation dialog
					OrderConfirmationDialogFragment ocd = new OrderConfirmationDialogFragment();
					ocd.show(getFragmentManager(), "samplyDialog");
				} else {
					//Notify user offer has already been order
					AlreadyOrderedDialogFragment ao = new AlreadyOrderedDialogFragment();
					ao.show(getFragmentManager(), "samplyDialog");
				}
				
			}
			break;
		case R.id.save:
			// Save reuses validation, which persists the address on success; the result is not
			// used otherwise.
			validateForm();
			break;
		}
	}
	
	//Social publishing
	private void shareViaFacebook() {
		// Private, but reachable from the static nested fragments through their ProductActivity
		// reference, because nested classes can use private members.
		ShareViaFacebookDialogFragment svf = new ShareViaFacebookDialogFragment();
		Bundle args = new Bundle();
		args.putInt("id", offer.offerID);
		svf.setArguments(args);
		svf.show(getFragmentManager(), "samplyDialog");
	}
	
	private void shareViaTwitter() {
		ShareViaTwitterDialogFragment svt = new ShareViaTwitterDialogFragment();
		Bundle args = new Bundle();
		args.putInt("id", offer.offerID);
		svt.setArguments(args);
		svt.show(getFragmentManager(), "samplyDialog");
	}
	
	//Setup all map views
	private void setupMapViews() {
		//Set collection button
		redeem = (RelativeLayout) findViewById(R.id.redeem);
		// The redeem button exists only in the pick-up layout.
		redeem.setOnClickListener(this);
		
		//Set up map
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		// Map setup waits for the load callback, so the camera and marker are set once the map has
		// loaded.
		map.setOnMapLoadedCallback(new OnMapLoadedCallback() {
			public void onMapLoaded() {
				// Returns true when a map object is available, fetching it again from the fragment
				// if the field is null.
				if (setUpMapIfNeeded()) {
					//Set map options
					map.getUiSettings().setCompassEnabled(false);
					// Turning off controls and gestures leaves a fixed map that only shows the
					// offer location.
					map.getUiSettings().setZoomControlsEnabled(false);
					map.getUiSettings().setRotateGesturesEnabled(false);
					map.getUiSettings().setZoomGesturesEnabled(false);
					map.getUiSettings().setMyLocationButtonEnabled(false);
					
					//Change focus point
					LatLng posn = new LatLng(offer.lat, offer.lng);
					// Zoom level 16 centred on the offer's stored lat/lng.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(posn, 16));
					
					//Add retailer marker
					MarkerOptions mo =  new MarkerOptions();
					// Anchor 0.5, 0.5 places the icon's centre on the position instead of its
					// bottom edge.
					mo.position(posn)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.my_loc_image))
						.anchor(0.5f, 0.5f);
					mo.title(offer.name)
						.snippet(offer.address);
					Marker marker = map.addMarker(mo);
					// Opens the name/address info window without waiting for a tap.
					marker.showInfoWindow();
				}
			}
		});
	}
	
	//Product collection
	private void collectionProcess() {
		// Runs on the redeem tap and again from the code dialog; the branch order below decides
		// which dialog appears.
		if (DEBUG) Log.d("Samply", "ProductActivity.collectSamplyNow: starting, checkCode = " + checkCode + ", codeEntered = " + codeEntered);
		
		//Check for unscored offer
		String sql = "SELECT _id FROM offers WHERE status = 2";
		// Counts offers rows with status 2 across the whole table, not just this offer; the count
		// is taken even when the code-check branch wins.
		Cursor c = db.rawQuery(sql, null);
		int unscored = c.getCount();
		c.close();
		
		//If primed
		if (checkCode) {
			//If code entered is correct
			if (codeEntered.equalsIgnoreCase(offer.samplyCode)) {
				// The comparison ignores case, so a typed "ab12" matches a stored "AB12"; the
				// success dialog then moves the offer to accessed.
				RedemptionSuccessDialogFragment rs = new RedemptionSuccessDialogFragment();
				rs.show(getFragmentManager(), "samplyDialog");
			} else {
				//Code incorrect
				codeEntered = "";
				checkCode = false;
				RedemptionFailDialogFragment rf = new RedemptionFailDialogFragment();
				rf.show(getFragmentManager(), "samplyDialog");
			}
		}
		//If status not available
		else if (offer.status != O_STATUS_AVAILABLE) {
			// The status check comes before the unscored check, so an offer that is not available
			// is always reported as already used.
			if (DEBUG) Log.d("Samply", "ProductActivity.collectSamplyNow: status NOT AVAILABLE");
			
			RedemptionAlreadyUsedDialogFragment rau = new RedemptionAlreadyUsedDialogFragment();
			rau.show(getFragmentManager(), "samplyDialog");
		}
		//A tried Samply is waiting to be scored first
		else if (unscored > 0) {
			// Only reached for an available offer while at least one status-2 row exists
			// elsewhere.
			RedemptionScoreNowDialogFragment rsn = new RedemptionScoreNowDialogFragment();
			rsn.show(getFragmentManager(), "samplyDialog");
		}
		//All clear
		else {
			if (DEBUG) Log.d("Samply", "ProductActivity.collectSamplyNow: status AVAILABLE");
			
			// No pending code, offer available and nothing waiting to be scored, so the code entry
			// dialog is shown.
			RedemptionDialogFragment r = new RedemptionDialogFragment();
			r.show(getFragmentManager(), "samplyDialog");
			
			// show() only queues the fragment, so this log runs right away, before the user has
			// entered anything.
			if (DEBUG) Log.d("Samply", "ProductActivity.collectSamplyNow: after fragment cancelled");
		}
	}
	
	//Setup all form views
	private void setupFormViews() {
		//Set redeem button
		redeemDelivery = (RelativeLayout) findViewById(R.id.redeem_delivery);
		// The delivery redeem button and address fields exist only in the delivery layout.
		redeemDelivery.setOnClickListener(this);
		
		//Set form inputs
		address1 = (EditText) findViewById(R.id.address1);
		// The four fields map one-to-one to user.address1 through address4 and to the four error
		// labels.
		address2 = (EditText) findViewById(R.id.address2);
		address3 = (EditText) findViewById(R.id.address3);
		address4 = (EditText) findViewById(R.id.address4);
		
		//Set error messages
		address1Error = (TextView) findViewById(R.id.address1_error);
		// Error labels start in the layout's state; validateForm toggles them between VISIBLE and
		// GONE.
		address2Error = (TextView) findViewById(R.id.address2_error);
		address3Error = (TextView) findViewById(R.id.address3_error);
		address4Error = (TextView) findViewById(R.id.address4_error);
		
		//Autofill form data
		try {
			// Only non-empty saved values prefill a field, so empty or null saved lines leave the
			// layout's content.
			if (user.address1 != null && user.address1.length() > 0) address1.setText(user.address1);
			if (user.address2 != null && user.address2.length() > 0) address2.setText(user.address2);
			if (user.address3 != null && user.address3.length() > 0) address3.setText(user.address3);
			if (user.address4 != null && user.address4.length() > 0) address4.setText(user.address4);
		} catch (NullPointerException npe) {
			
		}
		
		//Set save button
		save = (TextView) findViewById(R.id.save);
		// Save runs validation without ordering, so the address can be stored on its own.
		save.setOnClickListener(this);
	}
	
	//Shared method for validate forms
	private Boolean validateForm() {
		// Every field is checked, with no early return, so all empty fields are flagged in a
		// single pass.
		Boolean formIsValid = true;
		
		//Get input values
		String address1Value = address1.getText().toString();
		String address2Value = address2.getText().toString();
		String address3Value = address3.getText().toString();
		String address4Value = address4.getText().toString();
		
		//Get the highlighted and normal border fields
		Drawable normal = getResources().getDrawable(R.drawable.edit_text_style);
	    // Drawables are loaded on each call: one is the normal field style, the other the error
	    // highlight.
	    Drawable highlighted = getResources().getDrawable(R.drawable.edit_text_highlighted);
	    
	    // A field fails only when its text length is 0, so a field holding only spaces passes.
	    if (address1Value.length() == 0) {
	    	address1Error.setVisibility(View.VISIBLE);
	    	address1.setBackground(highlighted);
	    	formIsValid = false;
	    } else {
	    	// Valid fields get the normal background and hidden label back, which clears errors
	    	// left by an earlier failed check.
	    	address1.setBackground(normal);
	    	address1Error.setVisibility(View.GONE);
	    }
	    
	    if (address2Value.length() == 0) {
	    	address2Error.setVisibility(View.VISIBLE);
	    	address2.setBackground(highlighted);
	    	formIsValid = false;
	    } else {
	    	address2.setBackground(normal);
	    	address2Error.setVisibility(View.GONE);
	    }
	    
	    if (address3Value.length() == 0) {
	    	address3Error.setVisibility(View.VISIBLE);
	    	address3.setBackground(highlighted);
	    	formIsValid = false;
	    } else {
	    	address3.setBackground(normal);
	    	address3Error.setVisibility(View.GONE);
	    }
	    
	    if (address4Value.length() == 0) {
	    	address4Error.setVisibility(View.VISIBLE);
	    	address4.setBackground(highlighted);
	    	formIsValid = false;
	    } else {
	    	address4.setBackground(normal);
	    	address4Error.setVisibility(View.GONE);
	    }
	    
	    //Update user address details
	    if (formIsValid) {
		    // The user is updated and persisted only when all four fields are non-empty; a partial
		    // form changes nothing stored.
		    user.address1 = address1Value;
		    user.address2 = address2Value;
		    user.address3 = address3Value;
		    user.address4 = address4Value;
		    user.persist();
	    }
	    
		// Callers use this both as the go-ahead for ordering and, from Save, only for the side
		// effects above.
		return formIsValid;
	}
	
	//Check if map is setup already
	private Boolean setUpMapIfNeeded() {
		// Returns false only when the field was null and the fragment still gives no map.
		Boolean success = false;
		
		if (map == null) {
			map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
			if (map != null) success = true;
		} else {
			success = true;
		}
		return success;
	}
	
	//Generate facebook share message
	private String getFacebookMessage(String product) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("I am about to Samply \"").append(product);
		sb.append("\"");
		sb.append(" #ItPaysToSay");
		sb.append(" ");
		sb.append("productshare.example");
		sb.append(" ");
		
		return sb.toString();
	}
	
	//Generate twitter share message
	private String getTwitterMessage(String product) {
		// Same text as the Facebook message, minus the fixed text after the hashtag, ending with a
		// space after "#ItPaysToSay".
		StringBuilder sb = new StringBuilder();
		
		sb.append("I am about to Samply \"").append(product);
		sb.append("\"");
		sb.append(" #ItPaysToSay");
		sb.append(" ");
		
		return sb.toString();
	}
	
	/*
	 * Start fragement dialog classes
	 */
	
	//Share choice fragment
	public static class ShareDialogFragment extends DialogFragment {
		/**
		 * Reloads the offer from the "id" argument to show its sharing points; the buttons lead to
		 * the per-network compose dialogs.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProductActivity activity = (ProductActivity) getActivity();
			
			//Get arguments
			Bundle args = getArguments();
			int offerID = args.getInt("id");
			
			//Retrieve offer
			Offer offer = new Offer(activity, offerID);
			
			//Setup share message
			StringBuilder sb = new StringBuilder();
			sb.append("<p><br />").append("Spread the word and earn yourself <b>");
			// For pointsForSharing 10 the bold part reads "10 Samply Points".
			sb.append(offer.pointsForSharing).append(" Samply Points</b>.").append("</p>");
			
			//Set title
			TextView msg = new TextView(activity);
			msg.setText(Html.fromHtml(sb.toString()));
			msg.setGravity(Gravity.CENTER_HORIZONTAL);
			
			//Wrapper view
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.addView(msg);
		
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Twitter is wired to the negative button and Facebook to the positive one; onShow
			// colours them to match.
			builder
				.setView(wrapper)
				.setNegativeButton(R.string.twitter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (DEBUG) Log.d("Samply", "ProductActivity.ShareDialogFragment: twitter tapped!");
						
						// The final activity reference lets the click handler reach the private
						// share methods after the dialog is built.
						activity.shareViaTwitter();
						
						//Close
						dialog.dismiss();
			        }
				})
				.setPositiveButton(R.string.facebook, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.shareViaFacebook();
						
						//Close
						dialog.dismiss();
			        }
				});
			
			AlertDialog dialog = builder.create();
			// Colours go on in the show listener because getButton returns the buttons only once
			// the dialog has been shown.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
					negativeButton.setBackgroundColor(getResources().getColor(R.color.twitter));
					negativeButton.setTextColor(Color.WHITE);
					negativeButton.invalidate();
					Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setBackgroundColor(getResources().getColor(R.color.facebook));
					positiveButton.setTextColor(Color.WHITE);
					positiveButton.invalidate();
				}
			});
			
			return dialog;
		}
	}
 	
	//Twitter message confirm
	public static class ShareViaTwitterDialogFragment extends DialogFragment {
		/**
		 * Builds an editable tweet preview beside the offer image; Post stores the text and starts
		 * Twitter authorization.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProductActivity activity = (ProductActivity) getActivity();
			int offerID = getArguments().getInt("id");
			//Retrieve offer
			Offer offer = new Offer(activity, offerID);
			
			//Setup share message
			final EditText msg;
			
			//Wrapper view
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			
			//Add title
			TextView title = new TextView(activity);
			title.setText("Twitter");
			title.setTypeface(null, Typeface.BOLD);
			// Padding values are pixels, not density-independent units.
			title.setPadding(0, 5, 0, 10);
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			wrapper.addView(title);
			
			//Content container
			LinearLayout content = new LinearLayout(activity);
			// Side-by-side row: with zero widths and weights 0.25 and 0.75, the image takes a
			// quarter of the width and the text the rest.
			content.setOrientation(LinearLayout.HORIZONTAL);
					
			//Adding image to view
			String sql = "SELECT _id FROM offerImages WHERE offerID = " + offerID + " AND downloaded = 1 AND deleted = 0 LIMIT 1";
			// Same first-image query as onCreate, run on the activity's database.
			Cursor c = activity.db.rawQuery(sql, null);
			
			if (c.moveToFirst()) {
				int imageID = c.getInt(c.getColumnIndex("_id"));
				
				Image image = new Image(activity, offerID, imageID);
				File img = image.getImageFile();
				
				//Add to wrapper
				if (img.exists()) {
					// Any failure while decoding or adding the image is only logged, and the
					// dialog then shows just the text.
					try {
						ImageView iv = new ImageView(activity);
						Bitmap myBitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
						Drawable d = new BitmapDrawable(getResources(), myBitmap);
						iv.setImageDrawable(d);
						iv.setAdjustViewBounds(true);
						iv.setPadding(5, 5, 5, 5);
						LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.25f);
						iv.setLayoutParams(layoutParams);
						content.addView(iv);
					} catch (Exception e) {
						if (DEBUG) Log.d("Samply", "ProductActivity.ShareViaTwitterDialogFragment: error with image - " + e);
					}
				}
			}
			c.close();
			
			//Add text
			msg = new EditText(activity);
			// The message passes through Html.fromHtml, so the field starts with the rendered
			// text, which the user may edit.
			msg.setText(Html.fromHtml(activity.getTwitterMessage(offer.name)));
			msg.setTextSize(13);
			LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.75f);
			msg.setLayoutParams(layoutParams);
			content.addView(msg);
			wrapper.addView(content);
					
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
				.setView(wrapper)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//Close
						activity.utils.hideSoftKeyBoard();
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
					// The message must be stored on the activity before authorize, because
					// ResponseListener reads userTwitterMessage when authorization completes.
					public void onClick(DialogInterface dialog, int id) {
						//Hide the software keyboard
						activity.utils.hideSoftKeyBoard();
						
						//Dismiss
						dialog.dismiss();
						
						//Save the twitter message
						activity.userTwitterMessage = msg.getText().toString();
						
						//Authorise with twitter
						activity.adapter.authorize(activity, SocialAuthAdapter.Provider.TWITTER);
					}
				});
					      
			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
					positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
					positiveButton.setTextColor(Color.WHITE);
					negativeButton.setBackgroundColor(getResources().getColor(R.color.orange));
					negativeButton.setTextColor(Color.WHITE);
					positiveButton.invalidate();
					negativeButton.invalidate();
				}
			});
				      
			return dialog;
		}
	}
	
	//Authentication response listener
  	private final class ResponseListener implements DialogListener {
		/**
		 * Called after a successful authorization; the provider name picks which stored message to
		 * post.
		 */
		public void onComplete(Bundle values) {
			providerName = values.getString("provider");
			
			//Which method to run
			String msg = "";
			if (providerName.equalsIgnoreCase("Facebook")) msg = userFacebookMessage;
			else if (providerName.equalsIgnoreCase("Twitter")) msg = userTwitterMessage;
			if (DEBUG) Log.d("Samply", "ProductActivity.ResponseListener: msg = " + msg);
			
			// An empty message skips posting, so nothing reaches MessageListener.
			if (msg.length() > 0) adapter.updateStatus(msg, new MessageListener(), false);
		}
		
		public void onError(SocialAuthError error) {
			// Authorization errors, cancel and back are only logged; the stored message stays
			// until the next post.
			if (DEBUG) Log.d("Samply", "ProductActivity.ResponserListener.onError: " + error);
		}
		
		public void onCancel() {
			if (DEBUG) Log.d("Samply", "ProductActivity.ResponserListener.onCancel: called");
		}
		
		public void onBack() {
			if (DEBUG) Log.d("Samply", "ProductActivity.ResponserListener.onBack: called");
		}
  	};
	
  	//Share confirmation message response listener
	private final class MessageListener implements SocialAuthListener<Integer> {
  		/**
  		 * Receives the HTTP status of the post; 200, 201 and 204 count as success and any other
  		 * code as failure.
  		 */
  		public void onExecute(String provider, Integer status) {
  			if(status.intValue() == 200 || status.intValue() == 201 || status.intValue() == 204) {
  				if (DEBUG) Log.d("Samply", "ProductActivity.MessageListener: posting worked, provider = " + provider + ", result = " + status);
  				
  				//Set offer shared with social site as success
  				if (provider.equalsIgnoreCase("Facebook")) {
  					// Marks the share as done but not yet synced and persists it, then asks
  					// syncManager to claim the sharing points.
  					offer.sharedViaFacebookStatus = O_SHARE_FACEBOOK_YES_NOT_SYNCED;
  					offer.persist();
  				} else if (provider.equalsIgnoreCase("Twitter")) {
  					offer.sharedViaTwitterStatus = O_SHARE_TWITTER_YES_NOT_SYNCED;
  					offer.persist();
  				}
  				
  				//Claim the sharing points
  				syncManager.updatePointsForSharing();
  				
  				//Publish message
  				Toast.makeText(ProductActivity.this, "Message posted ...", Toast.LENGTH_LONG).show();
  			} else {
  				if (DEBUG) Log.d("Samply", "ProductActivity.MessageListener: posting failed, provider = " + provider + ", result = " + status);
  				
  				//Publish message
  				Toast.makeText(ProductActivity.this, "Message not posted", Toast.LENGTH_LONG).show();
  			}
  		}

  		public void onError(SocialAuthError e) {
  			// A failed post shows the same toast as a non-success status and leaves the offer
  			// unchanged.
  			if (DEBUG) Log.d("Samply", "ProductActivity.MessageListener.onError: " + e);
  			Toast.makeText(ProductActivity.this, "Message not posted", Toast.LENGTH_LONG).show();
  		}
	};
	
	//Facebook share message confirm
	public static class ShareViaFacebookDialogFragment extends DialogFragment {
		/**
		 * Facebook counterpart of the Twitter dialog: the image sits above an editable message,
		 * with only a Post button.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProductActivity activity = (ProductActivity) getActivity();
			int offerID = getArguments().getInt("id");
			//Retrieve offer
			Offer offer = new Offer(activity, offerID);
			
			//Wrapper view
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
					
			//Adding image to view
			String sql = "SELECT _id FROM offerImages WHERE offerID = " + offerID + " AND downloaded = 1 AND deleted = 0 LIMIT 1";
			Cursor c = activity.db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				int imageID = c.getInt(c.getColumnIndex("_id"));
				
				Image image = new Image(activity, offerID, imageID);
				File img = image.getImageFile();
				
				//Add to wrapper
				if (img.exists()) {
					// Unlike the Twitter dialog, the decode and add here are not wrapped in a try
					// block.
					ImageView iv = new ImageView(activity);
					Bitmap myBitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
					Drawable d = new BitmapDrawable(getResources(), myBitmap);
					iv.setImageDrawable(d);
					wrapper.addView(iv);
				}
			}
			c.close();
			
			//Setup share
			final EditText msg = new EditText(activity);
			// Starts from getFacebookMessage rendered through Html.fromHtml; the edited text is
			// what gets posted.
			msg.setText(Html.fromHtml(activity.getFacebookMessage(offer.name)));
			msg.setGravity(Gravity.CENTER_HORIZONTAL);
			wrapper.addView(msg);
					
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
				.setView(wrapper)
				.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
					// Dismiss, store userFacebookMessage, then authorize; the message has to be
					// stored before ResponseListener runs.
					public void onClick(DialogInterface dialog, int id) {
						//Close
						dialog.dismiss();
							
						//Save the facebook message
						activity.userFacebookMessage = msg.getText().toString();
							
						//Authorise with facebook
						activity.adapter.authorize(activity, SocialAuthAdapter.Provider.FACEBOOK);
					}
				});
					      
			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
					positiveButton.setTextColor(Color.WHITE);
					positiveButton.invalidate();
				}
			});
					      
			return dialog;
		}
	}
	
	//Hurray!  Coupon redeemed successfully
	public static class RedemptionSuccessDialogFragment extends DialogFragment {
		/**
		 * Shown when the entered code matches; OK records the redemption and returns home.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProductActivity activity = (ProductActivity) getActivity();
			// Build the dialog message
			StringBuilder sb = new StringBuilder();
			sb.append("<p><br />").append("Enjoy, and remember to score this Samply later.").append("<br /></p>");
			
			//Set title
			TextView msg = new TextView(activity);
			msg.setText(Html.fromHtml(sb.toString()));
			msg.setGravity(Gravity.CENTER_HORIZONTAL);

			//Show check
			ImageView img = new ImageView(activity);
			img.setImageResource(R.drawable.success_tick);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.setMargins(0, 30, 0, 30);
			img.setLayoutParams(lp);
			
			//Wrapper view
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.addView(msg);
			wrapper.addView(img);

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
				.setView(wrapper)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// Status and the update-required flag are persisted before syncOfferUpdates,
					// so the sync sees this redemption.
					public void onClick(DialogInterface dialog, int id) {
						// Set status to performed
						activity.offer.status = O_STATUS_ACCESSED;
						activity.offer.updateServer = O_UPDATE_REQUIRED_YES;
						activity.offer.persist();
				
						//Push to server
						activity.syncManager.syncOfferUpdates();
						
						//Close
						dialog.dismiss();
						
						//Head back to home screen
						Intent i = new Intent(activity, HomeActivity.class);
						// The fragment's own startActivity opens HomeActivity; ProductActivity is
						// not finished here.
						startActivity(i);
					}
				});
			

			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
					positiveButton.setTextColor(Color.WHITE);
					positiveButton.invalidate();
				}
			});
			
			return dialog;
		}
	}

	//Wrong code error
	public static class RedemptionFailDialogFragment extends DialogFragment {
		/**
		 * Shown for a wrong code; codeEntered and checkCode were already cleared by
		 * collectionProcess.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProductActivity activity = (ProductActivity) getActivity();
			// Build the dialog message
			StringBuilder sb = new StringBuilder();
			sb.append("<p><br />").append("Ooops something is wrong.").append("<br /></p>");
			
			//Set title
			TextView msg = new TextView(activity);
			msg.setText(Html.fromHtml(sb.toString()));
			msg.setGravity(Gravity.CENTER_HORIZONTAL);

			//Show cross
			ImageView img = new ImageView(activity);
			img.setImageResource(R.drawable.decline_cross);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.setMargins(0, 30, 0, 30);
			img.setLayoutParams(lp);
			
			//Wrapper view
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.addView(msg);
			wrapper.addView(img);

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
				.setView(wrapper)
				.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
					// Try again only closes the dialog; the user taps redeem again to start over.
					public void onClick(DialogInterface dialog, int id) {
						//Close
						dialog.dismiss();
					}
				});

			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
					positiveButton.setTextColor(Color.WHITE);
					positiveButton.invalidate();
				}
			});
			
			return dialog;
		}
	}
	
	//Redeemption dialog window
	public static class RedemptionDialogFragment extends DialogFragment {
		/**
		 * Collects the code, then hands control back to collectionProcess to check it.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProductActivity activity = (ProductActivity) getActivity();
			// Build the dialog message
			StringBuilder sb = new StringBuilder();
			sb.append("<p><br />").append("Pop your Samply code here").append("<br /></p>");
			
			//Set title
			TextView msg = new TextView(activity);
			msg.setText(Html.fromHtml(sb.toString()));
			msg.setGravity(Gravity.CENTER_HORIZONTAL);
			
			// A plain EditText with no input type or length limit; whatever is typed is compared
			// as-is, ignoring case.
			final EditText code = new EditText(activity);
			
			//Wrapper view
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.addView(msg);
			wrapper.addView(code);
		
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
				.setView(wrapper)
				.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
					// The code and flag are set before collectionProcess runs again, so it takes
					// the code-check branch.
					public void onClick(DialogInterface dialog, int id) {
						// Set prime switch
						activity.codeEntered = code.getText().toString();
						activity.checkCode = true;
						
						//Close
						dialog.dismiss();
						
						//Run the initial redemption steps again
						activity.collectionProcess();
					}
				});
			

			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
					positiveButton.setTextColor(Color.WHITE);
					positiveButton.invalidate();
				}
			});
			
			return dialog;
		}
	}
	
	//Already used a coupon so redirect to score now
	public static class RedemptionAlreadyUsedDialogFragment extends DialogFragment {
		/**
		 * Shown when this offer is no longer available; Go opens MySamplyActivity.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProductActivity activity = (ProductActivity) getActivity();
			// Build the dialog message
			StringBuilder sb = new StringBuilder();
			sb.append("<p><br />").append("Hey!").append("<br /></p>");
			sb.append("<p>").append("You've already tried this Samply.").append("</p>");
			sb.append("<p>").append("Score it now at My Samply").append("</p>");
			
			//Set title
			TextView msg = new TextView(activity);
			msg.setText(Html.fromHtml(sb.toString()));
			msg.setGravity(Gravity.CENTER_HORIZONTAL);
			
			//Wrapper view
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.addView(msg);
		
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
				.setView(wrapper)
				.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
					// Dismisses and opens MySamplyActivity without finishing ProductActivity.
					public void onClick(DialogInterface dialog, int id) {
						//Close
						dialog.dismiss();
						
						//Redirect to my samply activity
						Intent i = new Intent(activity, MySamplyActivity.class);
						startActivity(i);
					}
				});
			

			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
					positiveButton.setTextColor(Color.WHITE);
					positiveButton.invalidate();
				}
			});
			
			return dialog;
		}
	}

	//Score current coupon
	public static class RedemptionScoreNowDialogFragment extends DialogFragment {
		/**
		 * Shown when another offer with status 2 is waiting; Go opens MySamplyActivity.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProductActivity activity = (ProductActivity) getActivity();
			// Build the dialog message
			StringBuilder sb = new StringBuilder();
			sb.append("<p><br />").append("Ooops!").append("<br /></p>");
			sb.append("<p>").append("You forgot to score a Samply.").append("</p>");
			sb.append("<p>").append("Visit My Samply").append("</p>");
			
			//Set title
			TextView msg = new TextView(activity);
			msg.setText(Html.fromHtml(sb.toString()));
			msg.setGravity(Gravity.CENTER_HORIZONTAL);
			
			//Wrapper view
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.addView(msg);
		
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
				.setView(wrapper)
				.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
					// Same redirect as the already-used dialog; the pending offer stays as it is.
					public void onClick(DialogInterface dialog, int id) {
						//Close
						dialog.dismiss();
						
						//Redirect to my samply activity
						Intent i = new Intent(activity, MySamplyActivity.class);
						startActivity(i);
					}
				});
			

			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
					positiveButton.setTextColor(Color.WHITE);
					positiveButton.invalidate();
				}
			});
			
			return dialog;
		}
	}

	//Order confirmation
	public static class OrderConfirmationDialogFragment extends DialogFragment {
		/**
		 * Shown after validateForm succeeds on an available delivery offer; Send records the
		 * order.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProductActivity activity = (ProductActivity) getActivity();
			// Build the dialog message
			StringBuilder sb = new StringBuilder();
			sb.append("<p>").append("Your Samply is on it's way").append("</p>");
			// Reads the user addresses that validateForm just saved, and inserts them into the
			// HTML without escaping.
			sb.append(activity.user.address1).append("<br />").append(activity.user.address2).append("<br />");
			sb.append(activity.user.address3).append("<br />").append(activity.user.address4).append("<br />");
			sb.append("<p>").append("Please allow up to 14 days").append("</p>");
			
			
			//Set title
			TextView msg = new TextView(activity);
			msg.setText(Html.fromHtml(sb.toString()));
			msg.setGravity(Gravity.CENTER_HORIZONTAL);
			
			//Wrapper view
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.addView(msg);
		
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
				.setView(wrapper)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (DEBUG) Log.d("Samply", "ProductActivity.OrderConfirmDialog: sending!");
						
						//Set as ordered
						activity.offer.status = O_STATUS_REQUESTED_DELIVERY;
						activity.offer.updateServer = O_UPDATE_REQUIRED_YES;
						// Persisted before syncOfferUpdates so the server update includes the new
						// status.
						activity.offer.persist();
						
						//Send a message back to server
						activity.syncManager.syncOfferUpdates();
						
						//Close
						dialog.dismiss();
						
						//Redirect
						Intent i = new Intent(activity, HomeActivity.class);
						// Goes to HomeActivity after ordering, again without finishing this
						// activity.
						startActivity(i);
					}
				});
			

			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
					positiveButton.setTextColor(Color.WHITE);
					positiveButton.invalidate();
				}
			});
			
			return dialog;
		}
	}
	
	//Already order confirmation
	public static class AlreadyOrderedDialogFragment extends DialogFragment {
		/**
		 * Notice for an offer that is no longer available when the user tries to order; OK only
		 * dismisses.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProductActivity activity = (ProductActivity) getActivity();
			// Build the dialog message
			StringBuilder sb = new StringBuilder();
			sb.append("<p>").append("Hey").append("</p>");
			sb.append("<p>").append("You've already ordered this Samply.").append("</p>");
			sb.append("<p>").append("It will be with you very soon.").append("</p>");
			
			
			//Set title
			TextView msg = new TextView(activity);
			msg.setText(Html.fromHtml(sb.toString()));
			msg.setGravity(Gravity.CENTER_HORIZONTAL);
			
			//Wrapper view
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.addView(msg);
		
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
				.setView(wrapper)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// Logs the same tag as the confirmation dialog but sends nothing.
					public void onClick(DialogInterface dialog, int id) {
						if (DEBUG) Log.d("Samply", "ProductActivity.OrderConfirmDialog: sending!");
						
						//Close
						dialog.dismiss();
					}
				});
			

			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
					positiveButton.setTextColor(Color.WHITE);
					positiveButton.invalidate();
				}
			});
			
			return dialog;
		}
	}
}
