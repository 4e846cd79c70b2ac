/*
 * Declares a documented, memberless marker annotation for constructors and methods, kept with the
 * default class-file retention.
 */
package meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target(value = {ElementType.CONSTRUCTOR, ElementType.METHOD})
public @interface ConstructorOrMethodMarker {

}
