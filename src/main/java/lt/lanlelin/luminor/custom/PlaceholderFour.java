/*
 * An empty final class with no fields or methods, holding no state.
 */
package lt.lanlelin.luminor.custom;

public final class PlaceholderFour {
}
