package exceptions;

/**
 * Thrown when a value fails a constraint or a validator cannot be set up.
 */
public class ValidationException extends Exception {

   public ValidationException(String message) {
      super(message);
   }
}
