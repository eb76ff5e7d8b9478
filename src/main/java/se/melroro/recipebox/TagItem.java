package se.melroro.recipebox;

/**
 * One tag chip of the recipe box: the tag, its label, whether it is selected and what a click does.
 */
public class TagItem {
    public final String name;
    public final String label;
    public final boolean selected;
    public final Runnable onClick;

    public TagItem(String name, String label, boolean selected, Runnable onClick) {
        this.name = name;
        this.label = label;
        this.selected = selected;
        this.onClick = onClick;
    }
}
