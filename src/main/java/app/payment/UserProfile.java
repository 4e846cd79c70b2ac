package app.payment;

/**
 * One promo banner: id (phone), title (lastName), type (email, "internal" or "external"), created
 * and updated dates (firstName, middleName), description (address), link (city), language (region),
 * image URL (postalCode), local image file (country) and whether the caption shows (subscribed).
 */
public class UserProfile {

    private String phone;
    private String lastName;
    private String email;
    private String firstName;
    private String middleName;
    private String address;
    private String city;
    private String postalCode;
    private String region;
    private String country;
    private boolean subscribed;

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getMiddleName() { return middleName; }
    public void setMiddleName(String middleName) { this.middleName = middleName; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public boolean isSubscribed() { return subscribed; }
    public void setSubscribed(boolean subscribed) { this.subscribed = subscribed; }
}
