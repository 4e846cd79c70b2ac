/*
 * Adds nothing; its eight required limit elements come from LoanLimits.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

public class RealEstateLimits extends LoanLimits {
}
