/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package lt.lanlelin.luminor.fragments;

public final class EmptyHolder {
}
