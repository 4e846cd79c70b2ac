/*
 * Requests, in one system dialog, whichever of a fixed set of runtime permissions the app does not
 * yet hold, then finishes with RESULT_OK whatever the user answered. The set depends on the API
 * level: phone state up to Android 10 and phone numbers after it, plus notifications from API 33.
 */
package lt.lanlelin.luminor.activities;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.luminor.AppContext;

/**
 * Asks for the runtime permissions that AppContext.checkRequiredPermissions finds missing, then
 * returns to the splash, which checks them again.
 */
public class RequestRuntimePermissionsActivity extends Activity {

    private static final int PERMISSIONS_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.GET_ACCOUNTS);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Build.VERSION_CODES.Q is API 29, so API 29 and below ask for READ_PHONE_STATE and later
        // levels ask for READ_PHONE_NUMBERS.
        permissions.add(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                ? Manifest.permission.READ_PHONE_STATE : Manifest.permission.READ_PHONE_NUMBERS);
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!AppContext.getInstance().hasPermission(permission)) {
                missing.add(permission);
            }
        }
        // With nothing missing no dialog is shown, and the activity finishes with the same result
        // it gives after a dialog.
        if (missing.isEmpty()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not read, so the caller gets RESULT_OK even if every permission
        // was denied.
        setResult(RESULT_OK);
        finish();
    }
}
