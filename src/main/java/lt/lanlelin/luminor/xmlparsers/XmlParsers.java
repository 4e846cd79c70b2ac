/*
 * Declares XmlParsers, a final class with no fields or methods of its own.
 */
package lt.lanlelin.luminor.xmlparsers;

public final class XmlParsers {
}
