/*
 * One localized string: the lang attribute is required, while the element text is optional and may
 * be null.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class LocalizedText {
	
	@Text (required=false)
	private String text;
	
	@Attribute(name="lang")
	private String lang;

	public String getLang() {
		return lang;
	}

	public String getText() {
		return text;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setText(String text) {
		this.text = text;
	}

}
