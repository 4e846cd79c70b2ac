/*
 * Adds nothing; everything it holds is inherited from NumberedLocalizedValues.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

public class Message extends NumberedLocalizedValues {
}
