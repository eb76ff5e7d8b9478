/*
 * List entry of type Explanation with a single text that decides both its identity and its content
 * equality.
 */
package app.favorites.model;

import java.util.Objects;

public class ExplanationItem extends FavoriteItem {

    String text;

    protected ExplanationItem(String text) {
        super(ItemType.Explanation);
        this.text = text;
    }

    @Override
    public boolean isSameAs(app.ui.DiffItem u) {
        if (!(u instanceof ExplanationItem)) {
            return false;
        }
        ExplanationItem item = (ExplanationItem) u;
        // The other item's text must be non-null for this comparison.
        return item.text.equals(this.text);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExplanationItem that = (ExplanationItem) o;
        // This item's text must be non-null here, while hashCode accepts a null text.
        return text.equals(that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text);
    }
}
