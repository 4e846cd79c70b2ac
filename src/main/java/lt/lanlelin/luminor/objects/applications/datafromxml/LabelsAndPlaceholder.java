/*
 * Both Labels and a localized Placeholder element are required, so a document missing either fails
 * to deserialize. The placeholder text is then picked through the LocalizedValues lookups.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class LabelsAndPlaceholder {
	
	@Element ( name = "Labels" )
	private Labels labels;
	
	@Element ( name = "Placeholder" )
	private PlaceholderValues placeholder;

	public Labels getLabels() {
		return labels;
	}

	public PlaceholderValues getPlaceholder() {
		return placeholder;
	}

	public void setLabels(Labels labels) {
		this.labels = labels;
	}

	public void setPlaceholder(PlaceholderValues placeholder) {
		this.placeholder = placeholder;
	}
	
	
}
