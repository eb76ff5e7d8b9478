package solver;

/**
 * One row of the solver: the variable it defines and the terms of its definition.
 */
public class Row {
    /**
     * The variable this row defines.
     */
    SolverVariable variable;
    /**
     * The terms of the definition, each a variable with its coefficient.
     */
    RowVariables variables;

    /**
     * The terms of a row, looked up by variable or by position in ascending id order.
     */
    public interface RowVariables {
        void add(SolverVariable variable, float value, boolean removeFromDefinition);

        float addRow(Row row, boolean removeFromDefinition);

        void put(SolverVariable variable, float value);

        void clear();

        int size();

        float get(SolverVariable variable);

        SolverVariable getVariable(int index);

        void negate();

        float getValue(int index);

        boolean contains(SolverVariable variable);

        void divide(float value);

        float remove(SolverVariable variable, boolean removeFromDefinition);
    }
}
