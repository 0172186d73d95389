package com.valvotro.samply;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.SamplyServer;

public class ProductActivityTest extends SamplyTestCase {
    /**
     * Login token of the registered user, the key under which server.review finds what this user
     * sent.
     */
    private String token;
    private ActivityController<ProductActivity> screen;

    /**
     * Registration and sync must come before the screen is built, since the activity reads the
     * offer row for extraOfferID while it is set up.
     */
    private ProductActivity product(int offerID) {
        token = registeredUser().loginToken;
        sync();
        Intent i = new Intent(context, ProductActivity.class).putExtra("extraOfferID", offerID);
        screen = Robolectric.buildActivity(ProductActivity.class, i).setup();
        return screen.get();
    }

    @Test
    public void withoutAnOfferTheScreenCloses() {
        // Built with no intent extras, the activity closes itself during setup.
        assertTrue(Robolectric.buildActivity(ProductActivity.class).setup().get().isFinishing());
    }

    private static void type(ProductActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void addressFormMarksEachMissingLineAndSaveStoresThem() {
        ProductActivity activity = product(101);
        type(activity, R.id.address1, "1 Road");
        click(activity, R.id.redeem_delivery);
        assertEquals("", dialogText());
        assertEquals(View.GONE, activity.findViewById(R.id.address1_error).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.address2_error).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.address4_error).getVisibility());

        type(activity, R.id.address2, "Flat 2");
        type(activity, R.id.address3, "Leeds");
        type(activity, R.id.address4, "LS1 1AA");
        click(activity, R.id.save);
        // Save joins the four lines with a comma and a space and stores them on user row 1.
        assertEquals("1 Road, Flat 2, Leeds, LS1 1AA", new User(context, 1).getAddress());
    }

    @Test
    public void orderIsConfirmedSentWithTheAddressAndNotRepeated() {
        ProductActivity activity = product(101);
        type(activity, R.id.address1, "1 Road");
        type(activity, R.id.address2, "Flat 2");
        type(activity, R.id.address3, "Leeds");
        type(activity, R.id.address4, "LS1 1AA");
        click(activity, R.id.redeem_delivery);
        assertTrue(dialogText().contains("1 Road"));
        press(AlertDialog.BUTTON_POSITIVE);

        // Confirming returns to home, leaves the offer at status 1 with no rating, and sends
        // status 1 with the joined address.
        assertEquals(".HomeActivity", started(activity));
        assertEquals(1, new Offer(context, 101).status);
        assertNull(new Offer(context, 101).rating);
        SamplyServer.Review sent = server.review(token, 101);
        assertEquals(1, sent.status);
        assertEquals("1 Road, Flat 2, Leeds, LS1 1AA", sent.address);

        // A fresh screen for the same offer reads status 1 back and refuses a second order.
        ProductActivity again = Robolectric.buildActivity(ProductActivity.class,
                new Intent(context, ProductActivity.class).putExtra("extraOfferID", 101)).setup().get();
        click(again, R.id.redeem_delivery);
        assertTrue(dialogText().contains("already ordered"));
    }

    private void enterCode(ProductActivity activity, String code) {
        click(activity, R.id.redeem);
        // The code box is the first EditText found inside the dialog's window.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(code);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void collectionCodeIsCheckedAndTheCollectionSent() {
        ProductActivity activity = product(102);
        enterCode(activity, "WRONG");
        assertTrue(dialogText().contains("Ooops something is wrong"));
        // A wrong code leaves the offer at status 0.
        assertEquals(0, new Offer(context, 102).status);

        // Dismisses the error dialog so that the next redeem click opens the code entry again.
        press(AlertDialog.BUTTON_POSITIVE);
        // Passes although the synced code is JUICE102, so case does not matter in this check.
        enterCode(activity, "juice102");
        assertTrue(dialogText().contains("Enjoy"));
        // The success dialog is answered on the recreated screen, and the started activity is read
        // from that new instance.
        activity = rotate(screen);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(".HomeActivity", started(activity));
        assertEquals(2, new Offer(context, 102).status);
        assertEquals(2, server.review(token, 102).status);

        ProductActivity again = Robolectric.buildActivity(ProductActivity.class,
                new Intent(context, ProductActivity.class).putExtra("extraOfferID", 102)).setup().get();
        click(again, R.id.redeem);
        // Status 2 from the collection makes a second attempt show this dialog, whose button leads
        // to MySamplyActivity.
        assertTrue(dialogText().contains("already tried"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(".MySamplyActivity", started(again));
    }

    @Test
    public void anUnscoredSamplyIsToBeScoredBeforeCollectingAnother() {
        ProductActivity activity = product(102);
        // Offer 101 at status 2 is a tried but unscored Samply, which blocks collecting 102.
        Offer tried = new Offer(context, 101);
        tried.status = 2;
        tried.persist();

        click(activity, R.id.redeem);
        assertTrue(dialogText().contains("You forgot to score a Samply"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(".MySamplyActivity", started(activity));
    }

    private void share(ProductActivity activity, int network) {
        click(activity, R.id.share);
        // In the network chooser the positive button posts to Facebook and the negative one to
        // Twitter, as the test below shows; the last press confirms the post.
        press(network);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws: the Facebook dialog decodes the offer image
    public void postsMarkTheOfferSharedAndEarnTheSharingPoints() {
        // One blank profile serves as the signed-in account for both networks; signOut clears both
        // after each test.
        Profile member = new Profile();
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.FACEBOOK, member);
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.TWITTER, member);
        ProductActivity activity = product(101);

        share(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Message posted ...", ShadowToast.getTextOfLatestToast());
        // A successful post sets that network's shared status to 2 and adds 20 points, so the
        // second post brings the total to 40.
        assertEquals(2, new Offer(context, 101).sharedViaFacebookStatus);
        assertEquals(20, new User(context, 1).points);

        share(activity, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, new Offer(context, 101).sharedViaTwitterStatus);
        assertEquals(40, new User(context, 1).points);
    }

    @Test
    public void aFailedPostLeavesTheOfferUnshared() {
        // No Twitter account is set here, so the post fails.
        ProductActivity activity = product(101);
        click(activity, R.id.share);
        press(AlertDialog.BUTTON_NEGATIVE);
        // Rotating with the post dialog open checks that it comes back with the offer name in its
        // text.
        rotate(screen);
        assertTrue(dialogText().contains("I am about to Samply \"Morning Tea\""));
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, new Offer(context, 101).sharedViaTwitterStatus);
        assertEquals(0, new User(context, 1).points);
    }
}
