/*
 * Lets the user enter a product code, looks it up in the local offers table and responds to what
 * it finds. onCreate fills the intro text and the navigation drawer from local user row 1, and it
 * registers the activity as the click listener. onClick sends the search view to validateCode. If
 * the matched offer is available, validateCode switches it to the accessed status, saves it, then
 * shows SuccessDialogFragment with the offer ID. An already rated offer opens RatedDialogFragment
 * instead. Both dialogs style their continue button green once shown.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Assigns, but does not declare, the database handle, utils, image options and drawer view fields.
 * They come from SamplyActivity, which also gets every click first through super.onClick.
 */
public class SearchActivity extends SamplyActivity {
	
	private TextView text;
	private EditText editCode;
	/**
	 * Made visible only by validateCode, when no offer row matches the entered code.
	 */
	private TextView error;
	private TextView search;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_search);
        
        text = (TextView) findViewById(R.id.text);
        editCode = (EditText) findViewById(R.id.code);
        error = (TextView) findViewById(R.id.error);
        search = (TextView) findViewById(R.id.search);
        // The activity is its own listener; onClick below picks out the search view by its ID.
        search.setOnClickListener(this);
        
        // The intro copy is built as HTML paragraphs so that Html.fromHtml renders spacing between
        // them in a single TextView.
        StringBuilder sb = new StringBuilder();
        sb.append("<p>")
        	.append("You can earn more Samply points by scoring products you've already tried.")
        .append("</p>");
        sb.append("<p>")
        	.append("Look out for a product Samply code from your favourite brands and enter it here to score the product and earn more points.")
        .append("</p>");
        sb.append("<p>")
        	.append("Go on, give it a try!")
        .append("</p>");
        sb.append("<p>")
        	.append("#ItPaysToSay")
        .append("</p>");
        
        text.setText(Html.fromHtml(sb.toString()));
        
        // Navigation Drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        
        nav = (ImageView) findViewById(R.id.nav);
        nav.setOnClickListener(this);
        
        profile = (ImageView) findViewById(R.id.profile);
        // The avatar loads only when row 1 is marked downloaded and the file exists; otherwise the
        // profile view keeps what the layout gives it.
        if (utils.userHasAvatar()) {
        	ImageLoader.getInstance().displayImage(utils.getUserAvatarUri(), profile, options);
        }
        
        navName = (TextView) findViewById(R.id.nav_name);
        navCount = (TextView) findViewById(R.id.nav_count);
        navPoints = (TextView) findViewById(R.id.nav_points);
        
        // Local user row 1 supplies the drawer header. If that row is missing, the name shows as
        // an empty string and both counts show 0.
        User u = new User(this, 1);
        navName.setText(u.name);
        navCount.setText(String.valueOf(u.reviewCount));
        navPoints.setText(String.valueOf(u.points));
        
        navHome = (RelativeLayout) findViewById(R.id.nav_home);
        navHome.setOnClickListener(this);
        
        navMySamply = (RelativeLayout) findViewById(R.id.nav_my_samply);
        navMySamply.setOnClickListener(this);
        
        // Counts unexpired, undeleted offers with status 2 across the table; the badge is only
        // made visible when that count is positive.
        int count = u.getCountUnscored();
        
        if (count > 0) {
        	
        	samplyCount = (TextView) findViewById(R.id.nav_samply_count);
            samplyCount.setText(String.valueOf(count));
            samplyCount.setVisibility(View.VISIBLE);
            
            // set rounded corners and background colour dynamically
            GradientDrawable shape =  new GradientDrawable();
            // The radius is in pixels, not dp, so the rounding looks smaller on denser screens.
            shape.setCornerRadius(8);
            shape.setColor(Color.RED);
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
        
	}
	
	@Override
	public void onClick(View v) {
		// The superclass receives each click first; this switch only adds the search view, and
		// every other ID passes through untouched.
		super.onClick(v);
		
		switch (v.getId()) {
		
			case R.id.search:
				
				validateCode();
				
				break;
		}
	}
	
	private void validateCode() {
		
		// The raw text is bound as a query parameter, so an empty entry simply searches for an
		// empty code like any other.
		String code = editCode.getText().toString();
		
		String sql = "SELECT _id, status" +
				" FROM offers" +
				" WHERE samplyCode = ?" +
				" LIMIT 1";
		// LIMIT 1 keeps the cursor at zero or one row, so duplicate codes resolve to whichever
		// matching row SQLite returns first.
		Cursor c = db.rawQuery(sql, new String[] { code });
		
		if (c.getCount() == 0) {
			
			error.setText(R.string.look_up_error_no_results);
			error.setVisibility(View.VISIBLE);
			
		} else {

			// With a count of one, moveToFirst succeeds; the check guards the column reads that
			// follow.
			if (c.moveToFirst()) {
				
				int offerID = c.getInt(c.getColumnIndex("_id"));
				int status = c.getInt(c.getColumnIndex("status"));
				
				// Statuses other than available and rated fall through here with no dialog and no
				// error text.
				if (status == O_STATUS_AVAILABLE) {
					
					// unlock offer
					Offer offer = new Offer(this, offerID);
					// The status is persisted before the dialog appears, so the offer stays
					// unlocked even if the user dismisses the dialog without pressing continue.
					offer.status = O_STATUS_ACCESSED; // unscored
					offer.persist();
					
					// show dialog and with the option to go to MySamply to add review
					SuccessDialogFragment sd = new SuccessDialogFragment();
					// pass the offer ID
					Bundle args = new Bundle();
					// Only the ID travels in the arguments; the fragment rebuilds the offer
					// itself, and arguments are kept if the fragment is recreated.
					args.putInt("extraOfferID", offerID);
					sd.setArguments(args);
					// Both dialogs are shown under the same tag.
					sd.show(getFragmentManager(), "samplyDialog");
					
				} else if (status == O_STATUS_RATED) {
					
					// offer has already been rated
					RatedDialogFragment rd = new RatedDialogFragment();
					rd.show(getFragmentManager(), "samplyDialog");
					
				}
			}
			
		}
		// The cursor is closed on every path, including the no-results branch.
		c.close();
		
	}
	
	/**
	 * Shows a fixed message with a continue button that only dismisses; it reads no arguments and
	 * ignores its own offerID field.
	 */
	public static class RatedDialogFragment extends DialogFragment {
		
		int offerID;
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {

			StringBuilder sb = new StringBuilder();
			// The leading line break pads the bold heading away from the top edge of the dialog.
			sb.append("<p><br />")
					.append("<b>You've already scored this Samply</b>")
			.append("</p>");
			sb.append("<p>")
					.append("Please choose another")
			.append("</p>");
			
			TextView msg = new TextView(getActivity());
			msg.setText(Html.fromHtml(sb.toString()));
			msg.setGravity(Gravity.CENTER_HORIZONTAL);

			LinearLayout wrapper = new LinearLayout(getActivity());
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.addView(msg);
			
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setView(wrapper)
	        	.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int id) {
	        			// User clicked the continue button
	        			dialog.dismiss();
	        		}
	        	});

	        // Create the AlertDialog object and return it
	        AlertDialog dialog = builder.create();
	        // Styling waits for onShow because AlertDialog creates its buttons only when the
	        // dialog is shown; before that, getButton returns null.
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
	
	/**
	 * Shows the matched offer's name and, when one is on disk, a downloaded image of it; continue
	 * then opens MySamplyActivity.
	 */
	public static class SuccessDialogFragment extends DialogFragment {
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			// The cast assumes the host is SearchActivity; it also gives access to that activity's
			// database handle, used for the image query below.
			final SearchActivity activity = (SearchActivity) getActivity();
			// Reads the ID put in by validateCode; getArguments is null if the fragment is shown
			// without setArguments.
			int offerID = getArguments().getInt("extraOfferID");
			Offer offer = new Offer(activity, offerID);
	       
			StringBuilder sb = new StringBuilder();
			sb.append("<p><br />")
					.append("<b>Samply Found</b>")
			.append("</p>");
			sb.append("<p>")
					.append("Click continue to score<br />" + offer.name)
			.append("</p>");
			
			TextView msg = new TextView(activity);
			msg.setText(Html.fromHtml(sb.toString()));
			msg.setGravity(Gravity.CENTER_HORIZONTAL);
			
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.addView(msg);
			
			// Selects one image row that is downloaded and not deleted. The ID is an int, so
			// concatenating it yields a valid numeric literal.
			String sql = "SELECT _id" +
				" FROM offerImages" +
				" WHERE offerID = " + offerID +
				" AND downloaded = 1" +
				" AND deleted = 0" +
				" LIMIT 1";
			Cursor c = activity.db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				
				int imageID = c.getInt(c.getColumnIndex("_id"));
				Image image = new Image(activity, offerID, imageID);
				File img = image.getImageFile();
				
				// A matching row is not enough: the file must exist on disk, and without it the
				// dialog shows text only.
				if (img.exists()) {
					
					ImageView iv = new ImageView(activity);
					// Decodes the whole file at its stored size with default options.
					Bitmap myBitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
					Drawable d = new BitmapDrawable(getResources(), myBitmap);
					iv.setImageDrawable(d);
					iv.setAdjustViewBounds(true); // set the ImageView bounds to match the Drawable's dimensions
					// Padding is in pixels.
					iv.setPadding(10, 10, 10, 10);
					wrapper.addView(iv);
					
				}
			}
			c.close();
	       
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setView(wrapper)
	        	.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int id) {
	        			// User clicked the continue button
	        			dialog.dismiss();
	        			// activity is final so this listener can use it; startActivity is called
	        			// on the fragment, which forwards to its host, and the search screen is
	        			// not finished.
	        			Intent i = new Intent(activity, MySamplyActivity.class);
		        		startActivity(i);
	        		}
	        	});
	        
	        // Create the AlertDialog object and return it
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
