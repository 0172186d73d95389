/*
 * Tests LoginActivity against the test server. A correct login stores the profile and opens home
 * once, and a wrong password shows a failure toast. Invalid fields each show their own error, and
 * the password-reminder dialog checks the typed address before asking for a reset. member() keeps
 * the account on the server but leaves the device logged out.
 */
package com.valvotro.samply;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends SamplyTestCase {

    /** A member registered on the server, on a device where nobody is logged in yet. */
    private String member() {
        // Blanking loginToken logs the device out while the server account stays, so a login must
        // fill the profile in again.
        String email = registeredUser().email;
        User u = new User(context, 1);
        u.loginToken = "";
        u.reviewCount = 0;
        u.persist();
        return email;
    }

    private LoginActivity logIn(String email, String password) {
        // back on the screen after a look elsewhere
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().pause().resume().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        click(activity, R.id.submit);
        return activity;
    }

    @Test
    public void loginStoresTheProfileAndOpensHome() {
        LoginActivity activity = logIn(member(), "secret");
        assertEquals(".HomeActivity", started(activity));
        // Exactly one activity starts when the login succeeds.
        assertNull(nextStarted(activity));
        User u = new User(context, 1);
        assertTrue(u.loginToken.length() > 0);
        assertEquals("Sam Ple", u.name);
        assertEquals("01/02/1990", u.dob);
    }

    @Test
    public void aWrongPasswordFails() {
        LoginActivity activity = logIn(member(), "wrong");
        assertNull(nextStarted(activity));
        assertEquals("Login failed, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachFieldShowsItsOwnError() {
        LoginActivity activity = logIn("not-an-email", "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email_error).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_error).getVisibility());
        // Failed validation writes nothing, so the stored email stays empty.
        assertEquals("", new User(context, 1).email);
    }

    private void typeInResetDialog(String address) {
        find(dialog().getWindow().getDecorView(), EditText.class).setText(address);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void passwordReminderAsksForTheTypedAddress() {
        String email = member();
        User u = new User(context, 1);
        // Blanks the stored email so the reminder dialog can only use what is typed into it.
        u.email = "";
        u.persist();
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();

        click(screen.get(), R.id.reminder);
        typeInResetDialog("not an address");
        // A malformed address keeps a dialog open with a retry message; after rotation the dialog
        // shows the address prompt.
        assertTrue(dialogText().contains("Ooops, please try again"));
        LoginActivity activity = rotate(screen);
        assertTrue(dialogText().contains("Pop in your email address"));

        typeInResetDialog("nobody@samply.test");
        // A well-formed address with no account gives no toast; only the member's own email gets
        // the confirmation below.
        assertNull(ShadowToast.getTextOfLatestToast());

        click(activity, R.id.reminder);
        typeInResetDialog(email);
        assertEquals("Password requested, please check your email", ShadowToast.getTextOfLatestToast());
    }
}
