/*
 * Adds nothing; preview text is looked up through inherited LocalizedValues methods.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

public class PreviewValues extends LocalizedValues {
}
