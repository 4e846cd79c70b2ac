package auth2;

/**
 * The token an AuthProvider's fetchToken and refreshToken tasks yield.
 */
public class ApplicationDetailsFragment {
}
