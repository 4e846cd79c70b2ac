/*
 * Declares an empty final class with no constants or members.
 */
package lt.lanlelin.luminor.utils;

public final class Constants {
}
