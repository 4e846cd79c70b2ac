/*
 * Binds one constraint annotation on a field to a fresh validator instance that
 * ConstraintValidatorFactory chooses from the annotation type and the field's declared type.
 */
package validation2;

import java.lang.annotation.Annotation;

import validators.ConstraintValidator;
import factory.ConstraintValidatorFactory;
import exceptions.ValidationException;

public class ConstraintDescriptor {
  
   public final String name;
   public final Annotation annotation;
   @SuppressWarnings("rawtypes")
   public final ConstraintValidator constraint;
  
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public <T> void validate(T object) throws ValidationException {
      if (null == constraint) return;
      // initialize runs again before every isValid call, not just once after creation.
      constraint.initialize(name, annotation);
      // A failing check throws at once with the validator's own message, so later constraints on
      // the same field are not run.
      if (!constraint.isValid(object)) {
         throw new ValidationException(constraint.getMessage());
      }
   }
  
   @SuppressWarnings("rawtypes")
   public ConstraintValidator getConstraint() {
      return constraint;
   }
  
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public ConstraintDescriptor(String name, Annotation annotation, Class<?> type) 
         throws ValidationException {
      try {
         this.name = name;
         this.annotation = annotation;
         // newInstance needs an accessible no-arg constructor; access and instantiation failures
         // are rewrapped with the qualified field name, while exceptions thrown inside that
         // constructor propagate unwrapped.
         constraint = (ConstraintValidator) ConstraintValidatorFactory
               .getValidatorClass(annotation.annotationType(), type).newInstance(); 
      } catch (IllegalAccessException | InstantiationException e) {
         throw new ValidationException("create constraint meta data for field:"
               + name + " failed, " + e.getMessage());
      }
   }
  
}
