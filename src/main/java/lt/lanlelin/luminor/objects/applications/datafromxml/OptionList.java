/*
 * Holds the inline Option elements and collects texts from each option in document order;
 * getOptions and getOptionItems return the same list.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;

public class OptionList {
	
	
	@ElementList (entry = "Option", inline=true, required=false)
	private ArrayList<OptionItem> options;

	public ArrayList<OptionItem> getOptions() {
		return options;
	}
	
	public ArrayList<OptionItem> getOptionItems() {
		return options;
	}
	
	public ArrayList<String> getValuesByKey(String curKey){
		
		ArrayList<String> result = new ArrayList<String>();
		
		// When no Option element was read this returns null, while an empty options list yields an
		// empty result; getValuesByFlag behaves the same way.
		if (options == null) return null; 
		
		for (int i=0; i<options.size(); i++){
			result.addAll(options.get(i).getValueByKey(curKey));
		}
		
		return result;
	}
	
	public ArrayList<String> getValuesByFlag(boolean returnPrefered){
		
		ArrayList<String> result = new ArrayList<String>();
		
		if (options == null) return null; 
		
		for (int i=0; i<options.size(); i++){
			result.addAll(options.get(i).getValueByCurrentLanguage(returnPrefered));
		}
		
		return result;
	}

	public void setOptions(ArrayList<OptionItem> options) {
		this.options = options;
	}
	

}
