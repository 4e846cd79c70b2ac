/*
 * Builds a loan application request whose field names are pinned to JSON keys by Gson
 * @SerializedName annotations. The constructor turns the four money and term numbers into strings
 * with unit suffixes, copies the other arguments unchanged and sets cif to empty. There are no
 * accessors, so the values leave the object through reflective serialization.
 */
package model;

import com.google.gson.annotations.SerializedName;

import app.user.AppUserSettings;

public class LoanApplication {
	/**
	 * Evaluated once as each instance is created, before the constructor body runs, so a later
	 * change of the app language does not alter an existing application.
	 */
	@SerializedName("language")
	private String language = AppUserSettings.getInstance().getCurrentLanguageCode(true);

	@SerializedName("loanType")
	private String loanType;

	@SerializedName("amount")
	private String amount;
	@SerializedName("timeFrame")
	private String timeFrame;
	@SerializedName("familyIncome")
	private String familyIncome;
	@SerializedName("familyLiabilities")
	private String familyLiabilities;
	@SerializedName("education")
	private String education;

	@SerializedName("workContractType")
	private boolean workContractType;
	@SerializedName("realEstateStatus")
	private boolean realEstateStatus;

	@SerializedName("communicationMethod")
	private String communicationMethod;
	@SerializedName("phoneNumber")
	private String phoneNumber;
	@SerializedName("email")
	private String email;

	@SerializedName("confirmation")
	private boolean confirmation;

	@SerializedName("cif")
	private String cif;
	@SerializedName("customerID")
	private int customerID;
	@SerializedName("fullName")
	private String fullName;
	@SerializedName("applicationType")
	private String applicationType;
	@SerializedName("applicationMachineName")
	private String applicationMachineName;
	@SerializedName("token")
	private String token;

	public LoanApplication(String loanType, int amount, int timeFrame, int familyIncome, int familyLiabilities,
			String education, boolean workContractType, boolean realEstateStatus,
			String communicationMethod, String phoneNumber, String email, boolean confirmation,
			String applicationType, int customerID, String fullName, String applicationMachineName,
			String token) {
		this.loanType = loanType;
		// Example: amount 5000 gives "5000 Eur", timeFrame 24 gives "24 m." and a negative income
		// of -200 gives "-200 Eur"; there is no rounding or formatting beyond Integer.toString.
		this.amount = Integer.toString(amount) + " Eur";
		this.timeFrame = Integer.toString(timeFrame) + " m.";
		this.familyIncome = Integer.toString(familyIncome) + " Eur";
		this.familyLiabilities = Integer.toString(familyLiabilities) + " Eur";
		this.education = education;
		this.workContractType = workContractType;
		this.realEstateStatus = realEstateStatus;
		this.communicationMethod = communicationMethod;
		this.phoneNumber = phoneNumber;
		this.email = email;
		this.confirmation = confirmation;
		this.cif = "";
		this.customerID = customerID;
		this.fullName = fullName;
		this.applicationType = applicationType;
		this.applicationMachineName = applicationMachineName;
		this.token = token;
	}
}
