/*
 * Holds no members; the private constructor prevents any instantiation.
 */
package lt.lanlelin.luminor.storage;

public final class StorageUtils {
    private StorageUtils() {}
}
