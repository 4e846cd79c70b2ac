/*
 * Numbered group of language-tagged texts read from XML, with lookups that pick one text for a
 * language. Both lookups walk the values in list order and stop at the first hit. Each returns a
 * list holding either zero strings or one string, never more.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import app.user.AppUserSettings;

public class NumberedLocalizedValues {
    
    /**
     * Inline list: the Value elements sit directly under this element. Because the list is
     * optional, it is null when there are no Value entries.
     */
    @ElementList(entry = "Value", inline = true, required = false) private ArrayList<LocalizedText> values;
    
    /**
     * A primitive int, so a missing number attribute reads as 0.
     */
    @Attribute(name = "number", required = false) private int number;
    
    public int getNumber() {
        return number;
    }
    
    public ArrayList<LocalizedText> getValues() {
        return values;
    }
    
    /**
     * Returns at most the first entry whose language equals strKey, and an empty list when none
     * matches or values is null.
     */
    public ArrayList<String> getValueByKey(String strKey) {
        ArrayList<String> alStrValue = new ArrayList<>();
        for (int i = 0; values != null && i < values.size(); i++) {
            if (values.get(i).getLang().equals(strKey)) {
                alStrValue.add(values.get(i).getText());
                break;
            }
        }
        
        return alStrValue;
    }
    
    // With bReversed the first value in any other language than the current one is taken
    public ArrayList<String> getValueByCurrentLanguage(boolean bReversed) {
        ArrayList<String> alStrValue = new ArrayList<>();
        // The current language code is read from the app-wide settings singleton on every call.
        String strKey = AppUserSettings.getInstance().getCurrentLanguageCode(true);
        
        for (int i = 0; values != null && i < values.size(); i++) {
            // Example: with values tagged en then lt and current language lt, the reversed lookup
            // returns the en text and the normal lookup returns the lt text. With only an lt
            // entry, the reversed lookup returns an empty list.
            if (!values.get(i).getLang().equals(strKey) && bReversed) {
                alStrValue.add(values.get(i).getText());
                break;
            } else if (values.get(i).getLang().equals(strKey) && !bReversed) {
                alStrValue.add(values.get(i).getText());
                break;
            }
        }
        
        return alStrValue;
    }
    
    public void setNumber(int number) {
        this.number = number;
    }
    
    public void setValues(ArrayList<LocalizedText> values) {
        this.values = values;
    }
}
