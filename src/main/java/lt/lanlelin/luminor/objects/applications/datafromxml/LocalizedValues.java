/*
 * Holds a language-tagged list of Value elements and picks one text from it. Each lookup returns
 * an empty string, not null, when the list is absent or nothing matches.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;

import app.user.AppUserSettings;

public class LocalizedValues {

	@ElementList (entry="Value", inline=true, required=false)
	private ArrayList<LocalizedText> values;
	
	public String getValueByKey(String curKey){
		
		for (int i=0; values != null && i<values.size(); i++){
			
			// The lang attribute is required at parse time, so getLang is non-null for parsed
			// entries; the first entry with an equal code wins.
			if (values.get(i).getLang().equals(curKey)) {
				return values.get(i).getText();
			}
		}
		
		return "";
	}
	
	public String getValueByCurrentLanguage(boolean fallBackOtherLanguages){
		
		String curLang = AppUserSettings.getInstance().getCurrentLanguageCode(true);
		
		for (int i=0; values != null && i<values.size(); i++){
			
			if (!values.get(i).getLang().equals(curLang) && fallBackOtherLanguages) {
				return values.get(i).getText();
			} 		
			else if (values.get(i).getLang().equals(curLang) && !fallBackOtherLanguages) {
				return values.get(i).getText();
			}			
		}	
		
		
		
		return "";
	}

	public ArrayList<LocalizedText> getValues() {
		return values;
	}

	public void setValues(ArrayList<LocalizedText> values) {
		this.values = values;
	}
	
	
}
