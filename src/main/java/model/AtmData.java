/*
 * Plain mutable holder, filled through setters and read through getters, with no validation or
 * conversion: every value stays the text it was given. The identifying fields start as null, while
 * the fourteen opening-hour fields start as "".
 */
package model;

/**
 * One ATM record of the map feed as read: id, name, city, address, type code, coordinates x and y
 * (latitude and longitude as text) and opening hours per weekday. Days the feed leaves out stay "".
 */
public class AtmData {

    /**
     * Null until setId is called. The same holds for every field up to y, since none of them has
     * an initializer.
     */
    private String id;
    private String name;
    private String city;
    private String address;
    private String typeCode;
    /**
     * Kept as strings, so any parsing into numbers happens wherever the coordinates are read.
     */
    private String x;
    private String y;
    /**
     * Each weekday is a From/To pair. A day whose setters are never called reads "" rather than
     * null.
     */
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

    /**
     * Getters return the stored reference as it is; nothing is copied or replaced by a default on
     * read.
     */
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    /**
     * Returned as stored; mapping the code to a type is left to whoever reads this object.
     */
    public String getTypeCode() { return typeCode; }
    public void setTypeCode(String typeCode) { this.typeCode = typeCode; }
    public String getX() { return x; }
    public void setX(String x) { this.x = x; }
    public String getY() { return y; }
    public void setY(String y) { this.y = y; }
    /**
     * Setters overwrite without any check, so passing null replaces the "" default with null.
     */
    public String getMondayFrom() { return mondayFrom; }
    public void setMondayFrom(String mondayFrom) { this.mondayFrom = mondayFrom; }
    public String getMondayTo() { return mondayTo; }
    public void setMondayTo(String mondayTo) { this.mondayTo = mondayTo; }
    public String getTuesdayFrom() { return tuesdayFrom; }
    public void setTuesdayFrom(String tuesdayFrom) { this.tuesdayFrom = tuesdayFrom; }
    public String getTuesdayTo() { return tuesdayTo; }
    public void setTuesdayTo(String tuesdayTo) { this.tuesdayTo = tuesdayTo; }
    public String getWednesdayFrom() { return wednesdayFrom; }
    public void setWednesdayFrom(String wednesdayFrom) { this.wednesdayFrom = wednesdayFrom; }
    public String getWednesdayTo() { return wednesdayTo; }
    public void setWednesdayTo(String wednesdayTo) { this.wednesdayTo = wednesdayTo; }
    public String getThursdayFrom() { return thursdayFrom; }
    public void setThursdayFrom(String thursdayFrom) { this.thursdayFrom = thursdayFrom; }
    public String getThursdayTo() { return thursdayTo; }
    public void setThursdayTo(String thursdayTo) { this.thursdayTo = thursdayTo; }
    public String getFridayFrom() { return fridayFrom; }
    public void setFridayFrom(String fridayFrom) { this.fridayFrom = fridayFrom; }
    public String getFridayTo() { return fridayTo; }
    public void setFridayTo(String fridayTo) { this.fridayTo = fridayTo; }
    public String getSaturdayFrom() { return saturdayFrom; }
    public void setSaturdayFrom(String saturdayFrom) { this.saturdayFrom = saturdayFrom; }
    public String getSaturdayTo() { return saturdayTo; }
    public void setSaturdayTo(String saturdayTo) { this.saturdayTo = saturdayTo; }
    public String getSundayFrom() { return sundayFrom; }
    public void setSundayFrom(String sundayFrom) { this.sundayFrom = sundayFrom; }
    public String getSundayTo() { return sundayTo; }
    public void setSundayTo(String sundayTo) { this.sundayTo = sundayTo; }
}
