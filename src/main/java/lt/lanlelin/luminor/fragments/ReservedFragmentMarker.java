/*
 * Empty final class; it declares no fields, methods or constructors.
 */
package lt.lanlelin.luminor.fragments;

public final class ReservedFragmentMarker {
}
