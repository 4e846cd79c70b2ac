/*
 * LoanLimits subtype with a package-private no-argument constructor and no added members.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

public class ExtendedLoanLimits extends LoanLimits {
    
    ExtendedLoanLimits() {
    }
}
