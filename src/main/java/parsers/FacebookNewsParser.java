package parsers;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.payment.ContactRecord;

/**
 * Reads the social page's feed, post elements with id, date, time, link and photoPage attributes
 * and a text child, into news items of the given source and language. The photo page, fetched
 * per post, is one photo element whose url attribute is the post's image.
 */
public class FacebookNewsParser {

    private List<ContactRecord> posts;

    public void parseStream(InputStream in, String source, String language) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        List<ContactRecord> result = new ArrayList<>();
        ContactRecord post = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("post")) {
                post = new ContactRecord();
                post.setCountry(parser.getAttributeValue(null, "id"));
                post.setPhone(parser.getAttributeValue(null, "date"));
                post.setStreet(parser.getAttributeValue(null, "time"));
                post.setLastName(parser.getAttributeValue(null, "link"));
                post.setTitle(parser.getAttributeValue(null, "photoPage"));
                post.setState(source);
                post.setZip(language);
            } else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("text") && post != null) {
                post.setFirstName(parser.nextText());
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("post")) {
                result.add(post);
                post = null;
            }
            eventType = parser.next();
        }
        posts = result;
    }

    public List<ContactRecord> getPosts() {
        return posts;
    }

    /**
     * The url attribute of the page's photo element, "" when the post has no image and null when
     * the page has no photo element.
     */
    public String parseImageUrl(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("photo")) {
                return parser.getAttributeValue(null, "url");
            }
            eventType = parser.next();
        }
        return null;
    }
}
