/*
 * One entry per loan product read from XML. Consumer credit and credit limit share the
 * LoanProductBase fields, while the mortgage loan and leasing entries are typed ApplicationInfo
 * and SettingsBlock.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class LoanApplications {
    
    /**
     * All four product elements are required, so the read fails unless each product is present in
     * the XML.
     */
    @Element(name = "ConsumerCredit") private ConsumerCredit consumerCredit;
    @Element(name = "CreditLimit") private CreditLimit creditLimit;
    @Element(name = "MortgageLoan") private ApplicationInfo mortgageLoan;
    @Element(name = "Leasing") private SettingsBlock leasing;
    
    public ConsumerCredit getConsumerCredit() {
        return consumerCredit;
    }
    
    public CreditLimit getCreditLimit() {
        return creditLimit;
    }
    
    public SettingsBlock getLeasing() {
        return leasing;
    }
    
    public ApplicationInfo getMortgageLoan() {
        return mortgageLoan;
    }
    
    public void setConsumerCredit(ConsumerCredit consumerCredit) {
        this.consumerCredit = consumerCredit;
    }
    
    public void setCreditLimit(CreditLimit creditLimit) {
        this.creditLimit = creditLimit;
    }
    
    public void setLeasing(SettingsBlock leasing) {
        this.leasing = leasing;
    }
    
    public void setMortgageLoan(ApplicationInfo mortgageLoan) {
        this.mortgageLoan = mortgageLoan;
    }
}
