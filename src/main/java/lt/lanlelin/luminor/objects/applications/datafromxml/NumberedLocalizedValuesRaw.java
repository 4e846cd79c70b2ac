/*
 * Same XML shape as NumberedLocalizedValues but with no lookups. The number attribute is kept as
 * an unparsed String, and both the attribute and the inline Value list are mapped as required.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class NumberedLocalizedValuesRaw {
    
    @ElementList(entry = "Value", inline = true) private ArrayList<LocalizedText> values;
    
    @Attribute(name = "number") private String number;
    
    public String getNumber() {
        return number;
    }
    
    public ArrayList<LocalizedText> getValues() {
        return values;
    }
    
    public void setNumber(String number) {
        this.number = number;
    }
    
    public void setValues(ArrayList<LocalizedText> values) {
        this.values = values;
    }
}
