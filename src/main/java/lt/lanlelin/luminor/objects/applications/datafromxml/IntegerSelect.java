/*
 * Select list whose preselected entry is given as an Integer. The option list is required, while
 * DefaultSelect is optional and stays null when absent, so unboxing it without a check throws
 * NullPointerException.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class IntegerSelect {

    @Element(name = "DefaultSelect", required = false) private Integer defaultSelect;
    @Element(name = "Select") private OptionList select;

    public Integer getDefaultSelect() {
        return defaultSelect;
    }

    public OptionList getSelect() {
        return select;
    }

    public void setDefaultSelect(Integer defaultSelect) {
        this.defaultSelect = defaultSelect;
    }

    public void setSelect(OptionList select) {
        this.select = select;
    }
}
