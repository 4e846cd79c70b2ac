package xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParsers {

    public static XmlPullParserFactory createParserFactory() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespaces are resolved but xmlns attributes are not reported. DOCTYPE is not processed, and
        // there is no validation.
        factory.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        factory.setFeature(XmlPullParser.FEATURE_REPORT_NAMESPACE_ATTRIBUTES, false);
        factory.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        factory.setFeature(XmlPullParser.FEATURE_VALIDATION, false);
        return factory;
    }
}
