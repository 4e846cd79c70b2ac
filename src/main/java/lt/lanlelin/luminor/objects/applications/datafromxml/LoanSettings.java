/*
 * Both elements are optional. A missing Ratio leaves the primitive at 0.0, and a missing
 * LoanTypesSettings leaves null.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class LoanSettings {
	
	@Element ( name = "Ratio", required=false )
	private double ratio;
	
	@Element ( name = "LoanTypesSettings", required=false )
	private LoanTypes loanTypesSettings;

	public LoanTypes getLoanTypesSettings() {
		return loanTypesSettings;
	}

	public double getRatio() {
		return ratio;
	}

	public void setLoanTypesSettings(LoanTypes loanTypesSettings) {
		this.loanTypesSettings = loanTypesSettings;
	}

	/**
	 * The setter takes a float, widened to double, so a ratio set here keeps only float precision.
	 */
	public void setRatio(float ratio) {
		this.ratio = ratio;
	}
	

}
