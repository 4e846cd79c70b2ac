/*
 * Reads a small XML document whose root is updates into a list of name and text pairs, and looks
 * texts up by name. parse moves to the root tag; readUpdates then reads each update element with
 * readUpdate and passes every other element, with its whole subtree, to skip. The list is created
 * once in the constructor and each parse appends to it, so repeated parses keep earlier entries.
 */
package lt.lanlelin.luminor.xmlparsers;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdatesParser {
    private static final String TAG = "UpdatesParser";
    private static final boolean VERBOSE = false;

    /**
     * A null namespace lets require match a tag in any namespace.
     */
    private static final String NAMESPACE = null;

    /**
     * Immutable name and text pair; name is null when the update element has no name attribute.
     */
    public static class Update {
        public final String name;
        public final String text;

        private Update(String name, String text) {
            this.name = name;
            this.text = text;
        }
    }

    private List<Update> updates;

    public UpdatesParser() {
        this.updates = new ArrayList<>();
    }

    /**
     * Returns the text of an element that holds only text and leaves the parser on its end tag; an
     * empty element gives "". nextTag throws if anything but whitespace comes between the text and
     * the end tag.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private void readUpdates(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the root element is updates.
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "updates");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Looks for the update tag, skips anything else
            if (name.contentEquals("update")) {
                updates.add(readUpdate(parser));
            } else {
                // Because skip consumes the whole subtree, an update element nested inside any
                // other element is never read.
                skip(parser);
            }
        }
    }

    private Update readUpdate(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The update must hold only text; a child element makes the END_TAG check fail with
        // XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "update");
        String name = parser.getAttributeValue(null, "name");
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "update");
        return new Update(name, text);
    }
    /**
     * Consumes events up to the end tag that matches the current start tag. Example: for an
     * element a holding an empty element b, depth goes 1, then 2 at b's start, 1 at b's end and 0
     * at a's end, where the loop stops.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Among duplicate names the first match wins, and "" is returned if there is none. An update
     * without a name attribute is passed over.
     */
    public String getUpdateText(String name) {
        for (Update update : updates) {
            if (update.name != null && update.name.contentEquals(name)) {
                return update.text;
            }
        }
        return "";
    }

    /**
     * Returns the internal list rather than a copy, so it also holds entries from earlier parses.
     */
    public List<Update> getUpdates() {
        return updates;
    }

    /**
     * Closes the stream in all cases, including when the root is missing or has the wrong name.
     */
    public void parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            readUpdates(parser);
        } finally {
          in.close();
        }
    }
}
