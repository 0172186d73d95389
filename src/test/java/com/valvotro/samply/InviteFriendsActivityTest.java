/*
 * Tests the invite screen's four channels. Twitter and Facebook post through a message dialog and
 * SocialAuthAdapter, email goes through a chooser, and SMS through a view intent. Each dialog is
 * checked across a rotation, so its text and buttons must survive recreation.
 */
package com.valvotro.samply;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class InviteFriendsActivityTest extends SamplyTestCase {

    @Test
    public void invitationsArePostedEmailedAndTexted() {
        // An empty Twitter profile is enough for the adapter to count the account as signed in.
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.TWITTER, new Profile());
        ActivityController<InviteFriendsActivity> screen = Robolectric.buildActivity(InviteFriendsActivity.class).setup();

        click(screen.get(), R.id.twitter);
        // The rotation falls between opening the dialog and editing it, so the prefilled Twitter
        // message must survive recreation.
        InviteFriendsActivity activity = rotate(screen);
        EditText message = find(dialog().getWindow().getDecorView(), EditText.class);
        assertEquals(activity.getString(R.string.social_message_twitter), message.getText().toString());
        message.setText("Come and try Samply");
        press(AlertDialog.BUTTON_POSITIVE);
        // The edited text is posted, and the toast confirms it.
        assertEquals("Message posted ...", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.email);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Check out Samply."));

        click(activity, R.id.sms);
        Intent sms = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The SMS body starts with the same invitation text as the email.
        assertTrue(sms.getStringExtra("sms_body").startsWith("Check out Samply."));
    }

    @Test
    public void facebookInvitationNeedsASignedInAccount() {
        // No Facebook account is set up in this test, so confirming the dialog must give no toast
        // at all, neither success nor failure.
        ActivityController<InviteFriendsActivity> screen = Robolectric.buildActivity(InviteFriendsActivity.class).setup();
        click(screen.get(), R.id.facebook);
        InviteFriendsActivity activity = rotate(screen);
        assertTrue(dialogText().contains(activity.getString(R.string.social_message_facebook)));
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
