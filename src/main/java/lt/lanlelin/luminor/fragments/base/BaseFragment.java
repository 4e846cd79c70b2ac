/*
 * Base for fragments that set up debug logging when they are created. onCreate calls initLogging,
 * which checks the arguments through the subclass and then fixes the log tag and the enabled flag
 * that logDebug reads.
 */
package lt.lanlelin.luminor.fragments.base;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;

public abstract class BaseFragment extends Fragment {

    private boolean loggingEnabled;
    private String logTag;

    private void initLogging() {
        if (!checkArguments(getArguments())) {
            logDebug(AppContext.getInstance().getLocalizedText(R.string.app_navigation_error));
        }
        // An empty tag from the subclass falls back to the class name "BaseFragment".
        if (!getLogTag().equals("")) {
            logTag = getLogTag();
        } else {
            logTag = BaseFragment.class.getSimpleName();
        }
        loggingEnabled = isLoggingEnabled();
    }

    protected void logDebug(String message) {
        if (loggingEnabled) {
            Log.d(logTag, message);
        }
    }

    public abstract boolean checkArguments(Bundle arguments);

    public abstract String getLogTag();

    public abstract boolean isLoggingEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLogging();
    }
}
