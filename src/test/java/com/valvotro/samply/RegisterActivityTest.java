package com.valvotro.samply;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterActivityTest extends SamplyTestCase {

    private RegisterActivity fillIn(String email, boolean moveDate) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.name)).setText("Reg Ister");
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText("pass1");
        ((RadioButton) activity.findViewById(R.id.radio_male)).setChecked(true);
        if (moveDate) ((DatePicker) activity.findViewById(R.id.dob)).updateDate(1985, 6, 9);
        return activity;
    }

    @Test
    public void registrationStoresTheAccountAndOpensHome() {
        RegisterActivity activity = fillIn(uniqueEmail(), true);
        click(activity, R.id.submit);

        assertEquals(".HomeActivity", started(activity));
        User u = new User(context, 1);
        assertTrue(u.publicID > 0);
        assertTrue(u.loginToken.length() > 0);
        assertEquals("09/07/1985", u.dob);
        assertEquals("M", u.gender);
    }

    @Test
    public void anUntouchedDateIsAMissingField() {
        RegisterActivity activity = fillIn(uniqueEmail(), false);
        click(activity, R.id.submit);
        assertTrue(dialogText().contains("Please complete all the fields"));
        assertEquals("", new User(context, 1).loginToken);
    }

    @Test
    public void aKnownEmailOffersLogin() {
        String email = uniqueEmail();
        click(fillIn(email, true), R.id.submit);
        User u = new User(context, 1);
        u.loginToken = "";
        u.persist();

        RegisterActivity activity = fillIn(email, true);
        click(activity, R.id.submit);
        assertTrue(dialogText().contains("already been registered"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(".LoginActivity", started(activity));
    }
}
