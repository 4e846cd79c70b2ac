package launcher;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseManager;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.activities.MainActivity;

/**
 * A returning user's start for the journey tests (Returning's steps on a new device), on a new
 * install's settings and database.
 */
final class ReturningUser {

    private ReturningUser() {
    }

    /**
     * Runs each test on a new install's settings and database (the app keeps both in statics), and
     * afterwards closes the activities it started (their receivers would answer a later test's
     * broadcasts) and gives the tests that run later the settings and database they had. The
     * settings are cleared, since the kept ones are this test's when they were first loaded here.
     */
    static TestRule newInstall() {
        return new ExternalResource() {
            private final Field[] statics = new Field[2];
            private final Object[] kept = new Object[2];
            private final List<Activity> started = new ArrayList<>();

            @Override
            protected void before() throws Exception {
                statics[0] = AppUserSettings.class.getDeclaredField("INSTANCE");
                statics[1] = DatabaseManager.class.getDeclaredField("instance");
                for (int i = 0; i < 2; i++) {
                    statics[i].setAccessible(true);
                    kept[i] = statics[i].get(null);
                }
                statics[0].set(null, new AppUserSettings());
                statics[1].set(null, null);
                RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                        getClass().getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                            if (method.getName().equals("onActivityCreated")) started.add((Activity) args[0]);
                            if (method.getName().equals("onActivityDestroyed")) started.remove(args[0]);
                            return null;
                        }));
            }

            @Override
            protected void after() {
                Instrumentation host = InstrumentationRegistry.getInstrumentation();
                for (Activity activity : new ArrayList<>(started)) {
                    host.callActivityOnPause(activity);
                    host.callActivityOnStop(activity);
                    host.callActivityOnDestroy(activity);
                }
                try {
                    for (int i = 0; i < 2; i++) statics[i].set(null, kept[i]);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                for (String name : new String[] {"dnb_app_user", "dnb_app_user_encrypted"}) {
                    RuntimeEnvironment.getApplication().getSharedPreferences(name, 0).edit().clear().commit();
                }
            }
        };
    }

    static MainActivity home() throws Exception {
        String uid = Returning.freshUid();
        Returning.activate(uid);
        return Returning.homeAfterPin(uid);
    }

    /** Taps a home-grid tile (its view id is the action the tile starts). */
    static void tap(MainActivity main, int tile) throws InterruptedException {
        main.findViewById(tile).performClick();
        AppJourney.settle();
    }
}
