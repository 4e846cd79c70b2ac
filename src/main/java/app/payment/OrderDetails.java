/*
 * Holds one branch record of the map feed as strings, written through setters named for other data
 * and read back through branch-named getters. Each setter only assigns its field, so a repeated
 * call keeps the last value, and nothing is parsed or checked. Code that fills an instance must
 * use the setter mapped to each feed code, because the setter names do not say which field they
 * fill.
 */
package app.payment;

/**
 * One branch record of the map feed as read. The feed's codes come in through the setters
 * (x1 setMerchantId, x2 setOrderId, x3 setAppVersion, x4 setCurrency, x5 setAmount,
 * x6 setDescription, x11 setBranch; the point's x and y through setToken and setSignature; weekday
 * 1..7 hours in pairs from setCustomerName/setCustomerEmail to setDeviceName/setAppBuild) and go out
 * through the branch getters: id, name, town (city), emailAddress (post code), streetAddress,
 * phoneNumber, typeCode, x, y and the days. Days the feed leaves out stay "".
 */
public class OrderDetails {

    /**
     * The nine non-day fields have no initializer, so their getters return null until they are
     * set, unlike the day fields.
     */
    private String id;
    private String name;
    private String town;
    private String emailAddress;
    private String streetAddress;
    private String phoneNumber;
    private String typeCode;
    /**
     * The point's coordinates stay as the feed's text; nothing here converts them to numbers.
     */
    private String x;
    private String y;
    private String mondayFrom = "";
    private String mondayTo = "";
    private String tuesdayFrom = "";
    private String tuesdayTo = "";
    private String wednesdayFrom = "";
    private String wednesdayTo = "";
    private String thursdayFrom = "";
    private String thursdayTo = "";
    private String fridayFrom = "";
    private String fridayTo = "";
    private String saturdayFrom = "";
    private String saturdayTo = "";
    private String sundayFrom = "";
    private String sundayTo = "";

    public void setMerchantId(String value) { this.id = value; }
    public void setOrderId(String value) { this.name = value; }
    /**
     * setAppVersion fills town, the city the record belongs to.
     */
    public void setAppVersion(String value) { this.town = value; }
    /**
     * setCurrency stores the post code that getEmailAddress returns: after setCurrency("01100"),
     * getEmailAddress() gives "01100".
     */
    public void setCurrency(String value) { this.emailAddress = value; }
    public void setAmount(String value) { this.streetAddress = value; }
    public void setDescription(String value) { this.phoneNumber = value; }
    public void setBranch(String value) { this.typeCode = value; }
    public void setToken(String value) { this.x = value; }
    public void setSignature(String value) { this.y = value; }
    /**
     * Day setters come in pairs, opening time first and closing time second: setCustomerName and
     * setCustomerEmail fill Monday, setCustomerPhone and setAddress fill Tuesday, setCity and
     * setRegion fill Wednesday, and setPostalCode and setCountry fill Thursday.
     */
    public void setCustomerName(String value) { this.mondayFrom = value; }
    public void setCustomerEmail(String value) { this.mondayTo = value; }
    public void setCustomerPhone(String value) { this.tuesdayFrom = value; }
    public void setAddress(String value) { this.tuesdayTo = value; }
    public void setCity(String value) { this.wednesdayFrom = value; }
    public void setRegion(String value) { this.wednesdayTo = value; }
    public void setPostalCode(String value) { this.thursdayFrom = value; }
    public void setCountry(String value) { this.thursdayTo = value; }
    /**
     * setLanguage and setPlatform fill Friday, setOsVersion and setSaturdayTo fill Saturday, and
     * setDeviceName and setAppBuild fill Sunday.
     */
    public void setLanguage(String value) { this.fridayFrom = value; }
    public void setPlatform(String value) { this.fridayTo = value; }
    public void setOsVersion(String value) { this.saturdayFrom = value; }
    public void setSaturdayTo(String value) { this.saturdayTo = value; }
    public void setDeviceName(String value) { this.sundayFrom = value; }
    public void setAppBuild(String value) { this.sundayTo = value; }

    /**
     * Getters return fields as stored, so a day field whose setter was given null returns null
     * rather than "".
     */
    public String getId() { return id; }
    public String getName() { return name; }
    public String getTown() { return town; }
    public String getEmailAddress() { return emailAddress; }
    public String getStreetAddress() { return streetAddress; }
    public String getPhoneNumber() { return phoneNumber; }
    public String getTypeCode() { return typeCode; }
    public String getX() { return x; }
    public String getY() { return y; }
    public String getMondayFrom() { return mondayFrom; }
    public String getMondayTo() { return mondayTo; }
    public String getTuesdayFrom() { return tuesdayFrom; }
    public String getTuesdayTo() { return tuesdayTo; }
    public String getWednesdayFrom() { return wednesdayFrom; }
    public String getWednesdayTo() { return wednesdayTo; }
    public String getThursdayFrom() { return thursdayFrom; }
    public String getThursdayTo() { return thursdayTo; }
    public String getFridayFrom() { return fridayFrom; }
    public String getFridayTo() { return fridayTo; }
    public String getSaturdayFrom() { return saturdayFrom; }
    public String getSaturdayTo() { return saturdayTo; }
    public String getSundayFrom() { return sundayFrom; }
    public String getSundayTo() { return sundayTo; }
}
