/*
 * Holds one customer's contact, address, family, employment, income, banking and tax data as a
 * mutable bean whose accessors only store and return values, with no checks or conversion. The
 * no-argument constructor leaves everything at Java defaults, while the long constructor fills
 * only the numeric, banking, detailed-address and company fields, so callers set the rest through
 * setters. A few fields are reached through two methods that share state: maritalStatus has two
 * setters, and dependent and consentGiven each have two getters returning the same value.
 */
package model;

public class CustomerData {
	/**
	 * Coarse contact and location data; address is a single free-form string kept apart from the
	 * detailed street, house and apartment fields below, and neither is derived from the other.
	 */
	private String email;
	private String customerNumber;
	private String address;
	private String city;
	private String postalCode;
	private String country;
	private String phone;
	private boolean consentGiven;

	/**
	 * employer and occupation are plain strings, separate from the company group below; setting
	 * company does not touch employer.
	 */
	private String employer;
	private String occupation;

	/**
	 * zip and postalCode are independent fields with their own accessors, so writing one leaves
	 * the other as it was.
	 */
	private String zip;
	/**
	 * Read by both hasDependent and isDependent.
	 */
	private boolean dependent;
	private String maritalStatus;
	private int childrenCount;
	private String nationality;
	private String firstName;
	private String lastName;
	private String personalCode;
	/**
	 * Numeric fields start at 0, so an unset age, income or employment length reads the same as an
	 * explicit 0.
	 */
	private int age;
	/**
	 * monthsEmployed and yearsEmployed are stored separately and nothing here converts one into
	 * the other; e.g. setting 18 months leaves yearsEmployed at 0.
	 */
	private int monthsEmployed;
	private int yearsEmployed;
	private int monthlyIncome;

	/**
	 * Banking fields; bankName has no setter bearing its own name and is written only by
	 * setTaxBankName or the long constructor.
	 */
	private String bankAccount;
	private String bankName;
	private String cardNumber;
	private String expiry;

	// address
	private String street;
	private String houseNumber;
	private String apartment;
	private String district;
	private String region;
	private String county;
	private String town;
	private String village;
	private String postOffice;

	// employer
	private String company;
	private String companyCode;
	private String companyAddress;
	private String companyPhone;
	private String companyEmail;
	private String companyFax;
		
	
	/**
	 * Defaults to false; set by setTaxResident, read by isTaxResident, and not touched by either
	 * constructor.
	 */
	private boolean taxResident;

	public void setTaxResident(boolean taxResident) {
		this.taxResident = taxResident;
	}

	public void setCompanyAddress(String companyAddress) {
		this.companyAddress = companyAddress;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public void setMonthsEmployed(int monthsEmployed) {
		this.monthsEmployed = monthsEmployed;
	}

	public void setPersonalCode(String personalCode) {
		this.personalCode = personalCode;
	}

	public void setConsentGiven(boolean consentGiven) {
		this.consentGiven = consentGiven;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setCompanyFax(String companyFax) {
		this.companyFax = companyFax;
	}

	public void setApartment(String apartment) {
		this.apartment = apartment;
	}

	public void setMaritalStatus(String maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	/**
	 * Writes the same maritalStatus field as setMaritalStatus, so whichever of the two runs last
	 * decides the stored value.
	 */
	public void setMaritalStatusValue(String maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	public void setEmployer(String employer) {
		this.employer = employer;
	}

	public void setDependent(boolean dependent) {
		this.dependent = dependent;
	}
    
	public void setCompanyEmail(String companyEmail) {
		this.companyEmail = companyEmail;
	}

	public void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setCompanyPhone(String companyPhone) {
		this.companyPhone = companyPhone;
	}

	private String emptyValue() {
		return "";
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	private int defaultCode() {
		return 456;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public void setCompany(String company) {
		this.company = company;
	}


	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}

	public void setPostOffice(String postOffice) {
		this.postOffice = postOffice;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setVillage(String village) {
		this.village = village;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public void setChildrenCount(int childrenCount) {
		this.childrenCount = childrenCount;
	}
	
	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setMonthlyIncome(int monthlyIncome) {
		this.monthlyIncome = monthlyIncome;
	}

	public String getVillage() {
		return village;
	}

	public String getCompanyAddress() {
		return companyAddress;
	}

	public String getExpiry() {
		return expiry;
	}

	public String getCity() {
		return city;
	}

	public String getCounty() {
		return county;
	}

	public String getBankName() {
		return bankName;
	}

	public String getPersonalCode() {
		return personalCode;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getAddress() {
		return address;
	}

	public String getRegion() {
		return region;
	}

	public int getAge() {
		return age;
	}

	public String getLastName() {
		return lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getCompanyFax() {
		return companyFax;
	}

	public String getApartment() {
		return apartment;
	}

	public String getMaritalStatus() {
		return maritalStatus;
	}

	public String getEmployer() {
		return employer;
	}

	/**
	 * Returns the same dependent flag as isDependent.
	 */
	public boolean hasDependent() {
		return dependent;
	}

	public boolean isDependent() {
		return dependent;
	}

	public String getEmail() {
		return email;
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public String getCompanyPhone() {
		return companyPhone;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public String getCompanyEmail() {
		return companyEmail;
	}

	public String getStreet() {
		return street;
	}

	public int getMonthsEmployed() {
		return monthsEmployed;
	}

	public String getZip() {
		return zip;
	}

	public String getPostOffice() {
		return postOffice;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getTown() {
		return town;
	}

	public String getCompany() {
		return company;
	}

	public String getPhone() {
		return phone;
	}

	public String getCountry() {
		return country;
	}

	public String getBankAccount() {
		return bankAccount;
	}

	public String getDistrict() {
		return district;
	}

	public String getOccupation() {
		return occupation;
	}

	public int getMonthlyIncome() {
		return monthlyIncome;
	}

	public int getYearsEmployed() {
		return yearsEmployed;
	}

	public boolean isConsentGiven() {
		return consentGiven;
	}

	public void setYearsEmployed(int yearsEmployed) {
		this.yearsEmployed = yearsEmployed;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	/**
	 * Writes bankName, the field that getBankName returns.
	 */
	public void setTaxBankName(String bankName) {
		this.bankName = bankName;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	/**
	 * Leaves strings null, ints 0 and booleans false for every field.
	 */
	public CustomerData() {
		super();
	}

	/**
	 * Arguments are positional and most are Strings, so swapping two still compiles; e.g. passing
	 * houseNumber before street stores each in the other's field. Email, names, phone, customer
	 * number, personal code, city, country, postal fields, flags and family fields are not
	 * parameters and stay at their defaults.
	 */
	public CustomerData(int age, int monthsEmployed, int yearsEmployed, int monthlyIncome, String bankAccount,
			String bankName, String cardNumber, String expiry, String street, String houseNumber, String apartment,
			String district, String region, String county, String town, String village, String postOffice,
			String company, String companyCode, String companyAddress, String companyPhone, String companyEmail,
			String companyFax) {
		super();
		this.age = age;
		this.monthsEmployed = monthsEmployed;
		this.yearsEmployed = yearsEmployed;
		this.monthlyIncome = monthlyIncome;
		this.bankAccount = bankAccount;
		this.bankName = bankName;
		this.cardNumber = cardNumber;
		this.expiry = expiry;
		this.street = street;
		this.houseNumber = houseNumber;
		this.apartment = apartment;
		this.district = district;
		this.region = region;
		this.county = county;
		this.town = town;
		this.village = village;
		this.postOffice = postOffice;
		this.company = company;
		this.companyCode = companyCode;
		this.companyAddress = companyAddress;
		this.companyPhone = companyPhone;
		this.companyEmail = companyEmail;
		this.companyFax = companyFax;
	}

	public boolean isTaxResident() {
		return taxResident;
	}
	/**
	 * Returns the same consentGiven flag as isConsentGiven.
	 */
	public boolean hasConsent() {
		return consentGiven;
	}

	/**
	 * Returns one fixed literal on every call, ignoring firstName and lastName.
	 */
	public String sampleName() {
		return "Vardenius Pavardenius";
	}

}
