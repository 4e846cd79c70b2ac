/*
 * Same shape as ContentPage but with NumericRange data and both elements optional, so either
 * getter can return null; unknown child elements are skipped because strict is false.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class ContentWithLabels {
	
	@Element (name = "Data", required = false)
	private NumericRange data;
	
	@Element (name = "Labels", required = false)
	private Labels labels;

	public NumericRange getData() {
		return data;
	}

	public Labels getLabels() {
		return labels;
	}

	public void setData(NumericRange data) {
		this.data = data;
	}

	public void setLabels(Labels labels) {
		this.labels = labels;
	}
	
}
