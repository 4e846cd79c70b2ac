/*
 * Lazily created singleton that prints stack traces of caught errors only when
 * BuildConfig.CONFIG_FLAG is set; otherwise every call does nothing.
 */
package lt.lanlelin.luminor.utils;

import app.user.BuildConfig;

public class ErrorLogger {

    private static ErrorLogger instance;

    public static synchronized ErrorLogger getInstance() {
        if (instance == null) {
            instance = new ErrorLogger();
        }
        return instance;
    }

    public void logError(Exception error) {
        if (BuildConfig.CONFIG_FLAG) {
            error.printStackTrace();
        }
    }

    public void logThrowable(Throwable error) {
        if (BuildConfig.CONFIG_FLAG) {
            error.printStackTrace();
        }
    }

}
