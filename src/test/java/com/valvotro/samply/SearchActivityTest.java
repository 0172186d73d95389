/*
 * Tests SearchActivity. offer() writes an offer row with a name, code and status. lookUp opens a
 * new screen, types the code and clicks search. The tests then read the offer's status, the error
 * view and the dialogs, with rotations in between.
 */
package com.valvotro.samply;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SearchActivityTest extends SamplyTestCase {

    private ActivityController<SearchActivity> screen;

    private SearchActivity lookUp(String code) {
        // A new controller per lookup, kept so the latest screen can be rotated.
        screen = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.code)).setText(code);
        click(activity, R.id.search);
        return activity;
    }

    private void offer(int id, String code, int status) {
        Offer o = new Offer(context, id);
        o.name = "Samply " + id;
        o.samplyCode = code;
        o.status = status;
        o.persist();
    }

    @Test
    public void aCodeUnlocksItsOfferForScoring() {
        offer(8, "CODE8", 0);
        SearchActivity activity = lookUp("CODE8");
        // A code for an offer at status 0 moves it to status 2 at once.
        assertEquals(2, new Offer(context, 8).status);
        assertTrue(dialogText().contains("Samply Found"));
        activity = rotate(screen);
        assertTrue(dialogText().contains("Samply 8"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(".MySamplyActivity", started(activity));
    }

    @Test
    public void unknownAndScoredCodesAreTurnedAway() {
        offer(9, "CODE9", 3);
        SearchActivity activity = lookUp("NOPE");
        TextView error = activity.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // An unknown code shows the inline error rather than a dialog.
        assertEquals(activity.getString(R.string.look_up_error_no_results), error.getText().toString());

        lookUp("CODE9");
        assertTrue(dialogText().contains("already scored"));
        rotate(screen);
        assertTrue(dialogText().contains("already scored"));
        // A scored offer stays at status 3.
        assertEquals(3, new Offer(context, 9).status);
    }
}
