/*
 * Holds two localized pages read by Simple XML. AppPage may be absent and then stays null, while a
 * missing PreviewPage makes deserialization fail.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class ApplicationPages {
	
	@Element (name = "AppPage", required = false)
	private ExtraValues appPage;
	
	@Element (name = "PreviewPage")
	private PreviewValues previewPage;

	public ExtraValues getAppPage() {
		return appPage;
	}

	public PreviewValues getPreviewPage() {
		return previewPage;
	}

	public void setAppPage(ExtraValues appPage) {
		this.appPage = appPage;
	}

	public void setPreviewPage(PreviewValues previewPage) {
		this.previewPage = previewPage;
	}
	
	
}
