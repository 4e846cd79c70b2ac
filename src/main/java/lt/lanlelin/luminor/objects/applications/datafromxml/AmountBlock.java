/*
 * Loan amount field read from XML: required labels and an optional numeric range for the value.
 * Unknown child elements are skipped because the root is non-strict.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AmountBlock {
    
    /**
     * Null when the Data element is absent, so there are then no default, bounds or step.
     */
    @Element(name = "Data", required = false) private NumericRange data;
    @Element(name = "Labels") private Labels labels;
    
    public NumericRange getData() {
        return data;
    }
    
    public Labels getLabels() {
        return labels;
    }
    
    public void setData(NumericRange data) {
        this.data = data;
    }
    
    public void setLabels(Labels labels) {
        this.labels = labels;
    }
}
