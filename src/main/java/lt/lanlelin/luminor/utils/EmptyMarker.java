/*
 * Declares an empty final class; it holds no state and no behavior.
 */
package lt.lanlelin.luminor.utils;

public final class EmptyMarker {

}
