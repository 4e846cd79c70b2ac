/*
 * Field for field the same as DataPage: optional IntegerSelect data, null when absent, and a
 * Labels element that must be present.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class DataWithLabels {
	
	@Element (name = "Data", required = false)
	private IntegerSelect data;
	
	@Element (name = "Labels")
	private Labels labels;

	public IntegerSelect getData() {
		return data;
	}

	public Labels getLabels() {
		return labels;
	}

	public void setData(IntegerSelect data) {
		this.data = data;
	}

	public void setLabels(Labels labels) {
		this.labels = labels;
	}	
}
