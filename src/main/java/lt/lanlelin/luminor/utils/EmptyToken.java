/*
 * Declares an empty, final class with no fields or methods of its own.
 */
package lt.lanlelin.luminor.utils;

public final class EmptyToken {

}
