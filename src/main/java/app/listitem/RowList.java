package app.listitem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The rows of one visit list, in display order. Two lists are equal when their rows are.
 */
public class RowList {
    public List<ListRow> rows = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RowList rowList = (RowList) o;
        return Objects.equals(rows, rowList.rows);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rows);
    }
}
