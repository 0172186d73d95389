/*
 * Collects a new user's name, email, password, date of birth and gender, stores them locally and
 * asks the sync manager to register the user. Submit runs validateForm, which builds and persists
 * a User only when every field is filled and the date has been changed; otherwise an
 * incomplete-form dialog appears. The outcome comes back later as a local broadcast named
 * "message", which is only listened for between onResume and onPause. Success opens HomeActivity,
 * and either failure action shows an error dialog whose button leads to login or just closes it.
 * Back returns to AccessActivity.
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
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;

public class RegisterActivity extends SamplyActivity {
	private EditText name;
	private EditText email;
	private EditText password;
    private DatePicker dob;
	private RadioButton male;
	private RadioButton female;
    private ImageView back;
	private TextView submit;
	private User u;
	/**
	 * Stays false until the user moves the date picker; validateForm rejects the form while it is
	 * false, so the preset date can never be submitted untouched.
	 */
	private Boolean dateHasChanged = false;
	
	private DatePicker.OnDateChangedListener dobHasChanged = new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			dateHasChanged = true;
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        
        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        dob = (DatePicker) findViewById(R.id.dob);
    	male = (RadioButton) findViewById(R.id.radio_male);
    	female = (RadioButton) findViewById(R.id.radio_female);

        Calendar calendar = Calendar.getInstance();
        // Only the year is fixed; the day and month start at today's values.
        int year = 2000;
	    int month = calendar.get(Calendar.MONTH);
	    int day = calendar.get(Calendar.DAY_OF_MONTH);
	    // Passing the listener here is what lets dateHasChanged record the user's first change.
	    dob.init(year, month, day, dobHasChanged);
        
    	submit = (TextView) findViewById(R.id.submit);
    	submit.setOnClickListener(this);
    }	
	
	@Override
    public void onResume() {
		super.onResume();
		
    	// incoming message carries the registration result
    	LocalBroadcastManager.getInstance(this).registerReceiver((messageReceiver),
				new IntentFilter("message")
		);
    }

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		// The base class gets the click first so navigation-drawer ids keep working; its switch
		// has no case for back or submit.
		super.onClick(v);
		switch(v.getId()) {
			case R.id.back:
	    		Intent i = new Intent(this, AccessActivity.class);
				startActivity(i);
	    		break;
			case R.id.submit:
	    		if (validateForm()) {
	    			// Registration runs through the sync manager; its result arrives later through
	    			// messageReceiver rather than as a return value.
	    			syncManager.registerUser();
	    		} else {
	    			IncompleteDialogFragment id = new IncompleteDialogFragment();
	    			id.show(getFragmentManager(), "samplyDialog");
	    		}
	    		break;
			default:
				break;
		}
	}
	
    /**
     * Returns true only when a gender is chosen, name, email and password are non-empty and the
     * date was changed. As a side effect it replaces the field u and, when valid, persists it
     * before registration is requested.
     */
    private Boolean validateForm() {
        Boolean valid = true;
        
        u = new User(this, 1);
        u.name = name.getText().toString();
        u.email = email.getText().toString();
        u.password = password.getText().toString();
        // Zero-pads the day to two digits by prefixing "00" and cutting as many leading characters
        // as the day has digits: day 5 gives "005".substring(1) = "05", and day 17 gives
        // "0017".substring(2) = "17".
        String day = ("00" + dob.getDayOfMonth()).substring(String.valueOf(dob.getDayOfMonth()).length());
        // DatePicker months run from 0 to 11, hence the +1: month index 2 becomes
        // "003".substring(1) = "03", so u.dob takes the form dd/MM/yyyy.
        String month = ("00" + (dob.getMonth() + 1)).substring(String.valueOf(dob.getMonth() + 1).length());            	
        u.dob = day + "/" + month + "/" + dob.getYear();
		// Gender is checked first; if neither button is on, the form already fails and the checks
		// below are skipped.
		if (male.isChecked()) {
			u.gender = "M";
		} else if (female.isChecked()) {
			u.gender = "F";
		} else {
			valid = false;
		}
		if (valid) {
	   		if (u.name == null || u.name.length() == 0) { valid = false; }
	   		if (u.email == null || u.email.length() == 0) { valid = false; }
	   		if (u.password == null || u.password.length() == 0) { valid = false; }
            if (!dateHasChanged) { valid = false; }
		}
		// Nothing is written to the database for an invalid form.
		if (valid) {
			u.persist();
		}
		
		return valid;
    }
		
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            
            // Only these three action values are handled; any other action is ignored.
            if (action.equals("userRegistered")) {
                Intent i = new Intent(context, HomeActivity.class);
	    		startActivity(i);
            } else if (action.equals("registrationFailedGeneral") || action.equals("registrationFailedDuplicateEmail")) {
            	ErrorDialogFragment ed = new ErrorDialogFragment();
            	Bundle args = new Bundle();
                // The failure action itself is handed to the dialog, which picks its wording and
                // button behaviour from it.
                args.putString("message", action);
                ed.setArguments(args);
                // show throws IllegalStateException when the fragment manager cannot commit in the
                // activity's current state; the dialog is then skipped, and the error is logged
                // only when DEBUG is set.
                try {
                    ed.show(getFragmentManager(), "samplyDialog");
                } catch (IllegalStateException ise) {
                    if (DEBUG)
                        Log.d("Samply", "RegisterActivtity.messageReceiver: " + ise);
                }
            }
        }
    };
    
    /**
     * Static and nested so the framework can recreate it by itself; everything it needs comes
     * through its "message" argument.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
    		Dialog dialog;

            // Get the arguments from the caller
            final String errorType = getArguments().getString("message");
            
            StringBuilder sb = new StringBuilder();
            // A duplicate email gets its own text; every other value, registrationFailedGeneral
            // included, gets the general message.
            if (errorType.equals("registrationFailedDuplicateEmail")) {
            	sb.append("<p><br />");
                sb.append("That email address has already been registered, please just login");
                sb.append("</p>");
            } else {
            	sb.append("<p><br />");
                sb.append("Sorry, we can't seem to register you right now, please ...");
                sb.append("</p>");
            }

	        // build the view
            TextView msg = new TextView(getActivity());
	        msg.setText(Html.fromHtml(sb.toString()));
	        msg.setGravity(Gravity.CENTER_HORIZONTAL);
            
            // wrap the message in a LinearLayout
            LinearLayout wrapper = new LinearLayout(getActivity());
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.addView(msg);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(wrapper)
               .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                      // The same check decides the button: a duplicate email sends the user to
                      // LoginActivity, and anything else just closes the dialog.
                      if (errorType.equals("registrationFailedDuplicateEmail")) {
                          Intent i = new Intent(getActivity(), LoginActivity.class);
                          startActivity(i);  
                      } else {
                    	  dialog.dismiss();
                      }
                   }
               });
            dialog = builder.create();

            // The positive button is styled in onShow because AlertDialog creates its buttons only
            // when the dialog is shown; getButton returns null before that.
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
     * Uses the same layout and button styling as ErrorDialogFragment, but with a fixed message and
     * a button that only dismisses.
     */
    public static class IncompleteDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
    		Dialog dialog;
            
            StringBuilder sb = new StringBuilder();
        	sb.append("<p><br />");
            sb.append("Please complete all the fields");
            sb.append("</p>");

	        // build the view
            TextView msg = new TextView(getActivity());
	        msg.setText(Html.fromHtml(sb.toString()));
	        msg.setGravity(Gravity.CENTER_HORIZONTAL);
            
            // wrap the message in a LinearLayout
            LinearLayout wrapper = new LinearLayout(getActivity());
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.addView(msg);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(wrapper)
               .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   dialog.dismiss();
                   }
               });
            dialog = builder.create();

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
