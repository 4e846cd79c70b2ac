/*
 * Declares a meta-annotation for annotation types that names modifiers, either through the
 * deprecated javax.lang.model Modifier array or through the ModifierKind array; both default to
 * empty.
 */
package meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.lang.model.element.Modifier;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface ModifierSpec {

   @Deprecated
   Modifier[] value() default {};

   ModifierKind[] modifier() default {};

}
