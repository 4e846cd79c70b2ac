/*
 * Adds nothing; everything it holds is inherited from LoanProductBase.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

public class SettingsBlock extends LoanProductBase {
}
