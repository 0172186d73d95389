/*
 * Tests the navigation drawer that SearchActivity shows, plus two screens opened from it. The
 * drawer test clicks each item in turn and reads the next started activity. The two arrays must
 * therefore stay the same length and in step. The email item is checked through the intent wrapped
 * in its chooser.
 */
package com.valvotro.samply;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DrawerTest extends SamplyTestCase {

    @Test
    public void navOpensTheDrawerWhoseItemsOpenEachScreen() {
        // Not yet laid out, the drawer opens at once instead of sliding in frame by frame.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).create().start().resume().get();
        click(activity, R.id.nav);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer)).isDrawerOpen(GravityCompat.START));

        // Items and expected screens pair by index: items[i] must start screens[i].
        int[] items = {R.id.nav_home, R.id.nav_my_samply, R.id.nav_my_account, R.id.nav_search,
                R.id.nav_invite_friends, R.id.nav_how_it_works, R.id.nav_terms};
        String[] screens = {".HomeActivity", ".MySamplyActivity", ".MyAccountActivity", ".SearchActivity",
                ".InviteFriendsActivity", ".HowItWorksActivity", ".TermsAndConditionsActivity"};
        for (int i = 0; i < items.length; i++) {
            click(activity, items[i]);
            assertEquals(screens[i], started(activity));
        }

        click(activity, R.id.nav_email);
        // The email item starts a chooser, so the real mail intent is read from its EXTRA_INTENT.
        Intent mail = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Enquiry from Samply Android App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void termsScreenShowsTheTerms() {
        TermsAndConditionsActivity activity = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        // android.R.id.content holds the ScrollView built in code, so text() reaches the terms
        // through it.
        assertTrue(text(activity.findViewById(android.R.id.content)).contains("Samply points are earned"));
    }

    @Test
    public void howItWorksSwipesThroughFourSteps() {
        HowItWorksActivity activity = Robolectric.buildActivity(HowItWorksActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Moves to the last page, index 3, and idles so that page's fragment view exists before it
        // is read.
        pager.setCurrentItem(3);
        idle();
        View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(3).getView();
        assertEquals("Step 4", ((TextView) page.findViewById(R.id.tutorial_title)).getText().toString());
        // The skip control is hidden on the final step.
        assertEquals(View.GONE, page.findViewById(R.id.skip).getVisibility());
    }
}
