package auth2;

/**
 * Receives session state changes from an AuthProvider.
 */
public interface EventListener {
    void onEvent(AuthSession.AuthEvent event);
}
