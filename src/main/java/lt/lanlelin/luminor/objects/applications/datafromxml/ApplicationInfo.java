/*
 * Declares nothing of its own; everything it holds is inherited from LoanProductBase.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

public class ApplicationInfo extends LoanProductBase {
}
