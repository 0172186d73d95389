/*
 * Tests the credit part of MyAccountActivity. The progress bar tracks points toward a 1000-point
 * credit, and the credit button shows only at full progress. Redeeming asks the server, and
 * pointsRedeemed changes only if the server agrees. Both outcomes are shown in a dialog that must
 * survive rotation.
 */
package com.valvotro.samply;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MyAccountActivityTest extends SamplyTestCase {

    @Test
    public void fullProgressRedeemsTheCredit() throws Exception {
        registeredUser();
        server.load(data("reward.xml"));
        sync();
        Offer hamper = new Offer(context, 103);
        hamper.status = 3;
        hamper.updateServer = 1;
        // Offer 103 is set to status 3 with updateServer 1, so the second sync sends it and the
        // points the server credits fill the bar to 100.
        hamper.persist();
        sync();

        ActivityController<MyAccountActivity> screen = Robolectric.buildActivity(MyAccountActivity.class).setup();
        MyAccountActivity activity = screen.get();
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.samply_progress)).getProgress());
        assertEquals("1", ((TextView) activity.findViewById(R.id.samply_count)).getText().toString());
        // The pause and resume before the tap check that only one results dialog fragment exists
        // afterwards.
        screen.pause().resume();
        click(activity, R.id.credit_button);
        assertEquals(1, activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MyAccountActivity.ResultsDialogFragment).count());
        assertTrue(dialogText().contains("Congratulations"));
        press(AlertDialog.BUTTON_POSITIVE);

        // Redeeming 1000 points moves them into pointsRedeemed; the bar drops to 0 and the button
        // hides.
        assertEquals(1000, new User(context, 1).pointsRedeemed);
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.samply_progress)).getProgress());
        assertEquals("1000", ((TextView) activity.findViewById(R.id.samply_points)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.credit_button).getVisibility());
    }

    @Test
    public void creditTheServerDoesNotOweFails() {
        User u = registeredUser();
        u.points = 400;
        u.persist();
        ActivityController<MyAccountActivity> screen = Robolectric.buildActivity(MyAccountActivity.class).setup();
        MyAccountActivity activity = screen.get();
        assertEquals(View.GONE, activity.findViewById(R.id.credit_button).getVisibility());
        // 400 points give progress 40, one tenth of the 1000-point scale, and below full there is
        // no button.
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.samply_progress)).getProgress());

        u = new User(context, 1);
        // Only the local points are raised, so the server owes no credit; the redeem fails and
        // pointsRedeemed stays 0.
        u.points = 1000;
        u.persist();
        screen = Robolectric.buildActivity(MyAccountActivity.class).setup();
        click(screen.get(), R.id.credit_button);
        assertTrue(dialogText().contains("can't seem to redeem"));
        rotate(screen);
        assertTrue(dialogText().contains("can't seem to redeem"));
        assertEquals(0, new User(context, 1).pointsRedeemed);
    }
}
