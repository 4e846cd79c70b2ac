package initialization;

import android.app.Activity;

import com.google.firebase.FirebaseApp;

/**
 * What the app sets up when it starts: Firebase, from the app's google-services values
 * (res/values/google_services.xml).
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void init(Activity activity) {
        FirebaseApp.initializeApp(activity.getApplicationContext());
    }
}
