/*
 * Definitions of each field on the loan application form, bound by Simple XML with one child
 * element per field. Six fields are required and make the read fail if their element is missing.
 * The other seven are optional and stay null when absent, so callers must null-check them before
 * use.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A non-strict root: child elements not declared below are ignored instead of failing the read.
 */
@Root(strict = false)
public class ApplicationData2 {

    /**
     * Optional: when LoanType is absent this stays null.
     */
    @Element(name = "LoanType", required = false) private LabeledData loanType;
    /**
     * Required, as are FamilyIncome, FamilyLiabilities, Education, WorkContractType and
     * RealEstateStatus below, because required defaults to true; a missing element aborts
     * deserialization.
     */
    @Element(name = "Amount") private AmountBlock amount;
    /**
     * The time frame may come as a select page, as free input, as both or as neither, so each of
     * the two getters can return null independently.
     */
    @Element(name = "TimeFrameSelect", required = false) private ContentPage timeFrameSelect;
    @Element(name = "TimeFrameInput", required = false) private ContentWithLabels timeFrameInput;
    @Element(name = "FamilyIncome") private FamilyIncome familyIncome;
    @Element(name = "FamilyLiabilities") private FamilyLiabilities familyLiabilities;
    @Element(name = "Education") private Education education;
    @Element(name = "WorkContractType") private DataPage workContractType;
    @Element(name = "RealEstateStatus") private DataWithLabels realEstateStatus;
    /**
     * CommunicationMethod, PhoneNumber, Email and Confirmation are all optional and stay null when
     * their elements are missing.
     */
    @Element(name = "CommunicationMethod", required = false) private CommunicationMethod communicationMethod;
    @Element(name = "PhoneNumber", required = false) private LabelsAndPlaceholder phoneNumber;
    @Element(name = "Email", required = false) private Email email;
    @Element(name = "Confirmation", required = false) private Confirmation confirmation;

    public AmountBlock getAmount() {
        return amount;
    }

    public CommunicationMethod getCommunicationMethod() {
        return communicationMethod;
    }

    public Confirmation getConfirmation() {
        return confirmation;
    }

    public Education getEducation() {
        return education;
    }

    public Email getEmail() {
        return email;
    }

    public FamilyIncome getFamilyIncome() {
        return familyIncome;
    }

    public FamilyLiabilities getFamilyLiabilities() {
        return familyLiabilities;
    }

    public LabeledData getLoanType() {
        return loanType;
    }

    public LabelsAndPlaceholder getPhoneNumber() {
        return phoneNumber;
    }

    public DataWithLabels getRealEstateStatus() {
        return realEstateStatus;
    }

    public ContentWithLabels getTimeFrameInput() {
        return timeFrameInput;
    }

    public ContentPage getTimeFrameSelect() {
        return timeFrameSelect;
    }

    public DataPage getWorkContractType() {
        return workContractType;
    }

    /**
     * Setters replace the parsed value without any check, so a field that the XML marks as
     * required can still be set to null here.
     */
    public void setAmount(AmountBlock amount) {
        this.amount = amount;
    }

    public void setCommunicationMethod(CommunicationMethod communicationMethod) {
        this.communicationMethod = communicationMethod;
    }

    public void setConfirmation(Confirmation confirmation) {
        this.confirmation = confirmation;
    }

    public void setEducation(Education education) {
        this.education = education;
    }

    public void setEmail(Email email) {
        this.email = email;
    }

    public void setFamilyIncome(FamilyIncome familyIncome) {
        this.familyIncome = familyIncome;
    }

    public void setFamilyLiabilities(FamilyLiabilities familyLiabilities) {
        this.familyLiabilities = familyLiabilities;
    }

    public void setLoanType(LabeledData loanType) {
        this.loanType = loanType;
    }

    public void setPhoneNumber(LabelsAndPlaceholder phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setRealEstateStatus(DataWithLabels realEstateStatus) {
        this.realEstateStatus = realEstateStatus;
    }

    public void setTimeFrameInput(ContentWithLabels timeFrameInput) {
        this.timeFrameInput = timeFrameInput;
    }

    public void setTimeFrameSelect(ContentPage timeFrameSelect) {
        this.timeFrameSelect = timeFrameSelect;
    }

    public void setWorkContractType(DataPage workContractType) {
        this.workContractType = workContractType;
    }
}
