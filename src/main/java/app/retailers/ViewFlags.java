/*
 * Holds two booleans, expanded and selected. They are set once in the constructor and only read
 * afterwards through the getters.
 */
package app.retailers;

public class ViewFlags {
    private boolean expanded;
    private boolean selected;

    public ViewFlags(boolean expanded, boolean selected) {
        this.expanded = expanded;
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
