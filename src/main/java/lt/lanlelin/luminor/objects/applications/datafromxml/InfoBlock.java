/*
 * Info panel content read from XML: a HeadingValues heading and a ValueSet body text. Both
 * elements are required, so the read fails if either is missing.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class InfoBlock {

    @Element(name = "Heading") private HeadingValues heading;
    @Element(name = "Text") private ValueSet text;

    public HeadingValues getHeading() {
        return heading;
    }

    public ValueSet getText() {
        return text;
    }

    public void setHeading(HeadingValues heading) {
        this.heading = heading;
    }

    public void setText(ValueSet text) {
        this.text = text;
    }
}
