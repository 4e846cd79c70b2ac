/*
 * Reads an RSS-style feed into ContactRecord entries, one per item element, each tagged with the
 * state and zip strings given to parse. parse first reads the whole stream as text, then
 * parseItems walks the pull events and stores each item's title, link, description, pubDate and
 * guid text through the record's setters. The pubDate text goes through padDate and then parseDate
 * and parseTime. getItems returns null until parse has run, and again after clear.
 */
package lt.lanlelin.luminor.xmlparsers;

import app.payment.ContactRecord;

import android.text.Html;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import lt.lanlelin.luminor.utils.WebUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsParser {
    private static final String TAG = "NewsParser";

    private static final boolean VERBOSE = false;

    /**
     * Replaced by a new list at each document start; getItems hands out this same reference.
     */
    private ArrayList<ContactRecord> items = null;

    /**
     * Reads the layout that padDate produces: day at characters 5 and 6, month name at 8 to 10,
     * year at 12 to 15, so the result reads year.month.day. The month number comes from the first
     * of Jan to Dec found anywhere in the string, checked in calendar order, and is 00 if none is
     * found.
     */
    private String parseDate(String s){
        String month = "00";
        if(s.indexOf("Jan") != -1){
            month = "01";
        } else if(s.indexOf("Feb") != -1){
            month = "02";
        } else if(s.indexOf("Mar") != -1){
            month = "03";
        } else if(s.indexOf("Apr") != -1){
            month = "04";
        } else if(s.indexOf("May") != -1){
            month = "05";
        } else if(s.indexOf("Jun") != -1){
            month = "06";
        } else if(s.indexOf("Jul") != -1){
            month = "07";
        } else if(s.indexOf("Aug") != -1){
            month = "08";
        } else if(s.indexOf("Sep") != -1){
            month = "09";
        } else if(s.indexOf("Oct") != -1){
            month = "10";
        } else if(s.indexOf("Nov") != -1){
            month = "11";
        } else if(s.indexOf("Dec") != -1){
            month = "12";
        }

        String date;
        try {
            // A string shorter than 16 characters makes substring throw, and the catch returns
            // "-".
            date = s.substring(12, 16)+"."+month+"."+s.substring(5, 7);
        } catch (java.lang.Exception e){
            date = "-";
        }

        return date;
    }

    /**
     * Characters 17 to 24 are the time. A value without a time yields "-", as parseDate does.
     */
    private String parseTime(String s){
        try {
            return s.substring(17,25);
        } catch (java.lang.Exception e){
            return "-";
        }
    }

    /**
     * Brings a date without a weekday, or with a one-digit day, into the layout that parseDate
     * and parseTime read: "5 Jan 2026 10:00:00" becomes "Www, 05 Jan 2026 10:00:00".
     */
    private String padDate(String s){
        // Text up to and including the first comma is dropped; with no comma indexOf gives -1, so
        // the whole string is kept. A space at index 1 means a one-digit day, which gets a leading
        // zero.
        s = s.substring(s.indexOf(',') + 1).trim();
        return "Www, " + (s.indexOf(' ') == 1 ? "0" : "") + s;
    }

    /**
     * The flag in is true only between an item's start and end tags, so tags outside items, such
     * as the channel's own title, are ignored.
     */
    private void parseItems(XmlPullParser parser, String state, String zip) throws XmlPullParserException, IOException {
        ContactRecord n = null;
        boolean in = false;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    items = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("item")) {
                        in = true;
                        n = new ContactRecord();
                    } else if (in) {
                        if (tagName.equalsIgnoreCase("title")) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, so the next() at the bottom of the loop moves past it. fromHtml
                            // turns entities and markup into plain text.
                            n.setFirstName(Html.fromHtml(parser.nextText()).toString());
                        } else if (tagName.equalsIgnoreCase("link")) {
                            n.setLastName(Html.fromHtml(parser.nextText()).toString());
                        } else if (tagName.equalsIgnoreCase("description")) {
                            // The raw description is passed to both WebUtils calls, and the two
                            // results go to separate fields.
                            String description = parser.nextText();
                            n.setNotes(WebUtils.extractImageUrl(description));
                            n.setEmail(WebUtils.removeImages(description));
                        } else if (tagName.equalsIgnoreCase("pubDate")) {
                            String date = padDate(Html.fromHtml(parser.nextText()).toString());
                            n.setPhone(parseDate(date));
                            n.setStreet(parseTime(date));
                        } else if (tagName.equalsIgnoreCase("guid")) {
                            // Keeps only the text before the first space, or the whole text if it
                            // has no space.
                            n.setCountry(parser.nextText().split(" ")[0]);
                        }
                        // Set on every child start tag inside the item, whatever its name, so an
                        // item with no child elements never gets state and zip.
                        n.setState(state);
                        n.setZip(zip);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("item")) {
                        // The record is added at the item end tag, after all its children have
                        // been read.
                        items.add(n);
                        n = null;
                        in = false;
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    public void clear() {
        if (items != null) {
            items = null;
        }
    }

    public ArrayList<ContactRecord> getItems() {
        return items;
    }

    /**
     * The stream is closed in the finally block whether parsing succeeds or not, so it must not be
     * null.
     */
    public void parse(InputStream in, String state, String zip) throws XmlPullParserException, IOException {
        System.currentTimeMillis();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            // Lines are joined with a line break. Trimming removes whitespace before the XML
            // declaration, which XML does not allow.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            StringBuilder shape = new StringBuilder();
            String line;
            // readLine strips each line terminator, carriage returns included, so every line ends
            // in a single line break.
            while((line = reader.readLine()) != null) {
                shape.append(line).append('\n');
            }
            String xmlText = shape.toString().trim();
            // ISO-8859-1 gives back the feed's own bytes, which the parser decodes in the
            // encoding that the XML declaration names.
            ByteArrayInputStream fis = new ByteArrayInputStream(xmlText.getBytes("ISO-8859-1"));
            parser.setInput(fis, null);
            parseItems(parser, state, zip);
        } finally {
            in.close();
        }
        System.currentTimeMillis();
    }
}
