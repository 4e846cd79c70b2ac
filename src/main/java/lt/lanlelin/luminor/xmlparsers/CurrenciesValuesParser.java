/*
 * Parses exchange rates from a document rooted at currency_rates into CurrencyRate records, plus
 * the updated text, and keeps both on the instance for the getters. parse puts a pull parser on
 * the root and calls readRoot, which hands each currency element to readCurrency. That method
 * sends each known child to a reader that requires the child's start tag, reads its text and
 * requires its end tag; skip consumes any other child. Nothing is cleared between calls, so a
 * second parse appends to the same list.
 */
package lt.lanlelin.luminor.xmlparsers;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CurrenciesValuesParser
{
	private static final String TAG = "CurrenciesValuesParser";
	private static final boolean D = false;
    
	
	/**
	 * Holds one currency's rate fields as the raw text of their elements, with "" for any absent
	 * or empty one; no numeric parsing is done here.
	 */
	public static class CurrencyRate
	{
		private CurrencyRate(String code, String cashSell, String cashBuy, String transferSell, String transferBuy, String official)
		{
	        this.code = code;
			this.cashSell = cashSell;
			this.cashBuy = cashBuy;
	        this.transferSell = transferSell;
	        this.transferBuy = transferBuy;
	        this.official = official;
		}
		
		public final String code;
		public final String cashSell;
		public final String cashBuy;
		public final String transferSell;
		public final String transferBuy;
		public final String official;
	}

    private static final String NAMESPACE = null;
    
    /**
     * Stays "" if no updated element appears; a later updated element replaces an earlier one.
     */
    private String lastUpdated = "";
    
    /**
     * Grows by one entry per currency element, in document order, on every parse call;
     * getCurrencies returns it directly, so callers see later additions.
     */
    private List<CurrencyRate> currencies = new ArrayList<CurrenciesValuesParser.CurrencyRate>();

    
    //currency_rates->currency->cash_buy
    private String readCashBuy(XmlPullParser parser) throws IOException, XmlPullParserException 
    {
        String name = "cash_buy";
    	parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
        return result;
    }
    
    //currency_rates->currency->cash_sell
    private String readCashSell(XmlPullParser parser) throws IOException, XmlPullParserException 
    {
        String name = "cash_sell";
    	parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
        return result;
    }
   
    //currency_rates->currency->code
    private String readCode(XmlPullParser parser) throws IOException, XmlPullParserException 
    {
        String name = "code";
    	parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
        return result;
    }

    // Walks the whole document, collecting every <currency> and the <updated> value.
    private void readRoot(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
    	
        // Throws XmlPullParserException unless the parser is on the currency_rates start tag,
        // which the nextTag call in parse provides.
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "currency_rates");
        
        // Unknown elements are entered rather than skipped, so currency and updated match at any
        // depth; readCurrency returns on the currency end tag, so that element's children are not
        // seen again here.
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
    
    private CurrencyRate readCurrency(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "currency");
        String tagName = "";
        String code = "";
    	String cashSell = "";
        String cashBuy = "";
        String transferSell = "";
        String transferBuy = "";
        String official = "";
        
        // The loop ends at the first END_TAG it meets directly, which is the closing currency tag
        // because every reader and skip leave the parser on their own element's end tag. Example:
        // <currency><code>USD</code><official>1.1</official><note/></currency> gives code USD and
        // official 1.1, skips note, and leaves the four cash and transfer fields as "".
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            
            // Children that repeat a name overwrite earlier ones, so the last one wins.
            tagName = parser.getName();
            if (tagName.equals("code")) 
            {
            	code = readCode(parser);
            }    
            else if (tagName.equals("cash_sell")) 
            {
            	cashSell = readCashSell(parser);
            } 
            else if (tagName.equals("cash_buy")) 
            {
                cashBuy = readCashBuy(parser);
            } 
            else if (tagName.equals("transfer_sell")) 
            {
            	transferSell = readTransferSell(parser);
            } 
            else if (tagName.equals("transfer_buy")) 
            {
                transferBuy = readTransferBuy(parser);
            } 
            else if (tagName.equals("official")) 
            {
            	official = readOfficial(parser);
            } 
            else 
            {
                skip(parser);
            }
        }  
        CurrencyRate cr = new CurrencyRate(code, cashSell, cashBuy, transferSell, transferBuy, official);
        return cr;
    }

    private String readOfficial(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String name = "official";
    	parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
        return result;
    }

  
    // Reads the text content of the current element, or "" if it has none.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // An empty element such as <cash_buy/> returns END_TAG here and gives ""; with text,
        // nextTag moves on to the closing tag so the caller's require holds.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
    
    private String readTransferBuy(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String name = "transfer_buy";
    	parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
        return result;
    }
    
    private String readTransferSell(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String name = "transfer_sell";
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
        // Depth counts open elements inside the skipped one: for <x><y>t</y></x> it goes 1, 2, 1,
        // 0, ignoring the text, and ends on x's end tag.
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
    
    public List<CurrencyRate> getCurrencies()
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
            // Moves past the XML declaration and any leading whitespace to the root start tag.
            parser.nextTag();
            readRoot(parser);
        } 
        finally 
        {
            // Runs even when parsing throws, so once a stream is passed in, this call always
            // closes it.
            is.close();
        }
    }
    
}
