/*
 * Screen that lets the user invite others by Facebook, Twitter, email or SMS, and fills the
 * navigation drawer with the user's name, counts and unscored-offer badge. Email and SMS hand a
 * fixed pitch to other apps through intents. For Facebook and Twitter, a dialog fragment lets the
 * user edit a message, stores it on the activity and asks the SocialAuth adapter to authorize that
 * provider. ResponseListener then picks the stored message by provider name and posts it, and
 * MessageListener reports the outcome with a toast. The message must therefore be stored before
 * authorize() is called.
 */
package com.valvotro.samply;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class InviteFriendsActivity extends SamplyActivity {
    private SocialAuthAdapter adapter;

    private LinearLayout facebook;
    private LinearLayout twitter;
    private LinearLayout email;
    private LinearLayout sms;
    /**
     * Set by ResponseListener from the "provider" value of the authorization result, and it
     * decides which stored message is posted.
     */
    private String providerName;
    /**
     * Written by the Facebook dialog's Post button just before authorization and read in
     * ResponseListener.onComplete. It is null until the first Post.
     */
    private String userFacebookMessage;
    /**
     * Written by the Twitter dialog's Post button just before authorization and read in
     * ResponseListener.onComplete. It is null until the first Post.
     */
    private String userTwitterMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        facebook = (LinearLayout) findViewById(R.id.facebook);
        // The activity itself handles these clicks in onClick, which also passes every click to
        // the superclass for the drawer items.
        facebook.setOnClickListener(this);
        twitter = (LinearLayout) findViewById(R.id.twitter);
        twitter.setOnClickListener(this);
        email = (LinearLayout) findViewById(R.id.email);
        email.setOnClickListener(this);
        sms = (LinearLayout) findViewById(R.id.sms);
        sms.setOnClickListener(this);

        // One adapter serves both providers, so every authorization result goes to the same
        // ResponseListener, which tells them apart by provider name.
        adapter = new SocialAuthAdapter(new InviteFriendsActivity.ResponseListener());

        // receives changes to the navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        // reference to navigation button
        nav = (ImageView) findViewById(R.id.nav);
        nav.setOnClickListener(this);

        // build drawer
        profile = (ImageView) findViewById(R.id.profile);
        // The avatar is loaded only when the user has one; otherwise the profile view keeps what
        // the layout gives it.
        if (utils.userHasAvatar())
            ImageLoader.getInstance().displayImage(utils.getUserAvatarUri(), profile, options);

        navName         = (TextView) findViewById(R.id.nav_name);
        navCount        = (TextView) findViewById(R.id.nav_count);
        navPoints       = (TextView) findViewById(R.id.nav_points);

        // get points and totals
        User u = new User(this, 1);
        navName.setText(u.name);
        navCount.setText(String.valueOf(u.reviewCount));
        navPoints.setText(String.valueOf(u.points));

        navHome         = (RelativeLayout) findViewById(R.id.nav_home);
        navHome.setOnClickListener(this);

        navMySamply     = (RelativeLayout) findViewById(R.id.nav_my_samply);
        navMySamply.setOnClickListener(this);

        // count of offers to be ranked for user
        int count = u.getCountUnscored();
        // When nothing is left to score, the badge stays as laid out. Otherwise it shows the count
        // on a red background with an 8-pixel corner radius.
        if (count > 0) {
            samplyCount = (TextView) findViewById(R.id.nav_samply_count);
            samplyCount.setText(String.valueOf(count));
            samplyCount.setVisibility(View.VISIBLE);

            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(8);
            shape.setColor(Color.RED);

            samplyCount.setBackground(shape);
        }

        navMyAccount    = (RelativeLayout) findViewById(R.id.nav_my_account);
        navMyAccount.setOnClickListener(this);

        navLookUp         = (RelativeLayout) findViewById(R.id.nav_search);
        navLookUp.setOnClickListener(this);

        navInviteFriends  = (RelativeLayout) findViewById(R.id.nav_invite_friends);
        navInviteFriends.setOnClickListener(this);

        navHowItWorks     = (RelativeLayout) findViewById(R.id.nav_how_it_works);
        navHowItWorks.setOnClickListener(this);

        navTerms     = (RelativeLayout) findViewById(R.id.nav_terms);
        navTerms.setOnClickListener(this);

        navEmail        = (TextView) findViewById(R.id.nav_email);
        navEmail.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The switch reacts only to the four share rows, so any other id passes through with no
        // further action here.
        super.onClick(v); // this will handle nav

        switch (v.getId()){
            case R.id.facebook:
                InviteFriendsActivity.ShareViaFacebookDialogFragment fd = new InviteFriendsActivity.ShareViaFacebookDialogFragment();
                // Both share dialogs are shown under the same fragment tag.
                fd.show(getFragmentManager(), "samplyDialog");
                break;
            case R.id.twitter:
                InviteFriendsActivity.ShareViaTwitterDialogFragment sd = new InviteFriendsActivity.ShareViaTwitterDialogFragment();
                sd.show(getFragmentManager(), "samplyDialog");
                break;
            case R.id.email:
                sendEmail();
                break;
            case R.id.sms:
                sendSMS();
                break;
        }
    }

    private void sendEmail(){
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // The chooser below lets the user pick any app that accepts ACTION_SEND with this type.
        // The subject comes from a string resource.
        intent.setType("text/html");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));

        StringBuilder sb = new StringBuilder();
        // The body opens with two CRLF line breaks, followed by two lines of pitch text and then
        // the link.
        sb.append("\r\n\r\n");
        sb.append("Check out Samply.").append("\r\n");
        sb.append("Samply products, give opinions, get rewards.");
        sb.append("\r\n\r\n");
        sb.append("http://promo-site.example");

        intent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.invite_your_friends)));
    }

    private void sendSMS(){
        String msg = "Check out Samply. Samply products, give opinions, get rewards. http://promo-site.example";
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body", msg);
        // ACTION_VIEW with this MIME type and the sms_body extra opens a messaging app with the
        // text filled in. No recipient is set, so the user picks one there.
        sendIntent.setType("vnd.android-dir/mms-sms");
        startActivity(sendIntent);
    }

    /**
     * Receives the result of adapter.authorize() for either provider; onComplete runs when
     * authorization succeeds.
     */
    private final class ResponseListener implements DialogListener {

        public void onComplete(Bundle values) {
            providerName = values.getString("provider");
            String msg = "";

            // Any provider other than Facebook or Twitter leaves msg empty, so nothing is posted.
            if (providerName.equalsIgnoreCase("Facebook"))
                msg = userFacebookMessage;
            else if (providerName.equalsIgnoreCase("Twitter"))
                msg = userTwitterMessage;

            if (DEBUG) Log.d("Samply","InviteFriends.ResponseListener: msg = " + msg);

            // A null message (no Post yet) or an empty one (the user cleared the text) is skipped.
            // Otherwise updateStatus posts it and hands the result to MessageListener.
            if (msg != null && msg.length() > 0) {
                adapter.updateStatus(msg, new MessageListener(), false);
            }
        }

        /**
         * Back, cancel and error only log when DEBUG is on. Nothing is posted, and the stored text
         * stays for the next attempt.
         */
        @Override
        public void onBack() {
            if (DEBUG) Log.d("Samply","InviteFriendsActivity.ResponserListener.onBack: called");
        }

        @Override
        public void onCancel() {
            if (DEBUG) Log.d("Samply","InviteFriendsActivity.ResponserListener.onCancel: called");
        }

        @Override
        public void onError(SocialAuthError error) {
            if (DEBUG) Log.d("Samply","InviteFriendsActivity.ResponserListener.onError: " + error);
        }

    }
    /**
     * Turns the provider's reply to a status update into a toast.
     */
    private final class MessageListener implements SocialAuthListener<Integer> {
        public void onExecute(String providerName, Integer status) {

            // Only 200, 201 and 204 count as success; a 403, for example, shows "Message not
            // posted".
            if (status.intValue() == 200 || status.intValue() == 201 || status.intValue() == 204) {
                if (DEBUG) Log.d("Samply","InviteFriendsActivity.MessageListener: posting worked, provider = " + providerName + ", result = " + status);
                Toast.makeText(InviteFriendsActivity.this,"Message posted ...", Toast.LENGTH_LONG).show();
            } else {
                if (DEBUG) Log.d("Samply","InviteFriendsActivity.MessageListener: posting failed, provider = " + providerName + ", result = " + status);
                Toast.makeText(InviteFriendsActivity.this,"Message not posted", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Errors reported here show the same toast as a refused post.
         */
        public void onError(SocialAuthError e) {
            Toast.makeText(InviteFriendsActivity.this,"Message not posted", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the Twitter share dialog in code. It must be shown from an InviteFriendsActivity,
     * because getActivity() is cast to that type to reach the adapter and the message field.
     */
    public static class ShareViaTwitterDialogFragment extends DialogFragment {
        int offerID;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final InviteFriendsActivity activity = (InviteFriendsActivity) getActivity();
            LinearLayout wrapper = new LinearLayout(activity);
            wrapper.setOrientation(LinearLayout.VERTICAL);

            TextView t = new TextView(activity);
            t.setText("Twitter");
            t.setTypeface(null, Typeface.BOLD);
            t.setPadding(0, 5, 0, 10);
            t.setGravity(Gravity.CENTER_HORIZONTAL);
            wrapper.addView(t);

            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.HORIZONTAL);

            ImageView iv = new ImageView(activity);
            iv.setImageResource(R.drawable.ic_launcher);
            iv.setAdjustViewBounds(true);
            iv.setPadding(5, 5, 5, 25);
            // A width of 0 with weights 0.25 and 0.75 gives the icon a quarter of the row and the
            // message field the other three quarters.
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f);
            iv.setLayoutParams(iconParams);
            content.addView(iv);

            final EditText msg = new EditText(activity);
            // The text is prefilled from a string resource and can be edited before posting.
            msg.setText(getResources().getString(R.string.social_message_twitter));
            msg.setTextSize(13);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.75f);
            msg.setLayoutParams(messageParams);
            content.addView(msg);

            wrapper.addView(content);

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setView(wrapper)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel hides the keyboard and closes the dialog without storing the
                            // text, so any earlier message stays.
                            activity.utils.hideSoftKeyBoard();
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.utils.hideSoftKeyBoard();
                            dialog.dismiss();

                            // The edited text is stored on the activity before authorize(), so
                            // ResponseListener.onComplete can find it once the provider answers.
                            activity.userTwitterMessage = msg.getText().toString();
                            activity.adapter.authorize(activity, SocialAuthAdapter.Provider.TWITTER );
                        }
                    });

            AlertDialog dialog = builder.create();

            // The buttons are coloured once the dialog is shown, because getButton() only returns
            // them after that point. The positive button turns green and the negative orange, both
            // with white text.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    Button c = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                    b.setBackgroundColor(getResources().getColor(R.color.green));
                    b.setTextColor(Color.WHITE);
                    c.setBackgroundColor(getResources().getColor(R.color.orange));
                    c.setTextColor(Color.WHITE);
                    b.invalidate();
                    c.invalidate();

                }
            });

            return dialog;
        }
    }

    /**
     * Same layout and flow as the Twitter dialog, but it uses the Facebook message resource,
     * stores the text in userFacebookMessage and authorizes Facebook.
     */
    public static class ShareViaFacebookDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final InviteFriendsActivity activity = (InviteFriendsActivity) getActivity();
            LinearLayout wrapper = new LinearLayout(activity);
            wrapper.setOrientation(LinearLayout.VERTICAL);

            TextView t = new TextView(activity);
            t.setText("Facebook");
            t.setTypeface(null, Typeface.BOLD);
            t.setPadding(0, 5, 0, 10);
            t.setGravity(Gravity.CENTER_HORIZONTAL);
            wrapper.addView(t);

            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.HORIZONTAL);

            ImageView iv = new ImageView(activity);
            iv.setImageResource(R.drawable.ic_launcher);
            iv.setAdjustViewBounds(true);
            iv.setPadding(5, 5, 5, 25);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f);
            iv.setLayoutParams(iconParams);
            content.addView(iv);

            final EditText msg = new EditText(activity);
            msg.setText(getResources().getString(R.string.social_message_facebook));
            msg.setTextSize(13);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.75f);
            msg.setLayoutParams(messageParams);
            content.addView(msg);

            wrapper.addView(content);

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setView(wrapper)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.utils.hideSoftKeyBoard();
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.utils.hideSoftKeyBoard();
                            dialog.dismiss();
                            // Stored before authorize() for the same reason as in the Twitter
                            // dialog: ResponseListener reads it when the result arrives.
                            activity.userFacebookMessage = msg.getText().toString();
                            activity.adapter.authorize(activity, SocialAuthAdapter.Provider.FACEBOOK);
                        }
                    });

            AlertDialog dialog = builder.create();

            // Same button colouring as the Twitter dialog, done after the dialog is shown for the
            // same reason.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    Button c = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                    b.setBackgroundColor(getResources().getColor(R.color.green));
                    b.setTextColor(Color.WHITE);
                    c.setBackgroundColor(getResources().getColor(R.color.orange));
                    c.setTextColor(Color.WHITE);
                    b.invalidate();
                    c.invalidate();

                }
            });

            return dialog;
        }
    }
}
