/*
 * Declares an empty final class with no fields or methods.
 */
package lt.lanlelin.luminor.fragments;

public final class Placeholder {
}
