/*
 * An empty final class with no fields, methods or constructors declared.
 */
package lt.lanlelin.luminor.xmlparsers;

public final class UnusedParserHolderB
{
}
