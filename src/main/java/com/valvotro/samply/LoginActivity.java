/*
 * Drives the login screen: onCreate binds the views and routes their clicks to onClick, where
 * submit runs validateForm and, on success, asks syncManager to log in. validateForm shows or
 * hides the error label for each field. Only when both fields pass does it store the entered email
 * and password on a persisted User and return true. Results arrive as local broadcasts with an
 * "action" extra, received only between onResume and onPause, and lead to a toast or to
 * HomeActivity. The reset dialog hands its text back through emailEntered to validateEmail, which
 * either requests a reminder or reopens the dialog prefilled with the rejected entry.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends SamplyActivity {

    // ui components
    private ImageView back;
    private EditText email;
    private EditText password;
    private TextView emailError;
    private TextView passwordError;
    private ImageView reminder;
    private TextView signUpNow;
    private TextView submit;

    // the email address entered in the password reset dialog
    private String emailEntered;

    // the u object
    private User u;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which look up views inside
        // it.
        setContentView(R.layout.activity_login);

        // get handles to ui components
        back = (ImageView)findViewById(R.id.back);
        // back, reminder, signUpNow and submit are the only views given this activity as click
        // listener; the two fields are read only when submit is pressed.
        back.setOnClickListener(this);
        email = (EditText)findViewById(R.id.email);
        password = (EditText)findViewById(R.id.password);
        emailError = (TextView)findViewById(R.id.email_error);
        passwordError = (TextView)findViewById(R.id.password_error);
        reminder = (ImageView)findViewById(R.id.reminder);
        reminder.setOnClickListener(this);
        signUpNow = (TextView)findViewById(R.id.sign_up_now);
        signUpNow.setOnClickListener(this);
        submit = (TextView)findViewById(R.id.submit);
        submit.setOnClickListener(this);
    }

    @Override
    public void onResume(){
        // The receiver is registered for the "message" action and tells events apart by the
        // "action" extra; login results broadcast while this screen is paused are not received.
        super.onResume();
        // register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("message"));
    }

    @Override
    public void onPause(){
        // Unregistering before super.onPause pairs each registration made in onResume with exactly
        // one removal.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first for every view; the switch then handles only this screen's four
        // ids and ignores the rest.
        super.onClick(v);
        Intent i;
        switch(v.getId()) {
            case R.id.back:
                // Back starts AccessActivity as a new activity; this one is not finished.
                i = new Intent(this, AccessActivity.class);
                startActivity(i);
                break;
            case R.id.reminder:
                // A fresh fragment has previousEmail null, so the dialog opens empty and without
                // the error line.
                ResetPasswordDialogFragment rp = new ResetPasswordDialogFragment();
                rp.show(getFragmentManager(), "samplyDialog");
                break;
            case R.id.sign_up_now:
                i = new Intent(this, RegisterActivity.class);
                startActivity(i);
                break;
            case R.id.submit:
                // validateForm persists the user as a side effect, so that happens before
                // loginUser is called; when it returns false nothing is sent and only the error
                // labels change.
                if(validateForm()){
                    // everything entered looks good, log the previously created user in
                    syncManager.loginUser();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Compares the "action" extra with three known values; any other action is ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if(DEBUG) Log.d("Samply", "LoginActivity.messageReceiver: action = " + action);
            if(action.equals("passwordRequested")) {
                Toast.makeText(getApplicationContext(), "Password requested, please check your email",Toast.LENGTH_LONG).show();
            } else if(action.equals("userLoggedIn")) {
                // The intent is built from the broadcast's context, and this activity stays on the
                // back stack behind HomeActivity.
                Intent i = new Intent(context, HomeActivity.class);
                startActivity(i);
            } else if(action.equals("userLoginFailed")) {
                Toast.makeText(getApplicationContext(), "Login failed, please try again",Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Checks both fields every time rather than stopping at the first failure, so both error
     * labels can show together. Example: an empty email with password "abc" shows the email error,
     * hides the password error and returns false without touching u.
     */
    private Boolean validateForm(){
        Boolean valid = true;
        String emailValue = email.getText().toString();
        String passwordValue = password.getText().toString();

        // did the email field pass the test
        if (emailValue == null || emailValue.length() == 0 || !Utils.isValidEmail(emailValue)) {
            emailError.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            emailError.setVisibility(View.GONE);
        }
        // did the password field pass the test
        if (passwordValue == null || passwordValue.length() == 0 ) {
            passwordError.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            passwordError.setVisibility(View.GONE);
        }

        if(valid){
            // validation passed! go ahead and create the u object using the entered values and current context
            u = new User(this, 1);
            u.email = emailValue;
            u.password = passwordValue;
            u.persist();
        }

        return valid;
    }

    /**
     * Reads emailEntered, which the dialog's positive button sets just before calling this method.
     */
    private void validateEmail(){
        if(DEBUG) Log.d("Samply", "LoginActivtiy.validateEmail: email = " + emailEntered);
        if(Utils.isValidEmail(emailEntered)){
            // we have a valid email address, store it on the user the reminder is sent for
            u = new User(this, 1);
            u.email = emailEntered;
            u.persist();
            syncManager.passwordReminder();
        } else {
            // we do not believe we have a valid email address, try again
            ResetPasswordDialogFragment rp = new ResetPasswordDialogFragment();
            rp.previousEmail = emailEntered;
            rp.show(getFragmentManager(), "samplyDialog");
        }
    }

    /**
     * It reaches its host by casting getActivity to LoginActivity, so it can only be shown from
     * that activity; any other host would throw ClassCastException in onCreateDialog.
     */
    public static class ResetPasswordDialogFragment extends DialogFragment{

        /**
         * Set by validateEmail on a retry; null on the first showing.
         */
        String previousEmail;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            final LoginActivity activity = (LoginActivity) getActivity();
            StringBuilder sb = new StringBuilder();
            sb.append("<p><br />").append("<b>Password Reset</b>").append("<br /></p>");
            sb.append("<p><br />").append("<b>Pop in your email address to reset your password</b>").append("<br /></p>");
            // create our edit text and error view objects
            final EditText input = new EditText(activity);
            final TextView errorMsg = new TextView(activity);
            // Only a non-empty previous entry triggers the prefill and the error text; otherwise
            // errorMsg stays an empty view below the input.
            if(previousEmail != null && previousEmail.length()>0){
                input.setText(previousEmail);
                errorMsg.setText("Ooops, please try again");
                errorMsg.setTextColor(getResources().getColor(R.color.edit_text_highlight));
            }
            TextView msg = new TextView(activity);
            // The HTML renders as two centred bold paragraphs, with line breaks for spacing.
            msg.setText(Html.fromHtml(sb.toString()));
            msg.setGravity(Gravity.CENTER_HORIZONTAL);
            // create a wrapper to hold the other views
            LinearLayout wrapper = new LinearLayout(activity);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.addView(msg);
            wrapper.addView(input);
            wrapper.addView(errorMsg);
            // build the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(wrapper)
                    .setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // a click on the positive button occurred, store the contents of our edit text view
                            // the email address we will use if it is valid
                            activity.emailEntered = input.getText().toString();
                            dialog.dismiss();
                            // The dialog is dismissed first, so on an invalid entry the old one is
                            // already gone when validateEmail shows its replacement under the same
                            // tag.
                            activity.validateEmail();
                        }
                    });
            AlertDialog dialog = builder.create();
            // listener to set the color of the positive button
            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The positive button exists only once the dialog is shown, so its colours are
                    // applied in this callback rather than right after create.
                    Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
                    positiveButton.setTextColor(Color.WHITE);
                    positiveButton.invalidate();
                }
            });
            // return the dialog
            return dialog;
        }

    }

}
