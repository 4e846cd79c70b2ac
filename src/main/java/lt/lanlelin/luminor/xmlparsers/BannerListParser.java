/*
 * Reads an XML stream with a pull parser and turns elements into UserProfile objects, copying
 * fixed attributes into its setters and tagging each one with the caller's region. parseStream
 * prepares the parser and closes the stream, parseBanners builds a new list, and getBanners
 * returns that list until clearBanners drops it.
 */
package lt.lanlelin.luminor.xmlparsers;

import android.util.Xml;

import app.payment.UserProfile;
import lt.lanlelin.luminor.utils.ErrorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BannerListParser
{
	private static final String TAG = "BannerList";
	private static final boolean D = false;
		
	/**
	 * Null before the first parse and after clearBanners; each parse replaces it rather than
	 * appending to it.
	 */
	private List<UserProfile> banners;
	
	private void parseBanners(XmlPullParser parser, String region) throws XmlPullParserException, IOException
	{
        int event = parser.getEventType();
        banners = new ArrayList<UserProfile>();
        // Visits every event up to END_DOCUMENT, so qualifying elements at any depth become
        // profiles in document order; absent attributes reach the setters as null.
        while (event != XmlPullParser.END_DOCUMENT) {
		 switch (event){
		    case XmlPullParser.START_TAG:
		      // Every element other than <promo> describes one banner
		      String elementName = parser.getName();
		      if (elementName.equals("promo") == false){
		    	 UserProfile profile = new UserProfile();
		    	 profile.setPhone(parser.getAttributeValue(null, "id"));
		    	 profile.setLastName(parser.getAttributeValue(null, "title"));
		    	 profile.setEmail(parser.getAttributeValue(null, "type"));
		    	 profile.setFirstName(parser.getAttributeValue(null, "date_created"));
		    	 profile.setMiddleName(parser.getAttributeValue(null, "date_updated"));
		    	 profile.setAddress(parser.getAttributeValue(null, "desc"));
		    	 profile.setCity(parser.getAttributeValue(null, "link"));
		    	 profile.setPostalCode(parser.getAttributeValue(null, "img"));
		    	 try
		    	 {
		    		// A hide_title of "0" gives true and any other value gives false; if the
		    		// attribute is missing, the null makes equals throw, and the catch logs the
		    		// error and sets true.
		    		boolean subscribed = parser.getAttributeValue(null, "hide_title").equals("0");
		    		profile.setSubscribed(subscribed);
				 }
		    	 catch(Exception e)
		    	 {
		    		 ErrorLogger.getInstance().logError(e);
			    	 profile.setSubscribed(true);
		    	 }
		    	 profile.setRegion(region);
		    	 banners.add(profile);
		      } 
	 	      break;
		    case XmlPullParser.END_TAG:
		      parser.getName();
		     break;
		   }
		  event = parser.next();
		 }
	}
	
	public void  clearBanners()
	{
		banners = null;
	}
	
	public List<UserProfile> getBanners()
	{
		return banners;
	}

	public void parseStream(InputStream is, String region) throws XmlPullParserException, IOException
	{
		System.currentTimeMillis();
		try 
		{
			XmlPullParser parser = Xml.newPullParser();
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        parser.setInput(is, null);
	        parseBanners(parser, region);
        } 
		finally
		{
        	// Closed even when parsing throws.
        	is.close();
	    }
		System.currentTimeMillis();
	}
}
