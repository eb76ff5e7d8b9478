package solver;

import java.util.ArrayList;

/**
 * A solver variable, known by its id, that keeps the rows whose definitions use it.
 */
public class SolverVariable {
    public int id = -1;
    /**
     * How many row terms use this variable.
     */
    public int usageInRowCount = 0;
    private final ArrayList<Row> rows = new ArrayList<>();

    public final void addToRow(Row row) {
        // A row is kept once, however many of its terms use this variable.
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    public final void removeFromRow(Row row) {
        rows.remove(row);
    }
}
