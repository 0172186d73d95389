/*
 * Opens whatever activity the manifest names as launcher, not a fixed class, and reports on it
 * rather than asserting. The decor view's text is printed, the view is drawn into a bitmap of its
 * own size and saved as a PNG, and the login view is clicked.
 */
package com.valvotro.samply;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user finds it: the manifest's launcher activity under Robolectric, against
 * the server stand-in with the sample offers. It prints what the first screen shows, saves a
 * screenshot to target/first-screen.png and taps Log in. Not part of the tests; run it with
 * mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends SamplyTestCase {

    @Test
    public void start() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        idleFor(10); // the first connection check, through the stand-in

        View screen = activity.getWindow().getDecorView();
        System.out.println("First screen, " + launcher.getSimpleName() + ":\n" + text(screen));
        // createBitmap throws IllegalArgumentException unless the view has been laid out with a
        // width and height above 0.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/first-screen.png");

        click(activity, R.id.login);
        // Prints null when the click starts no activity.
        System.out.println("Log in opens: " + started(activity));
    }
}
