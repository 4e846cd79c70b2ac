/*
 * Adds nothing; all its content comes from NumberedLocalizedValues.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

public class OptionItem extends NumberedLocalizedValues {
}
