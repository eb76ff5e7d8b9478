package alternatives;

import java.util.List;
import java.util.Objects;

/**
 * Row of facet chips. Equal rows have equal facets, so the adapter keeps the chips it built for an
 * unchanged row.
 */
public class FacetSelectionEntry extends ListEntry {
    public List<FacetItem> facets;

    public FacetSelectionEntry() {
        super(EntryType.FacetSelection);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FacetSelectionEntry entry = (FacetSelectionEntry) o;
        return Objects.equals(facets, entry.facets);
    }

    @Override
    public int hashCode() {
        return Objects.hash(facets);
    }
}
