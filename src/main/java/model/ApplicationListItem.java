package model;

/**
 * A row of the information list (InfoListAdapter): a title and its description.
 */
public class ApplicationListItem {

    private final String title;
    private final String description;

    public ApplicationListItem(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() { return title; }
    public String getDescription() { return description; }
}
