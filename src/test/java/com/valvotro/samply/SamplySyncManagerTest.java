package com.valvotro.samply;

import static org.junit.Assert.*;

import android.database.Cursor;

import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class SamplySyncManagerTest extends SamplyTestCase {

    /**
     * Number of rows the query returns; the cursor is closed before returning.
     */
    private int count(String sql) {
        Cursor c = DatabaseOpenHelper.getInstance(context).getWritableDatabase().rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void syncStoresOffersImagesQuestionsAndUserFigures() {
        registeredUser();
        sync();

        Offer collection = new Offer(context, 102);
        assertEquals("Fresh Juice", collection.name);
        assertEquals(1, collection.fulfilmentType);
        // Compared within 1e-6, as lat is a floating point value.
        assertEquals(53.7997, collection.lat, 1e-6);
        assertEquals("JUICE102", collection.samplyCode);
        assertEquals(10, collection.pointsForSharing);
        assertEquals(40, collection.pointsForReviewing);
        assertTrue(collection.expiry > new Utils(context).getNow());
        assertEquals(4, count("SELECT _id FROM questions WHERE offerID = 101 AND deleted = 0"));
        // The first pass downloads the images of both offers.
        assertEquals(2, count("SELECT _id FROM offerImages WHERE downloaded = 1 AND offerID IN (101, 102)"));
        String imageURL = fileURL("offer.png");
        assertTrue(new Image(context, 101, new Offer(context, 101).hasImageWithURL(imageURL)).imageFileExists());
        assertTrue(new User(context, 1).lastSyncTime > 0);
    }

    @Test
    public void laterSyncCarriesOutDeletionsAndChanges() throws Exception {
        registeredUser();
        sync();
        server.load(data("offers-changed.xml"));
        sync();

        // Offer 102 and its images are removed, while 101 is renamed, keeps three questions and
        // still has two downloaded images.
        assertEquals(0, count("SELECT _id FROM offers WHERE _id = 102"));
        assertEquals(0, count("SELECT _id FROM offerImages WHERE offerID = 102"));
        assertEquals("Evening Tea", new Offer(context, 101).name);
        assertEquals(3, count("SELECT _id FROM questions WHERE offerID = 101"));
        assertEquals(2, count("SELECT _id FROM offerImages WHERE offerID = 101 AND deleted = 0 AND downloaded = 1"));
    }

    @Test
    public void syncPushesAScoredOfferAndTakesTheServersFigures() {
        registeredUser();
        sync();
        Offer offer = new Offer(context, 101);
        // Status 3 with updateServer 1 marks a scored offer waiting to be pushed.
        offer.status = 3;
        offer.updateServer = 1;
        offer.persist();

        sync();
        User u = new User(context, 1);
        // The figures come back from the server: 50 points and one review, and the push flag is
        // cleared.
        assertEquals(50, u.points);
        assertEquals(1, u.reviewCount);
        assertEquals(0, new Offer(context, 101).updateServer);
    }

    @Test
    public void aPassThatFallsDuringATaskKeepsTheCycleGoing() throws Exception {
        registeredUser();
        SamplySyncManager manager = SamplySyncManager.getInstance(context);
        Field running = SamplySyncManager.class.getDeclaredField("syncManagerRunning");
        running.setAccessible(true);

        running.set(manager, true); // a task is running when the first pass falls
        // With the flag set, no pass completes within 6 seconds, so lastSyncTime stays 0.
        idleFor(6000);
        assertEquals(0, new User(context, 1).lastSyncTime);

        running.set(manager, false);
        // Once the flag is cleared, a later pass within five minutes records a sync time, so the
        // skipped pass did not end the cycle.
        idleFor(300000);
        assertTrue(new User(context, 1).lastSyncTime > 0);
    }

    @Test
    public void aPassThatFailsKeepsTheCycleGoing() {
        String token = registeredUser().loginToken;
        SamplySyncManager.getInstance(context);
        User u = new User(context, 1);
        // gcmTokenRegistered is set to 2 along with the null token below; once the token is
        // restored, a later pass still runs.
        u.gcmTokenRegistered = 2;
        u.loginToken = null; // the token check throws
        u.persist();
        idleFor(6000);

        u = new User(context, 1);
        u.loginToken = token;
        u.persist();
        idleFor(300000);
        assertTrue(new User(context, 1).lastSyncTime > 0);
    }

    @Test
    public void aFailedAvatarDownloadIsTriedAgain() throws Exception {
        registeredUser();
        SamplySyncManager.getInstance(context);
        try (OutputStream old = context.openFileOutput("samplyAvatar", 0)) {
            old.write(new byte[] {1, 2, 3}); // an avatar from before
        }
        User u = new User(context, 1);
        u.avatar = fileURL("no-such-avatar.png");
        u.syncAvatar = 1;
        u.persist();
        idleFor(6000);
        // The failed download keeps syncAvatar at 1 so it is tried again, and userHasAvatar is
        // false even though the old file was written.
        assertEquals(1, new User(context, 1).syncAvatar);
        assertFalse(new Utils(context).userHasAvatar());
    }
}
