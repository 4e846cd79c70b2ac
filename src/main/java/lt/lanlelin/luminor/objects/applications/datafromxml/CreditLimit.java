/*
 * Credit limit product that adds nothing to the fields it inherits from LoanProductBase.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

public class CreditLimit extends LoanProductBase {
    
}
