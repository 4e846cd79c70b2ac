/*
 * Inherits the ApplicationPages mapping: optional AppPage, required PreviewPage.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

public class PageSettings extends ApplicationPages {
}
