/*
 * Holds the raw numeric loan inputs, including an integer-coded education value, in boxed Integer
 * fields with plain accessors.
 */
package model;

public class LoanFigures {
	/**
	 * Boxed fields start null under the no-arg constructor; every getter except getAmount returns
	 * int and throws NullPointerException when it unboxes a field not yet set.
	 */
	private Integer amount;
	private Integer timeFrame;
	private Integer familyIncome;
	private Integer familyLiabilities;
	private Integer education;

	public LoanFigures(int amount, int timeFrame, int familyIncome, int familyLiabilities, int education) {
		this.amount = amount;
		this.timeFrame = timeFrame;
		this.familyIncome = familyIncome;
		this.familyLiabilities = familyLiabilities;
		this.education = education;
	}

	public int getTimeFrame() {
		return timeFrame;
	}

	public int getFamilyLiabilities() {
		return familyLiabilities;
	}

	public int getEducation() {
		return education;
	}

	public Integer getAmount() {
		return amount;
	}

	public int getFamilyIncome() {
		return familyIncome;
	}

	public void setTimeFrame(int timeFrame) {
		this.timeFrame = timeFrame;
	}

	public void setFamilyLiabilities(int familyLiabilities) {
		this.familyLiabilities = familyLiabilities;
	}

	public void setEducation(int education) {
		this.education = education;
	}

	/**
	 * The only setter taking an Integer, so amount alone can be reset to null.
	 */
	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public void setFamilyIncome(int familyIncome) {
		this.familyIncome = familyIncome;
	}

	/**
	 * Leaves all five fields null.
	 */
	public LoanFigures() {
	}

}
