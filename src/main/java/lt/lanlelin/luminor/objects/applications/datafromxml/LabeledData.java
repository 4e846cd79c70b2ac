package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class LabeledData {
	
	@Element ( name = "Data", required = false )
	private DataContent data;
	
	@Element ( name = "Labels" )
	private Labels labels;

	public DataContent getData() {
		return data;
	}

	public Labels getLabels() {
		return labels;
	}

	public void setData(DataContent data) {
		this.data = data;
	}

	public void setLabels(Labels labels) {
		this.labels = labels;
	}
	
}
