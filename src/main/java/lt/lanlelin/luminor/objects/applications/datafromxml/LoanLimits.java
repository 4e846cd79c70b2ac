/*
 * Amount and term limits for one loan type, read from eight required integer elements; a missing
 * element makes deserialization fail. Each dimension has a minimum, maximum, step and default.
 * Nothing here checks that a default lies within its range or that a step is positive.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class LoanLimits {
	
	/**
	 * The fields are boxed and setters accept null, so callers that unbox a getter's result must
	 * allow for null set after parsing.
	 */
	@Element ( name="MinAmount" )
	private Integer minAmount;
	
	@Element ( name="MaxAmount" )
	private Integer maxAmount;
	
	@Element ( name="AmountStep" )
	private Integer amountStep;
	
	@Element ( name="AmountDefault" )
	private Integer amountDefault;
	
	@Element ( name="MinTerm" )
	private Integer minTerm;
	
	@Element ( name="MaxTerm" )
	private Integer maxTerm;
	
	/**
	 * Term values are read and stored apart from the amount values; no field links the two.
	 */
	@Element ( name="TermStep" )
	private Integer termStep;
	
	@Element ( name="TermDefault" )
	private Integer termDefault;

	public Integer getAmountDefault() {
		return amountDefault;
	}

	public Integer getAmountStep() {
		return amountStep;
	}

	public Integer getMaxAmount() {
		return maxAmount;
	}

	public Integer getMaxTerm() {
		return maxTerm;
	}

	public Integer getMinAmount() {
		return minAmount;
	}

	public Integer getMinTerm() {
		return minTerm;
	}

	public Integer getTermDefault() {
		return termDefault;
	}

	public Integer getTermStep() {
		return termStep;
	}

	public void setAmountDefault(Integer amountDefault) {
		this.amountDefault = amountDefault;
	}

	public void setAmountStep(Integer amountStep) {
		this.amountStep = amountStep;
	}

	public void setMaxAmount(Integer maxAmount) {
		this.maxAmount = maxAmount;
	}

	public void setMaxTerm(Integer maxTerm) {
		this.maxTerm = maxTerm;
	}

	public void setMinAmount(Integer minAmount) {
		this.minAmount = minAmount;
	}

	public void setMinTerm(Integer minTerm) {
		this.minTerm = minTerm;
	}

	public void setTermDefault(Integer termDefault) {
		this.termDefault = termDefault;
	}

	public void setTermStep(Integer termStep) {
		this.termStep = termStep;
	}
	

}
