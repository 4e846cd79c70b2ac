package app.constants;

import java.util.Arrays;
import java.util.List;

import app.user.BuildConfig;

/**
 * App-wide constants: the command paths that smart banners, banner links and push messages may
 * name, and the build's environment.
 */
public final class AppConstants {

    /** Consumer credit's application: the loans tile opened on that product. */
    public static final String PATH_CONSUMER_CREDIT = "/MIB_ConsumerCredit";

    private static final List<String> KNOWN_PATHS = Arrays.asList(PATH_CONSUMER_CREDIT);

    private AppConstants() {
    }

    public static boolean isKnownPath(String path) {
        return KNOWN_PATHS.contains(path);
    }

    public static String getEnvironment() {
        return BuildConfig.FLAVOR_ENV;
    }
}
