package alternatives;

import java.util.Objects;

/**
 * One facet chip. onClick is not compared, so facets that differ only in their handler are equal.
 */
public class FacetItem {
    public final String id;
    public final String name;
    public final boolean selected;
    public final Runnable onClick;

    public FacetItem(String id, String name, boolean selected, Runnable onClick) {
        this.id = id;
        this.name = name;
        this.selected = selected;
        this.onClick = onClick;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FacetItem item = (FacetItem) o;
        return selected == item.selected && Objects.equals(id, item.id) && Objects.equals(name, item.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, selected);
    }
}
