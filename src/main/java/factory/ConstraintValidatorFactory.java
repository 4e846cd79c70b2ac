package factory;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import constraints.Constraint;
import exceptions.ValidationException;
import validators.ConstraintValidator;

/**
 * Picks the validator class for a constraint annotation and a field type.
 */
public class ConstraintValidatorFactory {

   /**
    * Returns the first validator named by the annotation's Constraint whose value type accepts
    * fieldType (primitives are boxed), or throws if none does.
    */
   @SuppressWarnings("rawtypes")
   public static Class<?> getValidatorClass(Class<? extends Annotation> annotationType,
         Class<?> fieldType) throws ValidationException {
      Constraint constraint = annotationType.getAnnotation(Constraint.class);
      if (null == constraint) {
         throw new ValidationException(annotationType.getName() + " is not a constraint");
      }
      Class<?> boxed = MethodType.methodType(fieldType).wrap().returnType();
      for (Class<? extends ConstraintValidator> validatorClass : constraint.validatedBy()) {
         if (valueType(validatorClass).isAssignableFrom(boxed)) return validatorClass;
      }
      throw new ValidationException("no validator of " + annotationType.getName()
            + " accepts " + fieldType.getName());
   }

   // The T in ConstraintValidator<T>, found on the class or its superclasses; Object if unbound.
   private static Class<?> valueType(Class<?> validatorClass) {
      for (Class<?> c = validatorClass; null != c; c = c.getSuperclass()) {
         for (Type type : c.getGenericInterfaces()) {
            if (type instanceof ParameterizedType
                  && ((ParameterizedType) type).getRawType() == ConstraintValidator.class) {
               Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
               if (argument instanceof Class) return (Class<?>) argument;
               if (argument instanceof ParameterizedType) {
                  return (Class<?>) ((ParameterizedType) argument).getRawType();
               }
            }
         }
      }
      return Object.class;
   }
}
