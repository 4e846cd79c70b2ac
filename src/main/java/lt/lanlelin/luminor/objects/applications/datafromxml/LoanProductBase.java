/*
 * Common fields of a loan product read from XML: a required name and last-update string, and an
 * optional token and update note. The optional ones stay null when their elements are missing.
 * ConsumerCredit and CreditLimit extend this class without change.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class LoanProductBase {
    
    @Element(name = "Name") private ValueText name;
    /**
     * Kept exactly as the string in the XML; no date parsing happens here.
     */
    @Element(name = "LastUpdate") private String lastUpdate;
    @Element(name = "Token", required = false) private String token;
    /** Optional note on what the last update changed. */
    @Element(name = "UpdateInfo", required = false) private String updateInfo;
    
    public String getLastUpdate() {
        return lastUpdate;
    }
    
    public ValueText getName() {
        return name;
    }
    
    public String getToken() {
        return token;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }
    
    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
    
    public void setName(ValueText name) {
        this.name = name;
    }
    
    public void setToken(String token) {
        this.token = token;
    }
}
