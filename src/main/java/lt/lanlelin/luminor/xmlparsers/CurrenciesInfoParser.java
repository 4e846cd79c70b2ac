/*
 * Parses a document rooted at currency_info into CurrencyInfo records and the text of its updated
 * element, and keeps both on the instance for the getters. parse puts a pull parser on the root
 * and calls readRoot, which hands each currency element to readCurrency. Known children go to
 * small readers that require their own start and end tags around readText, and skip consumes the
 * rest. The list is never cleared, so repeated parse calls append to it.
 */
package lt.lanlelin.luminor.xmlparsers;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CurrenciesInfoParser
{
	private static final String TAG = "CurrenciesInfoParser";
	private static final boolean D = false;
    
	
	/**
	 * Immutable record of one currency as raw element text; any absent or empty field holds "".
	 */
	public static class CurrencyInfo
	{
		private CurrencyInfo(String code, String titleLt, String titleOther, String unit, String active)
		{
	        this.code = code;
			this.titleLt = titleLt;
			this.titleOther = titleOther;
	        this.unit = unit;
	        this.active = active;
		}
		
		public final String code;
		public final String titleLt;
		public final String titleOther;
		public final String unit;
		public final String active;
	
	}

    private static final String NAMESPACE = null;
    
    /**
     * Stays "" when no updated element appears; when several appear, the last one read wins.
     */
    private String lastUpdated = "";
    
    /**
     * Callers of getCurrencies share this list by reference, so they see later appends.
     */
    private List<CurrencyInfo> currencies = new ArrayList<CurrenciesInfoParser.CurrencyInfo>();

    
   
    //currency_info->currency->code
    private String readCode(XmlPullParser parser) throws IOException, XmlPullParserException 
    {
        String name = "code";
    	parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
        return result;
    }

    /**
     * Steps into unknown elements rather than skipping them, so currency and updated match at any
     * depth. The parser must already sit on the currency_info start tag, which parse arranges.
     */
    private void readRoot(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "currency_info");
        while (parser.next() != XmlPullParser.END_DOCUMENT) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            String name = parser.getName();
            if (name.contentEquals("currency"))
            {
                currencies.add(readCurrency(parser));
            }
            else if (name.contentEquals("updated"))
            {
            	lastUpdated = readUpdated(parser);
            }
        }  
    }
    
    private CurrencyInfo readCurrency(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "currency");
        String tagName = "";
        String code = "";
    	String titleLt = "";
        String titleOther = "";
        String unit = "";
        String active = "";
        
        // Each reader and skip leave the parser on their own element's end tag, so the first
        // END_TAG met here closes the currency. Example:
        // <currency><code>EUR</code><unit>1</unit></currency> yields code EUR and unit 1, with
        // both titles and active left as "".
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            
            tagName = parser.getName();
            if (tagName.equals("code")) 
            {
            	code = readCode(parser);
            }
            else if (tagName.equals("title")) 
            {
                String name = "title";
            	parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
            	// A missing lang yields null and contentEquals throws; each title whose lang is
            	// not lt overwrites titleOther, so the last such title is kept.
            	String text = parser.getAttributeValue(null, "lang");
            	if (text.contentEquals("lt"))
            		titleLt = readText(parser);
            	else
            		titleOther = readText(parser);
                parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
            }
            else if (tagName.equals("unit")) 
            {
                unit = readUnit(parser);
            } 
            else if (tagName.equals("is_active")) 
            {
                active = readActive(parser);
            } 
            else 
            {
                skip(parser);
            }
        }  
        CurrencyInfo ci = new CurrencyInfo(code, titleLt, titleOther, unit, active);
        return ci;
    }

    private String readActive(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String name = "is_active";
    	parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
        return result;
    }

  
    // Reads the text content of the current element, or "" if it has none.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element next() returns END_TAG at once, which is where the caller's end-tag
        // require expects the parser; after text, nextTag moves on to the closing tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
    
    private String readUnit(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String name = "unit";
    	parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
        return result;
    }
    
    private String readUpdated(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String name = "updated";
    	parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
        return result;
    }

    
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        if (parser.getEventType() != XmlPullParser.START_TAG) 
        {
            throw new IllegalStateException();
        }
        // Counts open elements so the whole subtree is consumed: for <x><y/></x> depth goes 1, 2,
        // 1, 0 and stops on x's end tag.
        int depth = 1;
        while (depth != 0)
        {
            switch (parser.next())
            {
	            case XmlPullParser.END_TAG:
	                depth--;
	                break;
	            case XmlPullParser.START_TAG:
	                depth++;
	                break;
            }
        }
     }
    
    public List<CurrencyInfo> getCurrencies()
    {
    	return currencies;
    }
    
    public String getLastUpdated()
    {
    	return lastUpdated;
    }
    
    public void parse(InputStream is) throws XmlPullParserException, IOException
    {
    	try 
    	{
        	XmlPullParser parser = Xml.newPullParser();
            
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            // Skips the prolog and leading whitespace to reach the root start tag that readRoot
            // requires.
            parser.nextTag();
            readRoot(parser);
        } 
        finally 
        {
            // Runs even when parsing throws, so the stream passed in is always closed.
            is.close();
        }
    }
    
}
