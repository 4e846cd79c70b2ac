package validators;

import java.lang.annotation.Annotation;

/**
 * Checks one constraint annotation against a field value. Implementations need a public no-arg
 * constructor; T is the value type they accept.
 */
public interface ConstraintValidator<T> {

   /**
    * Called before each check with the qualified field name and the annotation instance.
    */
   void initialize(String name, Annotation annotation);

   boolean isValid(T value);

   /**
    * The failure message for the last failed check.
    */
   String getMessage();
}
