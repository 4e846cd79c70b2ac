/*
 * Select list whose default choice is a DefaultSelectValues block rather than the Integer used by
 * IntegerSelect. Select is required, while DefaultSelect is optional and null when absent.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class OptionSelect {

    @Element(name = "DefaultSelect", required = false) private DefaultSelectValues defaultSelect;
    @Element(name = "Select") private OptionList select;

    public DefaultSelectValues getDefaultSelect() {
        return defaultSelect;
    }

    public OptionList getSelect() {
        return select;
    }

    public void setDefaultSelect(DefaultSelectValues defaultSelect) {
        this.defaultSelect = defaultSelect;
    }

    public void setSelect(OptionList select) {
        this.select = select;
    }
}
