/*
 * Tests RegisterActivity: fillIn enters a fixed name, password and gender with the given email and
 * can move the birth date, then submit is clicked and the stored user row, the started activity or
 * the dialog text is checked. The overload that takes a controller lets a test keep it for a later
 * rotate.
 */
package com.valvotro.samply;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegisterActivityTest extends SamplyTestCase {

    private RegisterActivity fillIn(String email, boolean moveDate) {
        return fillIn(Robolectric.buildActivity(RegisterActivity.class).setup(), email, moveDate);
    }

    private RegisterActivity fillIn(ActivityController<RegisterActivity> screen, String email, boolean moveDate) {
        RegisterActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.name)).setText("Reg Ister");
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText("pass1");
        ((RadioButton) activity.findViewById(R.id.radio_male)).setChecked(true);
        // DatePicker months count from 0, so month 6 is July and the stored date reads 09/07/1985,
        // day first.
        if (moveDate) ((DatePicker) activity.findViewById(R.id.dob)).updateDate(1985, 6, 9);
        return activity;
    }

    @Test
    public void registrationStoresTheAccountAndOpensHome() {
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        // A pause and resume before filling in checks that the form still works after that
        // lifecycle step.
        screen.pause().resume();
        RegisterActivity activity = fillIn(screen, uniqueEmail(), true);
        click(activity, R.id.submit);

        assertEquals(".HomeActivity", started(activity));
        // Only one activity is started: the call above consumed HomeActivity and nothing follows.
        assertNull(nextStarted(activity));
        User u = new User(context, 1);
        assertTrue(u.publicID > 0);
        assertTrue(u.loginToken.length() > 0);
        assertEquals("09/07/1985", u.dob);
        assertEquals("M", u.gender);
    }

    @Test
    public void anUntouchedDateIsAMissingField() {
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        // The date picker is left at its start value, which counts as a missing field.
        click(fillIn(screen, uniqueEmail(), false), R.id.submit);
        assertTrue(dialogText().contains("Please complete all the fields"));
        rotate(screen);
        assertTrue(dialogText().contains("Please complete all the fields"));
        // The failed submit stores no login token on user row 1.
        assertEquals("", new User(context, 1).loginToken);
    }

    @Test
    public void aKnownEmailOffersLogin() {
        String email = uniqueEmail();
        // The first registration logs user row 1 in; its token is then blanked and the same email
        // is submitted again on a new screen.
        click(fillIn(email, true), R.id.submit);
        User u = new User(context, 1);
        u.loginToken = "";
        u.persist();

        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        click(fillIn(screen, email, true), R.id.submit);
        assertTrue(dialogText().contains("already been registered"));
        // The dialog is answered after the screen is recreated, and its button leads to
        // LoginActivity.
        RegisterActivity activity = rotate(screen);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(".LoginActivity", started(activity));
    }
}
