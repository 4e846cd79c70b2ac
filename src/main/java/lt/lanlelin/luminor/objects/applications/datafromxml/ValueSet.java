/*
 * Adds nothing; its values and lookups are inherited from LocalizedValues.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

public class ValueSet extends LocalizedValues {
}
