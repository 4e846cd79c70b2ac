/*
 * Declares an empty final class with no members or behaviour.
 */
package lt.lanlelin.luminor.fragments;

public final class PlaceholderFinalTwo {
}
