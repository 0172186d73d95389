/*
 * Tests HomeActivity: the offer list and its map markers, the holding page when no offer
 * qualifies, and the drawer's member figures. They also cover row recycling, the first-visit
 * download of scored history after a reinstall, push-token registration, and the notification path
 * into the home screen. Most tests seed the local database through User and Offer, or through
 * sync() against the test server, then build the activity and read its views. offerOpened checks
 * that a tap opened ProductActivity and returns the offer ID it carried.
 */
package com.valvotro.samply;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends SamplyTestCase {

    private static int offerOpened(Intent i) {
        assertEquals(".ProductActivity", i.getComponent().getShortClassName());
        // Returns 0 when the intent carries no "extraOfferID".
        return i.getIntExtra("extraOfferID", 0);
    }

    @Test
    public void storedOffersAreListedAndCollectionOffersMapped() {
        registeredUser();
        sync();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();

        ListView list = activity.findViewById(R.id.offer_list);
        // After the sync two offers are listed, and the first row opens offer 102.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertEquals(102, offerOpened(nextStarted(activity)));

        click(activity, R.id.map_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_view).getVisibility());
        ViewGroup map = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.map).getView();
        // The map view starts with one child, the marker; clicking it adds a second child carrying
        // the address, and clicking that opens the same offer.
        assertEquals(1, map.getChildCount());
        map.getChildAt(0).performClick();
        assertTrue(text(map.getChildAt(1)).contains("1 High St, Leeds"));
        map.getChildAt(1).performClick();
        assertEquals(102, offerOpened(nextStarted(activity)));
    }

    @Test
    public void noOffersShowTheHoldingPageAndTheDrawerShowsTheMember() {
        User u = new User(context, 1);
        u.name = "Sam Ple";
        u.points = 120;
        u.reviewCount = 3;
        u.persist();
        // Status 2 with an expiry an hour ahead: the list stays empty and shows the holding page,
        // while the drawer badge is expected to read 1.
        Offer unscored = new Offer(context, 7);
        unscored.status = 2;
        unscored.expiry = new Utils(context).getNow() + 3600;
        unscored.persist();

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.offer_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.holding_page).getVisibility());
        assertEquals("Sam Ple", ((TextView) activity.findViewById(R.id.nav_name)).getText().toString());
        // reviewCount shows in nav_count and points in nav_points, both as plain strings.
        assertEquals("3", ((TextView) activity.findViewById(R.id.nav_count)).getText().toString());
        assertEquals("120", ((TextView) activity.findViewById(R.id.nav_points)).getText().toString());
        TextView badge = activity.findViewById(R.id.nav_samply_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void aReusedRowDropsTheLastOffersPicture() {
        Offer plain = new Offer(context, 7);
        plain.name = "No picture yet";
        plain.expiry = new Utils(context).getNow() + 3600;
        plain.persist();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.offer_list);
        // Builds a row, then paints another picture into it to stand for a recycled view.
        View row = list.getAdapter().getView(0, null, list);
        ImageView picture = row.findViewById(R.id.offer_image);
        picture.setImageDrawable(new ColorDrawable(Color.RED)); // another offer's picture

        // Rebinding an offer with no images must reset the picture to default_offer_image rather
        // than keep the old drawable.
        list.getAdapter().getView(0, row, list);
        assertEquals(R.drawable.default_offer_image, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void firstVisitDownloadsTheScoredHistory() throws Exception {
        String token = registeredUser().loginToken;
        sync();
        // Answers offer 101's order-1 question with "4.5", marks it status 3 and runs
        // XMLUpdateOfferParser for it; the later asserts expect the server to return it as scored
        // history rated 4.5.
        Answer rating = new Answer(context, new Offer(context, 101).hasQuestionWithOrder(1));
        rating.answer = "4.5";
        rating.persist();
        Offer scored = new Offer(context, 101);
        scored.status = 3;
        scored.persist();
        new XMLUpdateOfferParser(context, 101);

        // This data is loaded after the score was sent, so the history download must also replace
        // the offer's images, leaving two undeleted image rows.
        server.load(data("offers-changed.xml")); // the tea now has two pictures

        // A new install of the app, where the same member logs in
        context.deleteDatabase("samply_database");
        // Clearing the preferences leaves historyStatus unset, so the new install must run the
        // history download again.
        context.getSharedPreferences("samplyPreferences", 0).edit().clear().commit();
        // Resetting the singletons makes later getInstance calls work against the recreated
        // database.
        resetSingletons();
        User u = new User(context, 1);
        // Only the login token is carried over, as it would be after logging in on the new
        // install.
        u.loginToken = token;
        u.persist();

        // setup alone must trigger the download, since every assert below reads the database with
        // no idling.
        Robolectric.buildActivity(HomeActivity.class).setup();
        Offer history = new Offer(context, 101);
        assertEquals(4, history.status);
        assertEquals(4.5f, history.rating, 0.001);
        assertTrue(history.dateScored > 0);
        assertEquals("http://127.0.0.1/tea", history.weblink);
        assertTrue(history.hasImageWithURL(fileURL("offer.png")) > 0);
        Cursor kept = DatabaseOpenHelper.getInstance(context).getWritableDatabase()
                .rawQuery("SELECT _id FROM offerImages WHERE offerID = 101 AND deleted = 0", null);
        assertEquals(2, kept.getCount());
        kept.close();
        // historyStatus is expected to be 1 once the download has stored the history.
        assertEquals(1, context.getSharedPreferences("samplyPreferences", 0).getInt("historyStatus", 0));
    }

    @Test
    public void pushTokenIsRegisteredAndSentByTheSync() {
        registeredUser();
        Robolectric.buildActivity(HomeActivity.class).setup();
        User u = new User(context, 1);
        // Setup stores a push token, which starts with "gcm-" here, with gcmTokenRegistered 2; the
        // sync pass at 6000 must move the flag to 1 once the token is sent.
        assertTrue(u.gcmToken.startsWith("gcm-"));
        assertEquals(2, u.gcmTokenRegistered);

        idleFor(6000);
        assertEquals(1, new User(context, 1).gcmTokenRegistered);
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensHomeWithIt() {
        // The action and category match what GCMBroadcastReceiver listens for, and the broadcast
        // is sent ordered.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.valvotro.samply")
                .putExtra("message", "<b>New Samplys</b> near you");
        context.sendOrderedBroadcast(push, null);
        idle();
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), serviceIntent.getComponent().getClassName());
        // Calls onHandleIntent directly on the intent the receiver started, so the notification is
        // posted before the next line reads it.
        Robolectric.buildService(GCMIntentService.class, serviceIntent).create().get().onHandleIntent(serviceIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The HTML tags are gone from the notification text.
        assertEquals("New Samplys near you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // Opening home with the notification's saved intent shows the message in a dialog that
        // must survive rotation.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, open).setup();
        idle();
        assertTrue(dialogText().contains("New Samplys near you"));
        rotate(home);
        assertTrue(dialogText().contains("New Samplys near you"));

        // Once the dialog is dismissed, a pause and resume must not show it again, so the message
        // is taken only once.
        press(AlertDialog.BUTTON_POSITIVE);
        home.pause().resume();
        idle();
        assertEquals("", dialogText());
    }
}
