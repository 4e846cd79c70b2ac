/*
 * An empty final class that cannot be subclassed and declares no members.
 */
package lt.lanlelin.luminor.utils;

public final class EmptyPlaceholder {

}
