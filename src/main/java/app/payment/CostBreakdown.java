/*
 * Carries one currency row as ten strings, each stored and returned exactly as given, with no
 * parsing or checks. A getter returns "" for a field that was never set, and null only if null was
 * passed to its setter.
 */
package app.payment;

/**
 * One currency row: code (subtotal), Lithuanian and English titles (discount, handlingFee), unit
 * (quantity), active flag (shipping), cash sell and buy (shippingCost, totalCost), transfer sell and
 * buy (tax, serviceFee) and official rate (insuranceFee). Every field starts as "".
 */
public class CostBreakdown {

    private String subtotal = "";
    private String discount = "";
    private String handlingFee = "";
    private String quantity = "";
    /**
     * The active flag is stored as text, in whatever form it was given, and is not turned into a
     * boolean.
     */
    private String shipping = "";
    /**
     * Cash and transfer rates each come as a sell and buy pair of neighbouring fields:
     * shippingCost with totalCost, and tax with serviceFee.
     */
    private String shippingCost = "";
    private String totalCost = "";
    private String tax = "";
    private String serviceFee = "";
    private String insuranceFee = "";

    public String getSubtotal() { return subtotal; }
    public void setSubtotal(String subtotal) { this.subtotal = subtotal; }
    public String getDiscount() { return discount; }
    public void setDiscount(String discount) { this.discount = discount; }
    public String getHandlingFee() { return handlingFee; }
    public void setHandlingFee(String handlingFee) { this.handlingFee = handlingFee; }
    public String getQuantity() { return quantity; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public String getShipping() { return shipping; }
    public void setShipping(String shipping) { this.shipping = shipping; }
    public String getShippingCost() { return shippingCost; }
    public void setShippingCost(String shippingCost) { this.shippingCost = shippingCost; }
    public String getTotalCost() { return totalCost; }
    public void setTotalCost(String totalCost) { this.totalCost = totalCost; }
    public String getTax() { return tax; }
    public void setTax(String tax) { this.tax = tax; }
    public String getServiceFee() { return serviceFee; }
    public void setServiceFee(String serviceFee) { this.serviceFee = serviceFee; }
    public String getInsuranceFee() { return insuranceFee; }
    public void setInsuranceFee(String insuranceFee) { this.insuranceFee = insuranceFee; }
}
