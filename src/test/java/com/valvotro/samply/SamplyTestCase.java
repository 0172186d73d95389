package com.valvotro.samply;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.SamplyServer;

/**
 * Runs the app under Robolectric against the server stand-in, which is started once and pointed
 * at by the samply.api setting (and, for the connection check, the JVM's proxy settings). Each
 * test starts from a fresh install: the app's own singletons are dropped and the server's offers
 * are read again from src/test/resources/server/offers.xml.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SamplyTestCase {
    /**
     * Shared by all tests in the JVM; made once in startFresh.
     */
    static SamplyServer server;
    /**
     * Counts the addresses handed out by uniqueEmail, so no two registrations in a run share an
     * email.
     */
    private static final AtomicInteger accounts = new AtomicInteger();

    Context context;

    @Before
    public void startFresh() throws Exception {
        if (server == null) {
            server = new SamplyServer(0, data("offers.xml"));
            System.setProperty("samply.api", "http://127.0.0.1:" + server.port() + "/api/v2/");
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        // Reloaded for every test, so data swapped in by one test, such as offers-changed.xml,
        // does not reach the next.
        server.load(data("offers.xml"));
        resetSingletons();
        // AsyncTasks run in the calling thread; their onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
    }

    /** Drops the app's database helper and sync manager, as a new start of the app does. */
    static void resetSingletons() throws Exception {
        for (Class<?> singleton : new Class<?>[] {DatabaseOpenHelper.class, SamplySyncManager.class}) {
            // Each class keeps its singleton in a static field named instance; nulling it makes
            // the next getInstance build a new one for this test's context.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void signOut() {
        // Accounts set by a test are cleared so the next test starts signed out.
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.FACEBOOK, null);
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.TWITTER, null);
        // An initialized ImageLoader is destroyed so the next test does not reuse it.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    static Path data(String name) throws Exception {
        // Resolved from /server/ on the test classpath; a missing resource gives null from
        // getResource and then a NullPointerException.
        return Paths.get(SamplyTestCase.class.getResource("/server/" + name).toURI());
    }

    /** The address at which the server stand-in serves a file that lies beside its data. */
    static String fileURL(String name) {
        // Swaps the api/v2/ tail of the API base for files/ plus the name, keeping host and port.
        return System.getProperty("samply.api").replace("api/v2/", "files/" + name);
    }

    static String uniqueEmail() {
        // Numbers run from 1 upward, one per call.
        return "member" + accounts.incrementAndGet() + "@samply.test";
    }

    /** Registers a new account through the app's own parser, so that user row 1 is logged in. */
    User registeredUser() {
        User u = new User(context, 1);
        u.name = "Sam Ple";
        u.email = uniqueEmail();
        u.password = "secret";
        u.gender = "F";
        u.dob = "01/02/1990";
        // Row 1 is persisted before the parser runs, which is given only the context; the row is
        // read again afterwards for what the parser wrote, such as loginToken.
        u.persist();
        new XMLRegisterParser(context).parseRequest();
        return new User(context, 1);
    }

    /** A full sync pass as HomeActivity starts it. */
    void sync() {
        // idle afterwards runs whatever the pass posted to the main looper.
        SamplySyncManager.getInstance(context).runUpdates();
        idle();
    }

    static void idle() {
        // idle runs only tasks already due; idleFor also moves the clock forward and runs delayed
        // tasks on the way.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A turn of the screen: the framework makes the activity anew, with the dialog it showed. */
    static <T extends Activity> T rotate(ActivityController<T> controller) {
        // Callers must use the returned instance, since the old activity is gone after recreate.
        controller.recreate();
        idle();
        return controller.get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static Intent nextStarted(Activity activity) {
        // Each call consumes one started intent, so a second call gives the next one or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String started(Activity activity) {
        Intent i = nextStarted(activity);
        // A short class name such as .HomeActivity, or null when nothing was started.
        return i == null || i.getComponent() == null ? null : i.getComponent().getShortClassName();
    }

    static AlertDialog dialog() {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // No dialog, or one no longer showing, gives an empty text.
        return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView());
    }

    static void press(int button) {
        // button is BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        dialog().getButton(button).performClick();
        idle();
    }

    /** The first view of the type under the root. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth first, checking the root before its children; null when no view matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of every TextView under the view. */
    static String text(View view) {
        StringBuilder sb = new StringBuilder();
        // Buttons and EditTexts are TextViews too, so labels and typed text appear one per line,
        // in depth-first order.
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
