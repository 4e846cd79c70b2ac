/*
 * A final class with an empty body: no fields, methods or state.
 */
package lt.lanlelin.luminor.custom;

public final class PlaceholderThree {
}
