/*
 * Validates one reflected field: annotations whose types carry the Constraint meta-annotation
 * become ConstraintDescriptors, except ValidNested, which marks the field for recursive
 * validation. validate reads the value, runs the descriptors in list order until one throws, then
 * hands the value to a ClassValidator built for the field's declared type.
 */
package validation2;

import constraints.Constraint;
import annotations.ValidNested;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import exceptions.ValidationException;

public class FieldValidator {
  
   public final String prefix;
   public final Field field;
  
   public final List<ConstraintDescriptor> constraints = new ArrayList<>();
   
   // nested class validator goes here
   // when hasValidation == true, called via recursion
   @SuppressWarnings("rawtypes")
   public ClassValidator nestedValidator;
   // Set for a ValidNested field. Its validator is built on the first validate, so a field whose
   // type nests its owner's type does not build validators without end.
   private boolean nested;
  
   @SuppressWarnings("unchecked")
   public <T> void validate(T object) throws ValidationException {
      try {
         Object fieldValue = field.get(object);
         for (ConstraintDescriptor constraint : constraints) {
            constraint.validate(fieldValue);
         }
         // Example: field address of type Address under prefix Order gets a nested validator with
         // path Order.Address; a null field value then passes it unchecked.
         if (nested && null == nestedValidator) nestedValidator = new ClassValidator<>(prefix, field.getType());
         if (null != nestedValidator) nestedValidator.validate(fieldValue);
      } catch (IllegalAccessException e) {
         throw new ValidationException("field validate failed:" + e.getMessage());
      }
   }
   
   public boolean hasValidation() {
      return constraints.size() > 0 || nested;
   }
   
   private String qualifiedName() {
      // Example: prefix Order and field total give Order.total, the name each descriptor reports.
      return prefix + "." + field.getName();
   }
   
   public FieldValidator(String prefix, Field field) throws ValidationException {
      this.prefix = prefix;
      this.field = field;
      // Lets field.get read private and otherwise inaccessible fields.
      field.setAccessible(true);
      for (Annotation annotation : field.getDeclaredAnnotations()) {
         Constraint constraint = annotation.annotationType().getAnnotation(Constraint.class);
         if (null == constraint) continue;
         // ValidNested is recognised only when its own type carries Constraint, because unmarked
         // annotations are skipped above.
         if (annotation.annotationType() == ValidNested.class) {
            this.nested = true;
         } else {
            constraints.add(new ConstraintDescriptor(qualifiedName(), annotation, field.getType()));
         }
      }
   }
}
