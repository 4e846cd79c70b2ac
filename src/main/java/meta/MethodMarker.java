/*
 * Declares a documented, memberless marker annotation allowed only on methods.
 */
package meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target(value = {ElementType.METHOD})
public @interface MethodMarker {

}
