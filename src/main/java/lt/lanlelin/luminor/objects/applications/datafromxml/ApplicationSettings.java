/*
 * Settings read from XML: an InfoBlock with a heading and text, and a LoanApplications block with
 * one entry per loan product. Both elements are required, so deserialization fails if either is
 * missing.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class ApplicationSettings {

    @Element(name = "InfoBlock") private InfoBlock infoBlock;
    @Element(name = "Applications") private LoanApplications applications;

    public LoanApplications getApplications() {
        return applications;
    }

    public InfoBlock getInfoBlock() {
        return infoBlock;
    }

    public void setInfoBlock(InfoBlock infoBlock) {
        this.infoBlock = infoBlock;
    }
}
