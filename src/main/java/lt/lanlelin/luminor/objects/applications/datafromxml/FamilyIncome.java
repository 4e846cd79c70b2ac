/*
 * Family income field read from XML: required labels and placeholder, plus an optional
 * NumericRange with the default, bounds and step. AmountBlock uses the same range type. getData
 * returns null when the Data element is absent.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class FamilyIncome {

    @Element(name = "Data", required = false) private NumericRange data;
    @Element(name = "Labels") private Labels labels;
    @Element(name = "Placeholder") private PlaceholderValues placeholder;

    public NumericRange getData() {
        return data;
    }

    public Labels getLabels() {
        return labels;
    }

    public PlaceholderValues getPlaceholder() {
        return placeholder;
    }

    public void setData(NumericRange data) {
        this.data = data;
    }

    public void setLabels(Labels labels) {
        this.labels = labels;
    }

    public void setPlaceholder(PlaceholderValues placeholder) {
        this.placeholder = placeholder;
    }
}
