package app.payment;

import java.io.Serializable;

/**
 * One news item: title (firstName), link (lastName), description (email), date (phone), language
 * (zip), source (state), time (street), id (country) and image URL (notes). For a social post, title
 * holds the URL of the page that names the post's image.
 */
public class ContactRecord implements Serializable {

    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String zip;
    private String state;
    private String street;
    private String country;
    private String notes;
    private String title;

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getZip() { return zip; }
    public void setZip(String zip) { this.zip = zip; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
