package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.LanguageChooserActivity;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.fragments.MapsFragment2;
import lt.lanlelin.luminor.services.ServiceFcmListener;
import lt.lanlelin.luminor.tutorial.ActivityTutorial;

/**
 * J1, J11 and J21 on a device with Google Play services: the start makes the app's Firebase app
 * (its token request fails, as offline) and goes on to the home grid, whose map tile opens the
 * Google map; a new token that Play services hands the app is stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesJourneyTest.PlayServicesAvailable.class,
        instrumentedPackages = "com.google.android.gms.common")
public class PlayServicesJourneyTest {

    /** The host's part: Play services report themselves available, as on such a phone. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class PlayServicesAvailable {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** What Play services' registration leaves in Firebase's token store before it calls onNewToken. */
    private static void registeredByPlayServices(String token) throws Exception {
        Class<?> store = Class.forName("com.google.firebase.iid.Store");
        Constructor<?> create = store.getConstructor(Context.class);
        create.setAccessible(true);
        Method save = store.getMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        Context app = RuntimeEnvironment.getApplication();
        save.invoke(create.newInstance(app), "", app.getString(R.string.gcm_defaultSenderId), "*", token,
                String.valueOf(AppContext.getInstance().getVersionCode()));
    }

    @Test
    public void startMakesTheFirebaseAppThenTheMapTileOpensTheGoogleMapAndANewTokenIsStored() throws Exception {
        AppJourney journey = new AppJourney().launch();
        journey.until(LanguageChooserActivity.class).findViewById(R.id.language_en).performClick();
        ActivityTutorial tutorial = journey.until(ActivityTutorial.class);
        tutorial.findViewById(R.id.tutorial_next).performClick();
        tutorial.findViewById(R.id.tutorial_next).performClick();
        MainActivity main = Returning.home(journey);
        assertEquals("bank-app-standin", FirebaseApp.getInstance().getOptions().getProjectId());

        main.findViewById(R.id.frame_qr_payment).performClick(); // tile 2131296559, maps
        AppJourney.settle();
        assertTrue(main.getCurrentFragment() instanceof MapsFragment2);

        AppUserSettings.getInstance().setDeviceRegistrationId("fcm-earlier");
        registeredByPlayServices("fcm-new");
        Robolectric.buildService(ServiceFcmListener.class).create().get().onNewToken("fcm-new");
        AppJourney.await(() -> AppUserSettings.getInstance().getDeviceRegistrationId().equals("fcm-new"));
        assertFalse(AppUserSettings.getInstance().getGcmTokenSent());
        journey.close();
    }
}
