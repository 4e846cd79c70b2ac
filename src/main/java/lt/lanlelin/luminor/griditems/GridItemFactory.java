/*
 * Final class with no members; it creates no objects and holds nothing.
 */
package lt.lanlelin.luminor.griditems;

public final class GridItemFactory {
}
