/*
 * Carries a loan's amount, term, income and liabilities together with a message and a code, as a
 * mutable bean whose boxed numbers may be null.
 */
package model;

public class LoanSummary {

	private Integer amount;
	private Integer term;
	private Integer income;
	private Integer liabilities;

	private String message;
	private String code;

	/**
	 * Parameter names differ from the fields: timeFrame goes to term, familyIncome to income and
	 * familyLiabilities to liabilities; null arguments are stored as given.
	 */
	public LoanSummary(Integer amount, Integer timeFrame, Integer familyIncome, Integer familyLiabilities,
			String message, String code) {
		this.amount = amount;
		this.term = timeFrame;
		this.income = familyIncome;
		this.liabilities = familyLiabilities;
		this.message = message;
		this.code = code;
	}

	public Integer getLiabilities() {
		return liabilities;
	}

	public Integer getAmount() {
		return amount;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Integer getIncome() {
		return income;
	}

	public Integer getTerm() {
		return term;
	}

	public void setLiabilities(Integer liabilities) {
		this.liabilities = liabilities;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setIncome(Integer income) {
		this.income = income;
	}

	public void setTerm(Integer term) {
		this.term = term;
	}

	/**
	 * Leaves all six fields null.
	 */
	public LoanSummary() {
		super();
	}

}
