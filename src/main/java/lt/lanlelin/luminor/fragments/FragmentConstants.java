/*
 * Declares the empty final class FragmentConstants, which has no members.
 */
package lt.lanlelin.luminor.fragments;

public final class FragmentConstants {}
