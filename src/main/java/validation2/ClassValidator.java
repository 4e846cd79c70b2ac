/*
 * Builds the field validators of a class that carry constraints or nested validation, and applies
 * them to instances. Construction walks superclasses first, so inherited fields come before the
 * class's own, and the path names each level by its simple class name.
 */
package validation2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import exceptions.ValidationException;

public class ClassValidator<T> {
  
   public final List<FieldValidator> fieldValidators = new ArrayList<>();
   public final String path;
  
   public boolean hasFields() {
      return fieldValidators.size() > 0;
   }
   
   public void validate(T object) throws ValidationException {
      // A null object passes with no checks.
      if (null == object) return;
      for (FieldValidator fieldValidator : fieldValidators) {
         if (fieldValidator.hasValidation()) fieldValidator.validate(object);
      }
   }
   
   public ClassValidator(Class<T> modelClass) throws ValidationException {
     this(null, modelClass); 
   }
   
   public ClassValidator(String parentPath, Class<?> modelClass) throws ValidationException {
      // Example: parent "Order" and class Address give "Order.Address"; without a parent the path
      // is "Address".
      this.path = null != parentPath ? parentPath + "." + modelClass.getSimpleName() 
            : modelClass.getSimpleName();
      collectFields(modelClass);
   }
   
   // recurse, recurse, recurse
   private void collectFields(Class<?> modelClass) throws ValidationException {
      if (null == modelClass) return;
      // Recursion ends at Object, whose superclass is null.
      collectFields(modelClass.getSuperclass());
      for (Field field : modelClass.getDeclaredFields()) {
         FieldValidator fieldValidator = new FieldValidator(path, field);
         if (fieldValidator.hasValidation()) fieldValidators.add(fieldValidator);
      }
   }
}
