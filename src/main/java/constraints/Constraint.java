package constraints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import validators.ConstraintValidator;

/**
 * Marks an annotation type as a constraint and names the validators that check it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface Constraint {

   /**
    * Validator classes, one per accepted value type; the first that fits the field type is used.
    */
   @SuppressWarnings("rawtypes")
   Class<? extends ConstraintValidator>[] validatedBy();
}
