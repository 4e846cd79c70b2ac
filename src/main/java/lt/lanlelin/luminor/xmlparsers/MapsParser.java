/*
 * Turns an XML feed of locations into lists of Branch and Atm objects in one forward pass of a
 * pull parser. The section tags BANKKONTOR, MINIBANK and EIENDOMSKONTOR set branchType, which
 * stays in force for every later F element. Each F start tag opens an OrderDetails record, an
 * AtmData record or neither; its A, DAY and P children fill that record; the F end tag converts it
 * and appends the result. parse must run before getAtms and getBranches return lists; before that,
 * and after clear, both return null.
 */
package lt.lanlelin.luminor.xmlparsers;

import android.util.Xml;

import androidx.annotation.NonNull;

import atm.Atm;
import atm.AtmType;

import branch.Branch;
import branch.BranchType;

import java.time.DayOfWeek;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import lt.lanlelin.luminor.time.OpeningHours;
import lt.lanlelin.luminor.time.OpeningHours.DayOpenHours;

import model.AtmData;
import app.payment.OrderDetails;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapsParser {
    private static final String TAG = "MapsParser";

    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;

    /**
     * Section mode set by the last section start tag: -1 before any, 0 after BANKKONTOR, 1 after
     * MINIBANK, 2 after EIENDOMSKONTOR. Only 0 and 1 start records, and section end tags leave the
     * value unchanged.
     */
    private int branchType = -1;
    /**
     * Filled by parseDocument and replaced by a new list at each document start, so a list handed
     * out earlier is not touched by a later parse.
     */
    private ArrayList<Branch> branches = null;
    private ArrayList<Atm> atms = null;

    /**
     * Handles the current event, then advances with next() at the bottom of the loop until
     * END_DOCUMENT. At most one of branch and atm is non-null at a time, and that one is the
     * record being filled.
     */
    private void parseDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
        OrderDetails branch = null;
        AtmData atm = null;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                // setInput leaves the parser on START_DOCUMENT, so fresh lists exist here before
                // any record is added.
                case XmlPullParser.START_DOCUMENT:
                    branches = new ArrayList<>();
                    atms = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();

                    // Each break here leaves the outer switch, so a section tag is not tested
                    // further. With namespace processing off, tag names are compared exactly as
                    // written.
                    if (tagName.contentEquals("BANKKONTOR")) {
                        branchType = 0;
                        break;
                    } else if (tagName.contentEquals("MINIBANK")){
                        branchType = 1;
                        break;
                    } else if (tagName.contentEquals("EIENDOMSKONTOR")){
                        branchType = 2;
                        break;
                    }


                    // Matched case-sensitively here, while the end tag below matches F in any
                    // case. Under branchType -1 or 2 both references become null, so the children
                    // of that F are ignored and nothing is added for it.
                    if (tagName.contentEquals("F")) {
                        switch (branchType) {
                            case 0:
                                branch = new OrderDetails();
                                atm = null;
                                break;
                            case 1:
                                atm = new AtmData();
                                branch = null;
                                break;
                            case 2:
                            default:
                                branch = null;
                                atm = null;
                        }
                        break;
                    }

                    // Children count only inside an open record; an A, DAY or P outside any F, or
                    // under a section that makes no record, falls through to the final break.
                    if (branch != null) {
                        if(tagName.contentEquals("A")) {
                            // The idref-to-at value picks the setter, and keys other than the ones
                            // listed are ignored. Each branch calls contentEquals on that
                            // attribute directly, so every A inside a record needs it.
                            if(parser.getAttributeValue(null,"idref-to-at").contentEquals("x1")){
                                branch.setMerchantId((parser.getAttributeValue(null, "value")));
                            }
                            else if(parser.getAttributeValue(null, "idref-to-at").contentEquals("x2")){
                                branch.setOrderId((parser.getAttributeValue(null, "value")));
                            }
                            else if(parser.getAttributeValue(null, "idref-to-at").contentEquals("x3")){
                                branch.setAppVersion((parser.getAttributeValue(null, "value")));
                            }
                            else if(parser.getAttributeValue(null, "idref-to-at").contentEquals("x4")){
                                branch.setCurrency((parser.getAttributeValue(null, "value")));
                            }
                            else if(parser.getAttributeValue(null, "idref-to-at").contentEquals("x5")){
                                // The x5 value is trimmed before it is stored; the other values
                                // are kept exactly as read.
                                branch.setAmount((parser.getAttributeValue(null, "value").trim()));
                            }
                            else if(parser.getAttributeValue(null, "idref-to-at").contentEquals("x6")){
                                branch.setDescription((parser.getAttributeValue(null,"value")));
                            }
                            else if(parser.getAttributeValue(null, "idref-to-at").contentEquals("x11")){
                                branch.setBranch((parser.getAttributeValue(null, "value")));
                            }
                        } else
                            if(tagName.contentEquals("DAY")) {
                                int i;
                                try {
                                    // A missing or non-numeric weekday makes parseInt throw
                                    // NumberFormatException, so i becomes 0 and no case below
                                    // matches; values outside 1 to 7 are ignored in the same way.
                                    i = Integer.parseInt(parser.getAttributeValue(null,"weekday"));
                                } catch (NumberFormatException ignored) {
                                    i = 0;
                                }
                                // The weekday number picks which pair of setters receives the
                                // work_hours_from and work_hours_to attributes.
                                switch(i){
                                    case 1:
                                        branch.setCustomerName((parser.getAttributeValue(null, "work_hours_from")));
                                        branch.setCustomerEmail((parser.getAttributeValue(null, "work_hours_to")));
                                        break;
                                    case 2:
                                        branch.setCustomerPhone(parser.getAttributeValue(null, "work_hours_from"));
                                        branch.setAddress(parser.getAttributeValue(null, "work_hours_to"));
                                        break;
                                    case 3:
                                        branch.setCity(parser.getAttributeValue(null, "work_hours_from"));
                                        branch.setRegion(parser.getAttributeValue(null, "work_hours_to"));
                                        break;
                                    case 4:
                                        branch.setPostalCode(parser.getAttributeValue(null,"work_hours_from"));
                                        branch.setCountry(parser.getAttributeValue(null, "work_hours_to"));
                                        break;
                                    case 5:
                                        branch.setLanguage(parser.getAttributeValue(null, "work_hours_from"));
                                        branch.setPlatform(parser.getAttributeValue(null, "work_hours_to"));
                                        break;
                                    case 6:
                                        branch.setOsVersion(parser.getAttributeValue(null, "work_hours_from"));
                                        branch.setSaturdayTo(parser.getAttributeValue(null, "work_hours_to"));
                                        break;
                                    case 7:
                                        branch.setDeviceName(parser.getAttributeValue(null, "work_hours_from"));
                                        branch.setAppBuild(parser.getAttributeValue(null, "work_hours_to"));
                                }
                            } else
                            if(tagName.contentEquals("P")){
                                branch.setToken(parser.getAttributeValue(null,"x"));
                                branch.setSignature(parser.getAttributeValue(null,"y"));
                            }
                    } else if(atm !=null){
                        if(tagName.contentEquals("A")){
                            if(parser.getAttributeValue(null, "idref-to-at").contentEquals("x1")){
                                atm.setId(parser.getAttributeValue(null, "value"));
                            } else if(parser.getAttributeValue(null, "idref-to-at").contentEquals("x2")){
                                atm.setName(parser.getAttributeValue(null, "value"));
                            } else if(parser.getAttributeValue(null, "idref-to-at").contentEquals("x3")){
                                atm.setCity(parser.getAttributeValue(null, "value"));
                            } else if(parser.getAttributeValue(null, "idref-to-at").contentEquals("x5")){
                                // The x5 value is trimmed here too, as for branches.
                                atm.setAddress(parser.getAttributeValue(null, "value").trim());
                            } else if(parser.getAttributeValue(null, "idref-to-at").contentEquals("x11")){
                                atm.setTypeCode(parser.getAttributeValue(null, "value"));
                            }
                        } else if(tagName.contentEquals("DAY")){
                            int day;
                            try{
                                // Same rule as for branches: an unreadable weekday becomes 0 and
                                // sets nothing.
                                day = Integer.parseInt(parser.getAttributeValue(null,"weekday"));
                            }catch (NumberFormatException ignored){
                                day = 0;
                            }
                            // Weekday 1 is Monday and 7 is Sunday, so a DAY with weekday 3 fills
                            // the Wednesday pair.
                            switch(day){
                                case 1:
                                    atm.setMondayFrom(parser.getAttributeValue(null, "work_hours_from"));
                                    atm.setMondayTo(parser.getAttributeValue(null, "work_hours_to"));
                                    break;
                                case 2:
                                    atm.setTuesdayFrom(parser.getAttributeValue(null, "work_hours_from"));
                                    atm.setTuesdayTo(parser.getAttributeValue(null, "work_hours_to"));
                                    break;
                                case 3:
                                    atm.setWednesdayFrom(parser.getAttributeValue(null, "work_hours_from"));
                                    atm.setWednesdayTo(parser.getAttributeValue(null, "work_hours_to"));
                                    break;
                                case 4:
                                    atm.setThursdayFrom(parser.getAttributeValue(null, "work_hours_from"));
                                    atm.setThursdayTo(parser.getAttributeValue(null, "work_hours_to"));
                                    break;
                                case 5:
                                    atm.setFridayFrom(parser.getAttributeValue(null, "work_hours_from"));
                                    atm.setFridayTo(parser.getAttributeValue(null, "work_hours_to"));
                                    break;
                                case 6:
                                    atm.setSaturdayFrom(parser.getAttributeValue(null, "work_hours_from"));
                                    atm.setSaturdayTo(parser.getAttributeValue(null, "work_hours_to"));
                                    break;
                                case 7:
                                    atm.setSundayFrom(parser.getAttributeValue(null, "work_hours_from"));
                                    atm.setSundayTo(parser.getAttributeValue(null, "work_hours_to"));
                                    break;
                            }
                        } else if(tagName.contentEquals("P")){
                            // The x and y attributes are stored as text, with no check that they
                            // hold numbers.
                            atm.setX(parser.getAttributeValue(null, "x"));
                            atm.setY(parser.getAttributeValue(null, "y"));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    // Closing F finishes whichever record is open. toBranch and toAtm return null
                    // for an unmapped type code, and that record is then dropped without error.
                    // Both references are cleared, so children seen before the next F start tag
                    // are ignored.
                    if (tagName.equalsIgnoreCase("F")) {
                        if(branch != null) {
                            Branch b = toBranch(branch);
                            if (b != null) {
                                branches.add(b);
                            }
                            branch = null;
                        } else if(atm !=null){
                            Atm a = toAtm(atm);
                            if(a != null){
                                atms.add(a);
                            }
                            atm = null;
                        }
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Returns null when the type code has no AtmType, before any coordinate is parsed. Otherwise x
     * and y go through Double.parseDouble, so a missing or non-numeric coordinate throws out of
     * parse and stops the whole document.
     */
    private Atm toAtm(AtmData atm) {
        AtmType type = toAtmType(atm.getTypeCode());
        if (type == null) {
            return null;
        }

        return new Atm(
                atm.getId(),
                atm.getName(),
                type,
                atm.getAddress(),
                atm.getCity(),
                Double.parseDouble(atm.getX()),
                Double.parseDouble(atm.getY()),
                buildAtmSchedule(atm)
        );
    }

    private AtmType toAtmType(String code) {
        AtmType type;
        // The match is exact and case-sensitive, and a switch on a null String throws
        // NullPointerException. Example: MEDUS maps to Atm, MEDUS-DEPOSIT to Deposit, and
        // lowercase atm to null, so that record is skipped.
        switch (code) {
            case "ATM":
            case "MEDUS":
            case "BANKOMATAS.LT": type = AtmType.Atm; break;
            case "DEPOSIT":
            case "MEDUS-DEPOSIT": type = AtmType.Deposit; break;
            default: return null;
        }
        return type;
    }

    /**
     * Same flow as toAtm: an unmapped type code returns null before the coordinates are parsed,
     * and a coordinate that is not a number throws out of parse.
     */
    private Branch toBranch(OrderDetails branch) {
        BranchType type = toBranchType(branch.getTypeCode());
        if (type == null) {
            return null;
        }
        return new Branch(
                branch.getId(),
                branch.getName(),
                type,
                branch.getStreetAddress(),
                branch.getTown(),
                branch.getPhoneNumber(),
                branch.getEmailAddress(),
                Double.parseDouble(branch.getX()),
                Double.parseDouble(branch.getY()),
                buildBranchSchedule(branch)
        );
    }

    private BranchType toBranchType(String code) {
        BranchType type;
        // Only BRANCH and CONSULTATION are accepted, both as BranchType.Branch; any other code
        // drops the record.
        switch (code) {
            case "BRANCH":
            case "CONSULTATION":
                type = BranchType.Branch;
                break;
            default:
                return null;
        }
        return type;
    }

    /**
     * Builds the week in Monday-to-Sunday order from the stored from and to values. A day absent
     * from the feed passes on whatever the record returns for it.
     */
    @NonNull private OpeningHours buildAtmSchedule(AtmData c) {
        return new OpeningHours(Arrays.asList(
                new DayOpenHours(DayOfWeek.MONDAY, c.getMondayFrom(), c.getMondayTo()),
                new DayOpenHours(DayOfWeek.TUESDAY, c.getTuesdayFrom(), c.getTuesdayTo()),
                new DayOpenHours(DayOfWeek.WEDNESDAY, c.getWednesdayFrom(), c.getWednesdayTo()),
                new DayOpenHours(DayOfWeek.THURSDAY, c.getThursdayFrom(), c.getThursdayTo()),
                new DayOpenHours(DayOfWeek.FRIDAY, c.getFridayFrom(), c.getFridayTo()),
                new DayOpenHours(DayOfWeek.SATURDAY, c.getSaturdayFrom(), c.getSaturdayTo()),
                new DayOpenHours(DayOfWeek.SUNDAY, c.getSundayFrom(), c.getSundayTo())
        ));
    }

    /**
     * Same seven-day layout as buildAtmSchedule, read from the branch record.
     */
    @NonNull private OpeningHours buildBranchSchedule(OrderDetails b) {
        return new OpeningHours(Arrays.asList(
                new DayOpenHours(DayOfWeek.MONDAY, b.getMondayFrom(), b.getMondayTo()),
                new DayOpenHours(DayOfWeek.TUESDAY, b.getTuesdayFrom(), b.getTuesdayTo()),
                new DayOpenHours(DayOfWeek.WEDNESDAY, b.getWednesdayFrom(), b.getWednesdayTo()),
                new DayOpenHours(DayOfWeek.THURSDAY, b.getThursdayFrom(), b.getThursdayTo()),
                new DayOpenHours(DayOfWeek.FRIDAY, b.getFridayFrom(), b.getFridayTo()),
                new DayOpenHours(DayOfWeek.SATURDAY, b.getSaturdayFrom(), b.getSaturdayTo()),
                new DayOpenHours(DayOfWeek.SUNDAY, b.getSundayFrom(), b.getSundayTo())
        ));
    }

    /**
     * Drops both lists, so the getters return null until the next parse; lists already handed out
     * are not changed.
     */
    public void clear() {
        if (branches != null) {
            branches = null;
        }
        if(atms != null) {
            atms = null;
        }
    }

    /**
     * Returns the parser's own list rather than a copy, or null before parse and after clear.
     */
    public ArrayList<Atm> getAtms() {return atms;}

    public ArrayList<Branch> getBranches() {
        return branches;
    }

    /**
     * Closes the stream on both success and failure. setInput with a null encoding leaves the
     * parser to find the encoding from the document itself.
     */
    public void parse(InputStream in) throws XmlPullParserException, IOException {
        System.currentTimeMillis();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parseDocument(parser);
        } catch (Throwable t) {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable closeError) {
                    t.addSuppressed(closeError);
                }
            }
            throw t;
        }
        // Reached only after a successful parse; a close error here propagates as IOException.
        if (in != null) {
            in.close();
        }
        System.currentTimeMillis();
    }
}
