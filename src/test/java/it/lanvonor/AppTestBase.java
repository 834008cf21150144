/*
 * Gives every Robolectric test a fresh start and a few steps for driving screens. resetProcess
 * runs before each test and nulls the static singleton fields by reflection, so the next
 * getInstance builds them again for this test's application. start, follow and clickAndFollow move
 * from an activity to the one it launched, while waitFor pumps the main looper until replies from
 * worker threads are delivered.
 */
package it.lanvonor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Common ground of the tests: the app's singletons start empty in each test, as in a new process.
 */
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void resetProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        clear(CYUserInformation.class, "sInstance");
        // This field is cleared as well because it is static: otherwise values set in one test
        // would reach the next.
        clear(CYUserInformation.class, "paramsValues");
        clear(JsonParser.class, "sInstance");
        clear(Locator.class, "sInstance");
        clear(util.DataProvider.class, "sInstance");
    }

    /**
     * Only static fields can be cleared this way, since Field.set with a null target fails on an
     * instance field; setAccessible opens private ones.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected CYUserInformation user() {
        return CYUserInformation.getInstance(app);
    }

    /** Runs the main looper until the condition holds, as background replies arrive. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the tasks posted to the main thread, such as CYApi's runOnUiThread deliveries,
            // which the paused looper would otherwise hold back.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in time");
            // Sleeping between checks gives the worker threads time to finish their requests;
            // after 15 s the test fails.
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> type) {
        return Robolectric.buildActivity(type).setup();
    }

    /** The next activity that the given one started, passing over permission requests. */
    protected static Intent nextStarted(Activity activity) {
        Intent next;
        do {
            // Permission requests are recorded as started activities, so those intents are skipped
            // to reach the real next screen.
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /**
     * Starts the activity that the given one started last, as Android would, and takes the given
     * one through pause, stop and destroy when it finished itself.
     */
    protected static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from) {
        Activity activity = from.get();
        Intent next = nextStarted(activity);
        if (next == null)
            throw new AssertionError("no activity started from " + activity.getClass().getSimpleName());
        // A screen that finished itself is paused, stopped and destroyed before the next one is
        // built, so its teardown code runs; one still open stays resumed.
        if (activity.isFinishing())
            from.pause().stop().destroy();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString();
    }

    /** Clicks and waits until the screen starts the next one. */
    protected static ActivityController<? extends Activity> clickAndFollow(ActivityController<? extends Activity> from, int button) throws Exception {
        from.get().findViewById(button).performClick();
        // peekNextStartedActivity leaves the intent in place, so follow can still take it.
        waitFor(() -> shadowOf(from.get()).peekNextStartedActivity() != null);
        return follow(from);
    }
}
