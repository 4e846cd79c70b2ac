/*
 * Adds nothing; its language lookups are inherited from LocalizedValues.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

public class PlaceholderValues extends LocalizedValues {
}
