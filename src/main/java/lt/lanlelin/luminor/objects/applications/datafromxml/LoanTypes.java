package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class LoanTypes {
	
	@Element(name="RealEstatePurchaseOrRepair")
	private RealEstateLimits realEstatePurchaseOrRepair;
	
	@Element(name="ConsumptionNeeds")
	private ConsumptionLimits consumptionNeeds;
	
	@Element(name="CarPurchase")
	private CarLimits carPurchase;

	public CarLimits getCarPurchase() {
		return carPurchase;
	}

	public ConsumptionLimits getConsumptionNeeds() {
		return consumptionNeeds;
	}

	public RealEstateLimits getRealEstatePurchaseOrRepair() {
		return realEstatePurchaseOrRepair;
	}

	public void setCarPurchase(CarLimits carPurchase) {
		this.carPurchase = carPurchase;
	}

	public void setConsumptionNeeds(ConsumptionLimits consumptionNeeds) {
		this.consumptionNeeds = consumptionNeeds;
	}

	public void setRealEstatePurchaseOrRepair(
			RealEstateLimits realEstatePurchaseOrRepair) {
		this.realEstatePurchaseOrRepair = realEstatePurchaseOrRepair;
	}
	

}
