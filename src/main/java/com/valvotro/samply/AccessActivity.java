/*
 * Shows the sign-in choices to a user who is not logged in, and lets them open the app's own login
 * or registration screens or sign in through Facebook or Twitter. A repeating Handler task
 * launches a CheckConnectionTask every ten seconds while the activity is in the foreground, and
 * that task writes the shared isConnected flag. Every click is gated on that flag, and a false
 * value opens NoInternetDialogFragment instead. A provider sign-in goes through ResponseListener,
 * then Events, then ProfileDataListener, then loginViaProvider, which stores a User and starts the
 * provider-specific registration. A local broadcast receiver then moves on to HomeActivity or
 * shows ErrorDialogFragment.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.brickred.socialauth.util.BirthDate;

/**
 * This activity is presented to the user if they are not logged in. It offers:
 * <p/>
 * registration using existing provider (facebook and twitter) login via existing provider
 * (facebook and twitter) login using samply username (existing samply user)
 */

public class AccessActivity extends SamplyActivity {

    /**
     * The four sign-in labels; onCreate points all of their click listeners at this activity's
     * onClick.
     */
    private TextView login;
    private TextView register;
    private TextView fbLogin;
    private TextView twLogin;
    /**
     * Set from the "provider" entry of the Bundle the social sign-in dialog returns.
     */
    private String providerName;
    private SocialAuthAdapter adapter;
    /**
     * Handler bound to the main thread's looper; it reposts runnable to drive the connection
     * polling.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Written by CheckConnectionTask on a background thread and read by onClick on the UI thread.
     * It stays false until the first check succeeds, so clicks made right after opening show the
     * no-connection dialog.
     */
    private Boolean isConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access);

        // if the user is already logged in, go straight to the home activity

        if (utils.userIsLoggedIn()) {
            // finish() only schedules the close; the rest of onCreate still runs, so the views and
            // handler are still set up.
            Intent i = new Intent(this, HomeActivity.class);
            startActivity(i);
            finish();
        }

        login = (TextView) findViewById(R.id.login);
        login.setOnClickListener(this);
        register = (TextView) findViewById(R.id.register);
        register.setOnClickListener(this);
        adapter = new SocialAuthAdapter(new ResponseListener());
        fbLogin = (TextView) findViewById(R.id.facebook_login);
        fbLogin.setOnClickListener(this);
        twLogin = (TextView) findViewById(R.id.twitter_login);
        twLogin.setOnClickListener(this);

        // periodically check whether an internet connection is available

        handler = new Handler();
        // Each run starts a fresh AsyncTask, because an AsyncTask instance can only be executed
        // once. It then reposts itself 10000 ms later, giving a check every ten seconds until
        // onPause removes it.
        runnable = new Runnable() {
            public void run() {
                try {
                    CheckConnectionTask ct = new CheckConnectionTask();
                    ct.execute();
                    // Reposting inside the try means an exception from execute() also skips the
                    // repost, which stops the polling until the next onResume.
                    handler.postDelayed(this, 10000);
                } catch (Exception e) {
                    if (DEBUG) Log.d(TAG, "AccessActivity.runnable: error, " + e);
                }

            }
        };

    }

    /**
     * Registers the receiver for the MSG_MESSAGE action and posts runnable with a 10 ms delay, so
     * the first connection check starts almost at once on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(messageReceiver, new IntentFilter(MSG_MESSAGE));
        // start the handler straight away
        handler.postDelayed(runnable, 10);
    }

    @Override
    public void onPause() {
        // Removing runnable stops further checks, but a task that is already running still
        // finishes and writes isConnected.
        handler.removeCallbacks(runnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Each case breaks inside both of its branches, so no case falls through; ids not listed
        // here do nothing beyond super.onClick.
        switch (v.getId()) {
            case R.id.login:
                if (isConnected) {
                    Intent i = new Intent(this, LoginActivity.class);
                    startActivity(i);
                    break;
                } else {
                    displayNoConnectionDialog();
                    break;
                }
            case R.id.facebook_login:
                if (isConnected) {
                    adapter.authorize(AccessActivity.this, SocialAuthAdapter.Provider.FACEBOOK);
                    break;
                } else {
                    displayNoConnectionDialog();
                    break;
                }
            case R.id.twitter_login:
                if (isConnected) {
                    adapter.authorize(AccessActivity.this, SocialAuthAdapter.Provider.TWITTER);
                    break;
                } else {
                    displayNoConnectionDialog();
                    break;
                }

            case R.id.register:
                if (isConnected) {
                    Intent i = new Intent(this, RegisterActivity.class);
                    startActivity(i);
                    break;
                } else {
                    displayNoConnectionDialog();
                    break;
                }
        }
    }

    /**
     * The fragment is shown under DIALOG_IDENTIFIER, the same tag the error dialog uses.
     */
    private void displayNoConnectionDialog() {
        NoInternetDialogFragment nd = new NoInternetDialogFragment();
        nd.show(getFragmentManager(), DIALOG_IDENTIFIER);
    }

    /**
     * Handles an authorisation event; type 0 requests the user's profile from the provider.
     *
     * @param type     event type
     * @param provider provider name
     */
    public void Events(int type, final String provider) {
        // Only type 0 does anything, and ResponseListener always sends 0. The provider argument is
        // not read; the profile callback supplies its own provider name.
        switch (type) {
            case 0:
                adapter.getUserProfileAsync(new ProfileDataListener());
                break;
            default:
                break;
        }
    }

    /**
     * Receives the profile fetched asynchronously by Events and passes it with its provider name
     * to loginViaProvider. Errors are only logged, so a failed fetch leaves the user on this
     * screen.
     */
    private final class ProfileDataListener implements SocialAuthListener<Profile> {

        @Override
        public void onExecute(String provider, Profile profileMap) {
            loginViaProvider(profileMap, provider);
        }

        @Override
        public void onError(SocialAuthError e) {
            if (DEBUG) Log.d(TAG, "AccessActivity.ProfileDataListener.onError: " + e);
        }
    }

    /**
     * If the user is authenticated then request their profile from the provider.
     */
    private final class ResponseListener implements DialogListener {

        /**
         * A successful authorize() call ends here; the provider name is kept in providerName
         * before the profile is requested. Back, cancel and error only log.
         */
        @Override
        public void onComplete(final Bundle values) {
            providerName = values.getString("provider");
            Events(0, providerName);
        }

        @Override
        public void onBack() {
            if (DEBUG) Log.d(TAG, "AccessActivity.ResponserListener.onBack: called");
        }

        @Override
        public void onCancel() {
            if (DEBUG) Log.d(TAG, "AccessActivity.ResponserListener.onCancel: called");
        }

        @Override
        public void onError(SocialAuthError error) {
            if (DEBUG) Log.d(TAG, "AccessActivity.ResponserListener.onError: " + error);
        }
    }

    /**
     * Builds a User from the provider profile, persists it, and then calls the syncManager
     * registration for that provider. A null profile only logs, and no User is written.
     */
    private void loginViaProvider(Profile profileMap, String provider) {

        if (profileMap != null) {
            String validatedID = profileMap.getValidatedId();
            String name = profileMap.getFullName();
            String email = profileMap.getEmail();
            BirthDate dob = profileMap.getDob();
            String gender = profileMap.getGender();
            String profileImageURL = profileMap.getProfileImageURL();

            if (DEBUG) Log.d(TAG, "AccessActivity: dob = " + dob);

            // enlarge the profile image before we set the User object

            if (provider.equalsIgnoreCase("Facebook")) {
                // For Facebook the returned image URL is thrown away and rebuilt from validatedID
                // with a request for the large picture size.
                profileImageURL = "https://graph.facebook.com/" + validatedID + "/picture?type=large";
            } else if (provider.equalsIgnoreCase("Twitter")) {
                // For Twitter every occurrence of "normal" in the URL is replaced with "bigger". A
                // URL without "normal" is kept as it is.
                if (profileImageURL.contains("normal")) {
                    profileImageURL = profileImageURL.replace("normal", "bigger");
                }
            }

            // Every profile field is copied even when null; only dob and gender get explicit null
            // handling below.
            User u = new User(this, 1);
            u.providerValidationID = validatedID;
            u.provider = provider;
            u.name = name;
            u.email = email;

            if (DEBUG) Log.d(TAG, "AccessActivity.loginViaProvider: email = " + email);

            // need to deal with possibility that either of these may be null
            if (dob != null) {
                // Zero-pads day and month to two digits by prefixing "00" and dropping as many
                // characters as the number has. For example, day 5 gives "005".substring(1) =
                // "05", and day 12 gives "0012".substring(2) = "12". The year is not padded, so
                // the result reads like "05/12/1990".
                String day = ("00" + dob.getDay()).substring(String.valueOf(dob.getDay()).length());
                String month = ("00" + dob.getMonth()).substring(String.valueOf(dob.getMonth()).length());
                u.dob = day + "/" + month + "/" + dob.getYear();
            }

            // Matches ignore case and map to the U_GENDER_* letters in Constants; any other text,
            // or null, becomes "U".
            if (gender != null) {
                if (gender.equalsIgnoreCase("male")) {
                    u.gender = "M";
                } else if (gender.equalsIgnoreCase("female")) {
                    u.gender = "F";
                } else {
                    u.gender = "U";
                }
            } else {
                u.gender = "U";
            }

            // U_SYNC_AVATAR_YES marks the avatar URL as one that still needs syncing.
            u.avatar = profileImageURL;
            u.syncAvatar = U_SYNC_AVATAR_YES;
            // The User is stored before registration begins; a provider that is neither Facebook
            // nor Twitter gets stored but never registered.
            u.persist();

            // Compared ignoring case, so "Facebook" from the provider matches the lowercase
            // literal here.
            if (provider.equalsIgnoreCase("facebook")) {
                syncManager.registerUserFacebook();
            } else if (provider.equalsIgnoreCase("twitter")) {
                syncManager.registerUserTwitter();
            }

            if (DEBUG) Log.d(TAG, "AccessActivity: validatedID = " + validatedID);
            if (DEBUG) Log.d(TAG, "AccessActivity: gender = " + gender);
            if (DEBUG) Log.d(TAG, "AccessActivity: profile URL = " + profileImageURL);
            if (DEBUG) Log.d(TAG, "AccessActivity: dob = " + u.dob);

        } else {
            if (DEBUG) Log.d(TAG, "AccessActivity: profileMap is NULL");
        }
    }

    /**
     * Static nested class, so the framework can recreate the fragment on its own after a
     * configuration change.
     */
    public static class NoInternetDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The message is HTML, and the leading <br /> adds blank space above the text inside
            // the dialog.
            StringBuilder sb = new StringBuilder();
            sb.append("<p><br />")
                    .append("You need an internet connection to do this, please ...")
                    .append("</p>");

            TextView msg = new TextView(getActivity());
            msg.setText(Html.fromHtml(sb.toString()));
            msg.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout wrapper = new LinearLayout(getActivity());
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.addView(msg);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The positive button only dismisses the dialog; retrying happens through the next
            // connection check and a new click.
            builder.setView(wrapper)
                    .setPositiveButton(R.string.try_again,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

            AlertDialog dialog = builder.create();
            // AlertDialog creates its buttons only when the dialog is shown, so getButton would
            // return null before onShow; the colouring therefore waits for this callback.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setBackgroundColor(getResources().getColor(R.color.green));
                    button.setTextColor(Color.WHITE);
                    button.invalidate();
                }
            });

            return dialog;
        }
    }

    /**
     * BroadcastReceiver to receive messages from other areas of the application.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The receiver listens for the MSG_MESSAGE action and dispatches on the MSG_ACTION
            // extra; actions other than the two handled here are ignored.
            String action = intent.getStringExtra(MSG_ACTION);

            // This activity stays on the back stack after HomeActivity starts, because it does not
            // call finish() here.
            if (action.equals(MSG_USER_REGISTERED)) {
                // now we have registered, go straight to the home activity
                Intent i = new Intent(context, HomeActivity.class);
                startActivity(i);
            } else if (action.equals(MSG_REGISTRATION_FAILED_GENERAL)) {

                // The failure action is passed as an argument under MSG_MESSAGE.
                ErrorDialogFragment ed = new ErrorDialogFragment();
                Bundle args = new Bundle();
                args.putString(MSG_MESSAGE, action);
                ed.setArguments(args);
                // show() throws IllegalStateException once the activity has saved its state, for
                // example when a broadcast arrives during pausing; the dialog is then skipped and
                // only logged.
                try {
                    ed.show(getFragmentManager(), Constants.DIALOG_IDENTIFIER);
                } catch (IllegalStateException ise) {
                    if (DEBUG) Log.d(TAG, "RegisterActivtity.messageReceiver: " + ise);
                }
            }
        }
    };

    /**
     * Runs the connectivity check off the UI thread; its only output is the isConnected field.
     */
    class CheckConnectionTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {

            // A cheap local check comes first, so no HTTP request is made when the device reports
            // no active network.
            if (isNetworkAvailable()) {
                HttpURLConnection urlc = null;
                try {

                    // The endpoint is expected to answer 204 with an empty body. A captive portal
                    // or proxy that returns a page fails the test, so having a network alone does
                    // not count as being connected.
                    urlc = (HttpURLConnection)
                            (new URL("http://clients3.google.com/generate_204")
                                    .openConnection());
                    urlc.setRequestProperty("User-Agent", "Android");
                    urlc.setRequestProperty("Connection", "close");
                    // Only the connect step is limited to 1500 ms; reading the response has no
                    // explicit timeout.
                    urlc.setConnectTimeout(1500);
                    urlc.connect();
                    if (urlc.getResponseCode() == 204 &&
                            urlc.getContentLength() == 0) {
                        isConnected = true;
                    } else {
                        isConnected = false;
                    }
                } catch (IOException e) {
                    if (DEBUG)
                        Log.d(TAG, "AccessActivity: Error checking internet connection" + e);
                    // Any I/O failure, including a connect timeout, counts as offline until the
                    // next check ten seconds later.
                    isConnected = false;
                } finally {
                    // The connection is disconnected on every path, including after a failure.
                    if (urlc != null) urlc.disconnect();
                }
            } else {
                if (DEBUG) Log.d(TAG, "AccessActivity: No network available!");
                isConnected = false;
            }
            // Always returns null, and onPostExecute is empty; callers learn the result only from
            // isConnected.
            return null;
        }

        protected void onPostExecute(String result) {

        }

        /**
         * Cancellation counts as offline, so a cancelled check cannot leave an earlier true value
         * standing.
         */
        protected void onCancelled() {
            isConnected = false;
        }

        /**
         * True whenever any active network exists, even one that is still connecting; the HTTP
         * probe decides whether it really works.
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null;
        }
    }

    /**
     * The same layout as NoInternetDialogFragment with the registration-failure text; it is shown
     * by messageReceiver on MSG_REGISTRATION_FAILED_GENERAL.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The HTML paragraph starts with a line break to leave space above the message.
            StringBuilder sb = new StringBuilder();
            sb.append("<p><br />")
                    .append("Sorry, we can't seem to register you right now, please ...")
                    .append("</p>");

            TextView msg = new TextView(getActivity());
            msg.setText(Html.fromHtml(sb.toString()));
            msg.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout wrapper = new LinearLayout(getActivity());
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.addView(msg);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(wrapper)
                    .setPositiveButton(R.string.try_again,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

            AlertDialog dialog = builder.create();
            // The buttons are styled in onShow because AlertDialog builds them only when the
            // dialog is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setBackgroundColor(getResources().getColor(R.color.green));
                    button.setTextColor(Color.WHITE);
                    button.invalidate();
                }
            });

            return dialog;
        }
    }

}
