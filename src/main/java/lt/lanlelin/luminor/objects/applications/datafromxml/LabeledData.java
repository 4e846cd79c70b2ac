/*
 * Holds an optional Data element read as OptionSelect plus required Labels; child elements with no
 * matching field are skipped since strict is false.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class LabeledData {
	
	@Element ( name = "Data", required = false )
	private OptionSelect data;
	
	@Element ( name = "Labels" )
	private Labels labels;

	public OptionSelect getData() {
		return data;
	}

	public Labels getLabels() {
		return labels;
	}

	public void setData(OptionSelect data) {
		this.data = data;
	}

	public void setLabels(Labels labels) {
		this.labels = labels;
	}
	
}
