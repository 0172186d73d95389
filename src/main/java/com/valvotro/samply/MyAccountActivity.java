/*
 * Shows the account screen with the user's name, review count, points and progress toward a
 * credit, alongside the navigation drawer. onCreate binds views, then calls setPageValues, which
 * loads a User and fills the points, progress text, progress bar and credit button; the rest of
 * onCreate reads that same u. Pressing the credit button asks syncManager to redeem points, and
 * the outcome comes back as a local broadcast received only between onResume and onPause. Either
 * redemption action opens ResultsDialogFragment, whose OK button calls setPageValues again so the
 * page reflects the user as it stands after the attempt.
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
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MyAccountActivity extends SamplyActivity {

    // ui components
    private ImageView profileImage;
    private TextView name;
    private TextView count;
    private TextView score;
    private TextView collect;
    private ProgressBar progressBar;
    private TextView creditButton;

    // our u object
    private User u;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        // get handles to ui components
        profileImage = (ImageView)findViewById(R.id.profile_image);
        name = (TextView)findViewById(R.id.name);
        count = (TextView)findViewById(R.id.samply_count);
        score = (TextView)findViewById(R.id.samply_points);
        collect = (TextView)findViewById(R.id.samply_collect);
        progressBar = (ProgressBar)findViewById(R.id.samply_progress);
        creditButton = (TextView)findViewById(R.id.credit_button);
        creditButton.setOnClickListener(this);
        // navPoints must be bound before setPageValues, which writes the point total into it.
        navPoints = (TextView)findViewById(R.id.nav_points);

        // setPageValues assigns u, so it has to run before the lines below that read u.name and
        // u.reviewCount.
        setPageValues();

        name.setText(u.name);
        count.setText(String.valueOf(u.reviewCount));

        // With an avatar, the image is loaded by Universal Image Loader using the shared options;
        // otherwise the bundled profile_image drawable is set directly.
        if(utils.userHasAvatar()){
            if(DEBUG) Log.d("Samply", "MyAccountActivity: launching downloaded avatar - " + utils.getUserAvatarUri());
            ImageLoader.getInstance().displayImage(utils.getUserAvatarUri(), profileImage, options);
        }else{
            if(DEBUG) Log.d("Samply", "MyAccountActivity: launching DEFAULT avatar");
            profileImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_image));
        }

        // set up nav drawer stuff
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer);
        nav = (ImageView)findViewById(R.id.nav);
        nav.setOnClickListener(this);
        profile = (ImageView)findViewById(R.id.profile);
        // The drawer's profile view is replaced only when an avatar exists; otherwise it keeps
        // what the layout gives it.
        if(utils.userHasAvatar()){
            ImageLoader.getInstance().displayImage(utils.getUserAvatarUri(), profile, options);
        }
        navName = (TextView)findViewById(R.id.nav_name);
        navCount = (TextView)findViewById(R.id.nav_count);
        navName.setText(u.name);
        navCount.setText(String.valueOf(u.reviewCount));
        navHome = (RelativeLayout)findViewById(R.id.nav_home);
        navHome.setOnClickListener(this);
        navMySamply = (RelativeLayout)findViewById(R.id.nav_my_samply);
        navMySamply.setOnClickListener(this);
        // This local int count shadows the count TextView field for the rest of onCreate.
        int count = u.getCountUnscored();
        // The badge is shown only when there are unscored items; for 3 it reads "3" on a red
        // background with corners rounded by 8 pixels. With zero, samplyCount is neither looked up
        // nor shown here.
        if(count > 0) {
            samplyCount = (TextView)findViewById(R.id.nav_samply_count);
            samplyCount.setText(String.valueOf(count));
            samplyCount.setVisibility(View.VISIBLE);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(8);
            shape.setColor(Color.RED);
            samplyCount.setBackground(shape);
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
    public void onResume(){
        // While the screen is paused the receiver is unregistered, so redemption results arriving
        // then open no dialog.
        super.onResume();
        // register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("message"));
    }

    @Override
    public void onPause(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Every click is passed to super.onClick first; only the credit button is handled here.
        super.onClick(v);
        switch(v.getId()) {
            case R.id.credit_button:
                // The result of the request is not read here; it arrives later through
                // messageReceiver.
                syncManager.redeemPoints();
                break;
            default:
                break;
        }
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            // Both outcomes share one dialog, which receives the action name as its "message"
            // argument and picks its text from it.
            if(action.equals("redemptionFailed") || action.equals("redemptionSuccessful")){
                ResultsDialogFragment rd = new ResultsDialogFragment();
                Bundle args = new Bundle();
                args.putString("message", action);
                rd.setArguments(args);
                // show throws IllegalStateException if the activity's state has already been
                // saved; the result dialog is then dropped, and the exception is logged only when
                // DEBUG is on.
                try{
                    rd.show(getFragmentManager(), "samplyDialog");
                }catch(IllegalStateException ise){
                    if(DEBUG) Log.d("Samply", "MyAccountActivtity.messageReceiver: " + ise);
                }
            }
        }
    };

    /**
     * Reloads u from a new User on each call and rewrites every value derived from it, so it
     * serves both for first setup and for refreshing after a redemption.
     */
    private void setPageValues(){
        u = new User(this, 1);
        score.setText(String.valueOf(u.points));
        // build the text with the progress percentage formatted inside it
        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(R.string.samply_collect_text_1));
        // Example: progress 40 yields the first string, then a bold coloured "40%", then the
        // second string, all rendered through Html.fromHtml.
        sb.append(" <b><font color='#21e1a9'>").append(u.getProgress()).append("%").append("</font></b> ");
        sb.append(getResources().getString(R.string.samply_collect_text_2));
        collect.setText(Html.fromHtml(sb.toString()));
        // The bar takes the same getProgress value that the text shows.
        progressBar.setProgress(u.getProgress());
        // The button is only visible at exactly 100, so a later refresh with lower progress hides
        // it again.
        if(u.getProgress() == 100){
            creditButton.setVisibility(View.VISIBLE);
        }else{
            creditButton.setVisibility(View.GONE);
        }
        // The drawer point count is updated together with the page score, so both show u.points.
        navPoints.setText(String.valueOf(u.points));
    }

    /**
     * Casts getActivity to MyAccountActivity, so it must be hosted there; the OK handler relies on
     * that cast to call setPageValues.
     */
    public static class ResultsDialogFragment extends DialogFragment{

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            final MyAccountActivity activity = (MyAccountActivity) getActivity();
            // create the appropriate message
            String action = getArguments().getString("message");
            StringBuilder sb = new StringBuilder();
            if(action.equals("redemptionSuccessful")){
                sb.append("<p><br />").append("Congratulations, you've done it").append("</p>");
                sb.append("<p>").append("We will shortly send you an e-mail regarding your £10 PayPal credit.").append("</p>");
            }else{
                sb.append("<p><br />").append("Sorry, we can't seem to redeem your points right now, please try again.").append("</p>");
            }
            // create the text message
            TextView msg = new TextView(activity);
            msg.setPadding(20,0,20,0);
            msg.setText(Html.fromHtml(sb.toString()));
            msg.setGravity(Gravity.CENTER_HORIZONTAL);
            // create a wrapper to hold the other views
            LinearLayout wrapper = new LinearLayout(activity);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.addView(msg);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(wrapper)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Refreshing after dismissal picks up any change to points or progress
                            // after the redemption; if progress is no longer exactly 100, the
                            // credit button is hidden.
                            activity.setPageValues();
                        }
                    });
            AlertDialog dialog = builder.create();
            // listener to set the color of the positive button
            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The positive button exists only once the dialog is displayed, so it is
                    // styled in onShow.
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
