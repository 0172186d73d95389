/*
 * Tests MySamplyActivity's two lists. In the pending list, row taps move an offer from status 1 to
 * 2 and then to scoring. In the history list of scored offers, rows open the weblink in
 * WebViewActivity. offer() stores an offer with a given status, and tapRow clicks a row and idles
 * so the resulting dialog or started intent is ready to read.
 */
package com.valvotro.samply;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MySamplyActivityTest extends SamplyTestCase {

    /**
     * Each offer gets a name and weblink built from its ID and one fixed dateScored.
     */
    private void offer(int id, int status) {
        Offer o = new Offer(context, id);
        o.name = "Samply " + id;
        o.status = status;
        o.weblink = "http://127.0.0.1/samply" + id;
        o.dateScored = 1700000000;
        o.persist();
    }

    private static void tapRow(ListView list, int position) {
        // A null view is enough: performItemClick calls the list's item listener with the position
        // and its adapter ID.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    @Test
    public void pendingSamplyArrivesAndIsThenScored() {
        offer(5, 1);
        ActivityController<MySamplyActivity> screen = Robolectric.buildActivity(MySamplyActivity.class).setup();
        ListView pending = screen.get().findViewById(R.id.pending_list);
        assertEquals(1, pending.getAdapter().getCount());

        tapRow(pending, 0);
        // A status-1 row asks whether the sample arrived; confirming after rotation sets status 2.
        assertTrue(dialogText().contains("arrived?"));
        MySamplyActivity activity = rotate(screen);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, new Offer(context, 5).status);
        pending = activity.findViewById(R.id.pending_list);

        // The same row, now status 2, opens ScoreActivity with the offer's ID.
        tapRow(pending, 0);
        Intent score = nextStarted(activity);
        assertEquals(".ScoreActivity", score.getComponent().getShortClassName());
        assertEquals(5, score.getIntExtra("extraOfferID", 0));
    }

    @Test
    public void historyRowShowsTheOfferWeblink() {
        offer(6, 4);
        ActivityController<MySamplyActivity> screen = Robolectric.buildActivity(MySamplyActivity.class).setup();
        MySamplyActivity activity = screen.get();
        // With only a status-4 offer stored, the pending list is empty and shows its holding page.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pending_holding_page).getVisibility());
        click(activity, R.id.history_button);
        ListView history = activity.findViewById(R.id.history_list);
        assertEquals(View.VISIBLE, history.getVisibility());
        // The history row shows dateScored formatted as day, full month name and year.
        assertTrue(text(history.getAdapter().getView(0, null, history)).contains("14 November 2023"));

        tapRow(history, 0);
        screen.pause().resume(); // back from the web page
        // Coming back from the web page with history selected, the pending holding page is
        // expected to stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.pending_holding_page).getVisibility());
        Intent web = nextStarted(activity);
        // Feeding the started intent into WebViewActivity checks the ID round trip: the page loads
        // offer 6's weblink.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView view = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/samply6", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aReusedHistoryRowDropsTheLastOffersPictureAndRating() {
        // Offer 6 has a rating and offer 7 none, so binding offer 7 into offer 6's row must hide
        // the rating bar and reset the picture.
        Offer rated = new Offer(context, 6);
        rated.status = 4;
        rated.rating = 4f;
        rated.persist();
        offer(7, 4);
        MySamplyActivity activity = Robolectric.buildActivity(MySamplyActivity.class).setup().get();
        ListView history = activity.findViewById(R.id.history_list);
        View row = history.getAdapter().getView(0, null, history);
        RatingBar bar = row.findViewById(R.id.rating_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        ImageView picture = row.findViewById(R.id.offer_image);
        picture.setImageDrawable(new ColorDrawable(Color.RED)); // the first offer's picture

        history.getAdapter().getView(1, row, history);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(R.drawable.default_offer_image, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyHistoryShowsItsHoldingPage() {
        offer(5, 1);
        MySamplyActivity activity = Robolectric.buildActivity(MySamplyActivity.class).setup().get();
        // A status-1 offer fills the pending list, so its holding page hides, while history, with
        // nothing scored, shows its own.
        assertEquals(View.GONE, activity.findViewById(R.id.pending_holding_page).getVisibility());
        click(activity, R.id.history_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_holding_page).getVisibility());
    }
}
