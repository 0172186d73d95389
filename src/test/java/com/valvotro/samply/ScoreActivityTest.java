package com.valvotro.samply;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ScoreActivityTest extends SamplyTestCase {
    private String token;
    private ActivityController<ScoreActivity> screen;

    private ScoreActivity scoreTea() {
        return scoreTea(false);
    }

    private ScoreActivity scoreTea(boolean withoutSelectQuestion) {
        token = registeredUser().loginToken;
        sync();
        if (withoutSelectQuestion) {
            // Every question row of type 2 is marked deleted, leaving the screen without that
            // question.
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            DatabaseOpenHelper.getInstance(context).getWritableDatabase()
                    .update("questions", deleted, "type = ?", new String[] {"2"});
        }
        Offer tea = new Offer(context, 101);
        // Status 2 is the tried but unscored state the score screen is opened for.
        tea.status = 2;
        tea.persist();
        Intent i = new Intent(context, ScoreActivity.class).putExtra("extraOfferID", 101);
        screen = Robolectric.buildActivity(ScoreActivity.class, i).setup();
        return screen.get();
    }

    @Test
    public void answersAreStoredAndSentWithTheScore() {
        ScoreActivity activity = scoreTea();
        // The save label carries the offer's reviewing points, 50 for this offer.
        assertEquals("Score for 50 pts", ((TextView) activity.findViewById(R.id.save)).getText().toString());
        assertEquals("How would you rate it?",
                ((TextView) activity.findViewById(R.id.fixed_rating_question)).getText().toString());

        ((RatingBar) activity.findViewById(R.id.fixed_rating_bar)).setRating(4f);
        View iced = activity.findViewById(R.id.button2);
        assertEquals("Iced", ((TextView) iced).getText().toString());
        iced.performClick();
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals("Please select", spinner.getItemAtPosition(0));
        // Position 0 is the prompt, so position 2 is the second real choice, sent below as
        // Evening; idle lets the selection listener run.
        spinner.setSelection(2);
        idle();
        EditText comment = activity.findViewById(R.id.edittext1);
        // The comment is typed between gaining and losing focus, as a user's edit is.
        comment.requestFocus();
        comment.setText("Lovely");
        comment.clearFocus();

        click(activity, R.id.save);
        Offer scored = new Offer(context, 101);
        assertEquals(3, scored.status);
        assertTrue(scored.dateScored > 0);
        Map<String, String> sent = server.review(token, 101).answers;
        // The rating 4f is sent as the string 4.0 under question 11; the other answers go under 12
        // to 14.
        assertEquals("4.0", sent.get("11"));
        assertEquals("Iced", sent.get("12"));
        assertEquals("Evening", sent.get("13"));
        assertEquals("Lovely", sent.get("14"));
        User u = new User(context, 1);
        // Scoring adds the 50 points and counts one review for user row 1.
        assertEquals(50, u.points);
        assertEquals(1, u.reviewCount);

        assertTrue(dialogText().contains("Nice one"));
        // The thank-you dialog is shown again after recreation and still names the points earned.
        activity = rotate(screen);
        assertTrue(dialogText().contains("50 Samply points"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(".MySamplyActivity", started(activity));
    }

    @Test
    public void saveWaitsForTheAnswersWithoutASelectQuestion() {
        ScoreActivity activity = scoreTea(true);
        // Tapped twice: the first tap on a button that is focusable in touch mode only takes focus.
        tap(activity.findViewById(R.id.save));
        tap(activity.findViewById(R.id.save));
        assertEquals(2, new Offer(context, 101).status);
        assertNull(server.review(token, 101));
    }

    /** A finger's tap: the touch screen's down and up events. */
    private static void tap(View view) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down time and event time are 0, at position (1, 1) with no meta keys; each event is
            // recycled after dispatch.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    @Test
    public void leavingAsksFirstAndKeepsTheOfferUnscored() {
        ScoreActivity activity = scoreTea();
        click(activity, R.id.back);
        assertTrue(dialogText().contains("Are you sure?"));
        activity = rotate(screen);
        // Confirming the exit goes home, and the offer stays at status 2.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(".HomeActivity", started(activity));
        assertEquals(2, new Offer(context, 101).status);
    }
}
