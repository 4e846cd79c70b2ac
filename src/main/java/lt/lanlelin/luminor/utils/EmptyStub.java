/*
 * A final class with no members, so it carries no state at all.
 */
package lt.lanlelin.luminor.utils;

public final class EmptyStub {

}
