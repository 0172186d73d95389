/*
 * Robolectric tests of AccessActivity, the entry screen. They drive its connectivity check, the
 * login and register buttons, the local broadcast that reports a registration, and the Facebook
 * and Twitter sign-ups through SocialAuthAdapter. The SamplyTestCase helpers advance the looper
 * clock and read what the screen started or showed. Each step therefore depends on idling long
 * enough for delayed work to run before a click or an assert.
 */
package com.valvotro.samply;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.util.BirthDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccessActivityTest extends SamplyTestCase {

    /**
     * Builds and fully sets up the screen, then runs the clock for 10 so the first connection
     * check has finished before a test clicks anything.
     */
    private AccessActivity connectedAccessScreen() {
        AccessActivity activity = Robolectric.buildActivity(AccessActivity.class).setup().get();
        idleFor(10); // the first connection check asks generate_204 through the proxy
        return activity;
    }

    @Test
    public void launcherOpensLoginWhenConnectedAndWarnsWithoutConnection() {
        ActivityController<AccessActivity> screen = Robolectric.buildActivity(AccessActivity.class).setup();
        idleFor(10);
        AccessActivity activity = screen.get();
        click(activity, R.id.login);
        assertEquals(".LoginActivity", started(activity));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; the idleFor(10000) that follows gives the
        // periodic check time to see it.
        shadowOf(cm).setActiveNetworkInfo(null);
        idleFor(10000);
        click(activity, R.id.register);
        // Without a connection the register tap starts nothing and a warning dialog shows instead;
        // the recreated activity must show it again after rotation.
        assertNull(nextStarted(activity));
        assertTrue(dialogText().contains("You need an internet connection"));
        rotate(screen);
        assertTrue(dialogText().contains("You need an internet connection"));
    }

    @Test
    public void aResumedScreenChecksAgainAndTakesEachResultOnce() {
        ActivityController<AccessActivity> screen = Robolectric.buildActivity(AccessActivity.class).setup();
        idleFor(10);
        // The network is removed only while paused, so a blocked login proves the check runs again
        // on resume and not only on create.
        screen.pause();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.resume();
        idleFor(10);
        click(screen.get(), R.id.login);
        assertNull(nextStarted(screen.get()));

        // A "message" broadcast with action "userRegistered" must start HomeActivity exactly once;
        // the null from the next nextStarted shows the result is not taken twice.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("message").putExtra("action", "userRegistered"));
        idle();
        assertEquals(".HomeActivity", started(screen.get()));
        assertNull(nextStarted(screen.get()));
    }

    @Test
    public void loggedInUserGoesStraightHome() {
        // With a logged-in user already stored, setup alone must start HomeActivity, with no tap.
        registeredUser();
        AccessActivity activity = Robolectric.buildActivity(AccessActivity.class).setup().get();
        assertEquals(".HomeActivity", started(activity));
    }

    @Test
    public void facebookSignUpStoresTheProfileAndRegisters() {
        Profile profile = new Profile();
        profile.setValidatedId("fb-" + uniqueEmail());
        profile.setFullName("Fay Book");
        profile.setEmail(uniqueEmail());
        profile.setGender("female");
        BirthDate dob = new BirthDate();
        dob.setDay(5);
        dob.setMonth(3);
        dob.setYear(1991);
        profile.setDob(dob);
        // Registers a fake Facebook account for the adapter to hand back when the Facebook button
        // is tapped.
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.FACEBOOK, profile);

        AccessActivity activity = connectedAccessScreen();
        click(activity, R.id.facebook_login);

        assertEquals(".HomeActivity", started(activity));
        User u = new User(context, 1);
        assertEquals("Fay Book", u.name);
        // Day 5, month 3, year 1991 are stored as "05/03/1991", day first and zero-padded, and
        // "female" becomes "F".
        assertEquals("05/03/1991", u.dob);
        assertEquals("F", u.gender);
        assertEquals("facebook", u.provider);
        // The avatar URL is built from the profile's validated ID rather than taken from the
        // profile.
        assertEquals("https://graph.facebook.com/" + profile.getValidatedId() + "/picture?type=large", u.avatar);
        assertTrue(u.publicID > 0);
        assertTrue(u.loginToken.length() > 0);
    }

    @Test
    public void twitterSignUpRegistersAndTheSyncDownloadsTheAvatar() {
        Profile profile = new Profile();
        profile.setValidatedId("tw-" + uniqueEmail());
        profile.setFullName("Tweety");
        profile.setProfileImageURL(fileURL("avatar_normal.png"));
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.TWITTER, profile);

        AccessActivity activity = connectedAccessScreen();
        click(activity, R.id.twitter_login);
        assertEquals(".HomeActivity", started(activity));
        // The Twitter profile has no gender, so the stored user gets "U".
        assertEquals("U", new User(context, 1).gender);

        // After the sync manager's first periodic pass, syncAvatar is expected to be 2 and the
        // "samplyAvatar" file to hold the downloaded picture.
        idleFor(6000); // the sync manager's first periodic pass
        assertEquals(2, new User(context, 1).syncAvatar);
        assertTrue(new File(context.getFilesDir(), "samplyAvatar").length() > 0);
        assertTrue(new Utils(context).userHasAvatar());
    }
}
