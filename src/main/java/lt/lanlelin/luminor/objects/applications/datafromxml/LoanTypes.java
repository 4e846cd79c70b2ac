/*
 * Limits for three loan purposes, each a required element with its own limits type; real-estate
 * limits use RealEstateLimits, which adds nothing to LoanLimits. A missing purpose element fails
 * the parse, while extra child elements are skipped because strict is false.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class LoanTypes {
	
	@Element(name="RealEstatePurchaseOrRepair")
	private RealEstateLimits realEstatePurchaseOrRepair;
	
	@Element(name="ConsumptionNeeds")
	private BaseLoanLimits consumptionNeeds;
	
	@Element(name="CarPurchase")
	private ExtendedLoanLimits carPurchase;

	public ExtendedLoanLimits getCarPurchase() {
		return carPurchase;
	}

	public BaseLoanLimits getConsumptionNeeds() {
		return consumptionNeeds;
	}

	public RealEstateLimits getRealEstatePurchaseOrRepair() {
		return realEstatePurchaseOrRepair;
	}

	public void setCarPurchase(ExtendedLoanLimits carPurchase) {
		this.carPurchase = carPurchase;
	}

	public void setConsumptionNeeds(BaseLoanLimits consumptionNeeds) {
		this.consumptionNeeds = consumptionNeeds;
	}

	public void setRealEstatePurchaseOrRepair(
			RealEstateLimits realEstatePurchaseOrRepair) {
		this.realEstatePurchaseOrRepair = realEstatePurchaseOrRepair;
	}
	

}
