package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import java.util.function.BooleanSupplier;

/**
 * Drives the app from its launcher activity as a user would, for tests: grants the permissions,
 * follows each activity the app starts, runs the main looper and the background work.
 */
public final class AppJourney {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity current;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public AppJourney() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Starts the manifest's launcher activity. */
    public AppJourney launch() throws Exception {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity the intent names (a link opened on the device, say). */
    public AppJourney open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        current = controller.get();
        return this;
    }

    /**
     * Ends every activity the journey opened, as the system ends a closed app's, so that their
     * receivers and subscriptions don't answer the next test's requests.
     */
    public void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
    }

    /** Runs the app until it opens an activity of the given type, and returns that activity. */
    public <T extends Activity> T until(Class<T> type) throws Exception {
        for (int i = 0; i < 1000 && !type.isInstance(current); i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
            } else {
                settle();
            }
        }
        if (!type.isInstance(current)) {
            throw new AssertionError("the app stayed on " + current.getClass().getName());
        }
        return type.cast(current);
    }

    /** Runs the main looper and gives background work a moment. */
    public static void settle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until the condition holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            settle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("the app never got there");
        }
    }
}
