/*
 * Checks the XML parsers three ways. Documents fetched by path through WebUtils.openStream must
 * parse into the expected fields. Hand-written documents with one mismatched end tag must make
 * each parser throw XmlPullParserException. A small RSS feed in ISO-8859-13 checks how NewsParser
 * folds line breaks, splits dates and copes with a date without a time. Each parser is a fresh
 * instance that is given one stream and then read through its getters.
 */
package lt.lanlelin.luminor.xmlparsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import app.payment.ContactRecord;
import atm.AtmType;
import lt.lanlelin.luminor.utils.WebUtils;
import parsers.FacebookNewsParser;

/**
 * The parsers on the stand-in's documents, and on malformed documents.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Each path is appended to one fixed https origin, so every document below comes through the
     * same WebUtils.openStream call.
     */
    private static InputStream get(String path) throws Exception {
        return WebUtils.openStream("https://www.bank.example" + path);
    }

    // End tags that don't match their start tags.
    private static InputStream broken(String xml) {
        // getBytes uses the platform charset; these inputs are plain ASCII, so the bytes are the
        // same under any common default.
        return new ByteArrayInputStream(xml.getBytes());
    }

    @Test
    public void standInDocumentsAreRead() throws Exception {
        UpdatesParser updates = new UpdatesParser();
        updates.parse(get("/xml/updates.xml"));
        // The update text must look like a timestamp: four digits, two dash-separated pairs, a
        // space, then three colon-separated pairs of digits.
        assertTrue(updates.getUpdateText("currency_rates_info").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Both update entries must carry identical text.
        assertEquals(updates.getUpdateText("currency_rates_info"), updates.getUpdateText("bank_network"));

        CurrenciesInfoParser info = new CurrenciesInfoParser();
        info.parse(get("/xml/currency_info.xml"));
        // The last currency's code is a pair of codes joined by a slash, not a single code.
        assertEquals("USD/GBP", info.getCurrencies().get(info.getCurrencies().size() - 1).code);
        assertEquals("US dollar", info.getCurrencies().get(1).titleOther);

        CurrenciesValuesParser values = new CurrenciesValuesParser();
        values.parse(get("/xml/currency_rates.xml"));
        // Rates stay as strings, so "1" is compared as text and not as a number.
        assertEquals("1", values.getCurrencies().get(0).cashBuy);
        assertEquals("1.085", values.getCurrencies().get(1).official);

        MapsParser maps = new MapsParser();
        maps.parse(get("/xml/maps_data.xml"));
        // Branches and ATMs are read from the same document into separate lists; index 1 of each
        // is checked.
        assertEquals(3, maps.getBranches().size());
        assertEquals("Kaunas", maps.getBranches().get(1).getCity());
        assertEquals(AtmType.Deposit, maps.getAtms().get(1).getType());
        assertEquals("Vilnius", maps.getAtms().get(1).getCity());
    }

    @Test
    public void brokenDocumentsAreRejected() {
        // Each document opens an element and closes it with a different name. The parser must let
        // the exception out instead of returning a partial result.
        assertThrows(XmlPullParserException.class, () -> new UpdatesParser().parse(broken("<updates><update name=\"x\">2024</updated></updates>")));
        assertThrows(XmlPullParserException.class, () -> new CurrenciesInfoParser().parse(broken("<currency_info><currency><code>EUR</title></currency></currency_info>")));
        assertThrows(XmlPullParserException.class, () -> new CurrenciesValuesParser().parse(broken("<currency_rates><currency><cash_buy>1</cash_sell></currency></currency_rates>")));
        assertThrows(XmlPullParserException.class, () -> new NewsParser().parse(broken("<rss><channel><item><title>T</link></item></channel></rss>"), "rss", "ENG"));
        // Here the banner element is never closed before its parent's end tag.
        assertThrows(XmlPullParserException.class, () -> new BannerListParser().parseStream(broken("<promo><banner id=\"1\"></promo>"), "ENG"));
        assertThrows(XmlPullParserException.class, () -> new MapsParser().parse(broken("<NETWORK><MINIBANK><F></MINIBANK></NETWORK>")));
        assertThrows(XmlPullParserException.class, () -> new FacebookNewsParser().parseStream(broken("<posts><post id=\"1\"><text>T</post></posts>"), "facebook", "ENG"));
    }

    @Test
    public void newsFeedKeepsItsLineBreaksItsEncodingAndShortDates() throws Exception {
        // The first title has a line break inside it, and its guid start tag has a line break
        // between the name and the attribute. The second item's pubDate has a weekday and no time.
        String feed = "<?xml version=\"1.0\" encoding=\"ISO-8859-13\"?>\n<rss><channel>\n"
                + "<item><title>Atnaujinta\nprogramėlė</title><pubDate>5 Jan 2026 10:00:00 +0200</pubDate><guid\nisPermaLink=\"false\">101</guid></item>\n"
                + "<item><title>Be laiko</title><pubDate>Tue, 06 Jan 2026</pubDate></item>\n</channel></rss>";
        NewsParser parser = new NewsParser();
        // The bytes are encoded in the charset the XML declaration names, so "ė" decodes correctly
        // only if the parser honours the declaration.
        parser.parse(new ByteArrayInputStream(feed.getBytes(Charset.forName("ISO-8859-13"))), "rss", "LIT");
        ContactRecord first = parser.getItems().get(0);
        // The news item comes back as a ContactRecord whose first name holds the title, with the
        // line break turned into one space.
        assertEquals("Atnaujinta programėlė", first.getFirstName());
        // The phone field holds the pubDate's day, month and year, reordered and joined by dots;
        // the street field holds the time of day.
        assertEquals("2026.01.05", first.getPhone());
        assertEquals("10:00:00", first.getStreet());
        // The country field holds the guid text.
        assertEquals("101", first.getCountry());
        ContactRecord untimed = parser.getItems().get(1);
        assertEquals("2026.01.06", untimed.getPhone());
        // With no time in the pubDate, the time field becomes "-", while the date is still read
        // from the weekday form.
        assertEquals("-", untimed.getStreet());
    }
}
