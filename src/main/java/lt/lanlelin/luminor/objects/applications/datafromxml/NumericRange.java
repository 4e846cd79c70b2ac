/*
 * Numeric input settings read from XML: default value, minimum, maximum and step. Each is optional
 * and null when its element is missing. No ordering between min, max and the default is enforced
 * here, so callers must handle nulls and check ranges themselves.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class NumericRange {
    
    /**
     * Boxed Integer fields, so a missing element yields null rather than 0. Unboxing one without a
     * check throws NullPointerException.
     */
    @Element(name = "DefaultValue", required = false) private Integer defaultValue;
    @Element(name = "Min", required = false) private Integer min;
    @Element(name = "Max", required = false) private Integer max;
    @Element(name = "Step", required = false) private Integer step;
    
    public Integer getDefaultValue() {
        return defaultValue;
    }
    
    public Integer getMax() {
        return max;
    }
    
    public Integer getMin() {
        return min;
    }
    
    public Integer getStep() {
        return step;
    }
    
    public void setDefaultValue(Integer defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    public void setMax(Integer max) {
        this.max = max;
    }
    
    public void setMin(Integer min) {
        this.min = min;
    }
    
    public void setStep(Integer step) {
        this.step = step;
    }
}
