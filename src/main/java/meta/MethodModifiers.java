/*
 * Declares a documented method marker kept in class files but not at runtime, meta-tagged via
 * ModifierSpec with public, private, static and final.
 */
package meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
@ModifierSpec(modifier = {ModifierKind.PUBLIC, ModifierKind.PRIVATE,
      ModifierKind.STATIC, ModifierKind.FINAL})
public @interface MethodModifiers {

}
