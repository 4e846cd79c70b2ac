/*
 * Declares an empty final class with no members.
 */
package lt.lanlelin.luminor.fragments;

public final class FragmentsHolder {
}
