/*
 * Confirmation step read from XML with three required children: labels, a ValueSet of text and an
 * Agreement element typed as PageSettings. Deserialization fails when any one of them is missing.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class Confirmation {

    @Element(name = "Labels") private Labels labels;
    @Element(name = "Text") private ValueSet text;
    @Element(name = "Agreement") private PageSettings agreement;

    public PageSettings getAgreement() {
        return agreement;
    }

    public Labels getLabels() {
        return labels;
    }

    public ValueSet getText() {
        return text;
    }

    public void setAgreement(PageSettings agreement) {
        this.agreement = agreement;
    }

    public void setLabels(Labels labels) {
        this.labels = labels;
    }

    public void setText(ValueSet text) {
        this.text = text;
    }
}
