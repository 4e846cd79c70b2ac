/*
 * Adds nothing; its text lookups are inherited from LocalizedValues.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

public class ValueText extends LocalizedValues {
}
