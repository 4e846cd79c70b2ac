/*
 * Declares a session that exposes its name and current auth event state.
 */
package auth2;

public interface AuthSession {

  enum AuthEvent {
    SIGNED_IN,
    TOKEN_UPDATED,
    TOKEN_INVALID,
    SIGNED_OUT
  }

  AuthEvent getState();

  String getName();
}
