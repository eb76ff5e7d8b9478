/*
 * Stores one solver row's variable coefficients as a singly linked list held in parallel arrays:
 * variableIds, values and nextIndexes share each slot index, and head starts the chain. New
 * entries are linked in after the last entry with a smaller id, which keeps the chain ordered by
 * id. Freed slots get id -1 and are reused through the tail/full tracker or a linear scan, and the
 * arrays double when no slot is left. Every add, put or remove also updates the variable's
 * usageInRowCount and its link to the owner row.
 */
package solver;

import java.util.Arrays;

public class ArrayRow implements Row.RowVariables
{
    /**
     * Coefficients whose magnitude is below this value are treated as zero by add; for example,
     * adding 0.0005 does nothing.
     */
    private static float epsilon = 0.001f;
    private final Row owner;
    /**
     * Number of live entries in the chain, not the array capacity; every walk stops after this
     * many steps.
     */
    int size = 0;
    private int capacity = 8;
    private SolverVariable lastVariable = null;
    private int[] variableIds = new int[capacity];
    private int[] nextIndexes = new int[capacity];
    private float[] values = new float[capacity];
    /**
     * Slot of the first chain entry, or -1 when the row is empty.
     */
    private int head = -1;
    /**
     * Next slot for sequential filling; once full is set, it instead points at a slot freed by
     * remove so that slot can be reused.
     */
    private int tail = -1;
    private boolean full = false;
    protected final VariablePool variables;

    ArrayRow(Row owner, VariablePool variablePool)
    {
        this.owner = owner;
        this.variables = variablePool;
    }

    @Override
    public void add(SolverVariable variable, float value, boolean removeFromDefinition)
    {
        // Near-zero values are dropped so that rounding noise does not create entries.
        if (value > -epsilon && value < epsilon) {
            return; // Don't add if value is zero.
        }
        // The first entry always goes into slot 0 and ends the chain with -1.
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndexes[head] = -1;
            variable.usageInRowCount += 1;
            variable.addToRow(owner);
            size += 1;
            if (!full) {
                tail += 1;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }

        // Find existing entry of the variable.
        int current = head;
        int previous = -1;
        // The i < size bound stops the walk after size entries even if a link field points
        // further.
        for (int i = 0; current != -1 && i < size; i++) {
            int idx = variableIds[current];
            if (idx == variable.id) {
                float value_ = values[current] + value;
                // A sum that cancels out, such as 0.5 + -0.5, is snapped to exactly 0 and the
                // entry is unlinked from the chain.
                if (value_ > -epsilon && value_ < epsilon) {
                    value_ = 0;
                }
                values[current] = value_;
                if (value_ == 0) {
                    if (current == head) {
                        head = nextIndexes[current];
                    } else {
                        nextIndexes[previous] = nextIndexes[current];
                    }
                    // The variable's link to the owner row is dropped only on request, but its
                    // usage count is always decreased.
                    if (removeFromDefinition) {
                        variable.removeFromRow(owner);
                    }
                    if (full) {
                        tail = current;
                    }
                    variable.usageInRowCount -= 1;
                    size -= 1;
                }
                return;
            } else if (idx < variable.id) {
                previous = current;
            }
            current = nextIndexes[current];
        }

        // Slot choice: by default use the slot after tail; when full, reuse tail only if remove
        // cleared it to -1.
        int availableIndex = tail + 1;
        if (full) {
            if (variableIds[tail] != -1) {
                availableIndex = variableIds.length;
            } else {
                availableIndex = tail;
            }
        }
        // Fallback scan for any cleared slot, used only while fewer entries are live than there
        // are slots.
        if (availableIndex >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    availableIndex = i;
                    break;
                }
            }
        }
        // Growth example: with 8 slots all live, availableIndex becomes 8, the capacity goes to
        // 16, tail becomes 7 and the new entry lands in slot 8.
        if (availableIndex >= variableIds.length) {
            availableIndex = variableIds.length;
            capacity *= 2;
            full = false;
            tail = availableIndex - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndexes = Arrays.copyOf(nextIndexes, capacity);
        }

        variableIds[availableIndex] = variable.id;
        values[availableIndex] = value;
        // Links the new slot after previous, the last entry with a smaller id, or makes it the new
        // head when no smaller id was seen.
        if (previous != -1) {
            nextIndexes[availableIndex] = nextIndexes[previous];
            nextIndexes[previous] = availableIndex;
        } else {
            nextIndexes[availableIndex] = head;
            head = availableIndex;
        }
        variable.usageInRowCount += 1;
        variable.addToRow(owner);
        size += 1;
        if (!full) {
            tail += 1;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Return the value of this variable being removed.
     */
    @Override
    public float addRow(Row row, boolean removeFromDefinition) {
        // Substitutes row's definition for its variable. For example, if this row holds 2*x and
        // row defines x with y:3, then x is removed, 6 is added to y and 2 is returned.
        float value = get(row.variable);
        remove(row.variable, removeFromDefinition);
        Row.RowVariables deltaVars = row.variables;
        int deltaSize = deltaVars.size();
        for (int i = 0; i < deltaSize; i++) {
            SolverVariable variable = deltaVars.getVariable(i);
            float value_ = deltaVars.get(variable);
            add(variable, value * value_, removeFromDefinition);
        }
        return value;
    }

    @Override
    public final void put(SolverVariable variable, float value) {
        // Putting 0 removes the entry instead of storing a zero coefficient.
        if (value == 0) {
            remove(variable, true);
            return;
        }

        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndexes[head] = -1;
            variable.usageInRowCount += 1;
            variable.addToRow(owner);
            size += 1;
            if (!full) {
                tail += 1;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return; // First value. Nothing more to do.
        }
        int current = head;
        int previous = -1;
        for (int i = 0; current != -1 && i < size; i++) { // Iterate over all values.
            int idx = variableIds[current];
            if (idx == variable.id) {
                // Unlike add, put replaces an existing coefficient rather than summing with it.
                values[current] = value; // Just override the old value.
                return;
            } else if (idx < variable.id) {
                previous = current;
            }
            current = nextIndexes[current];
        }
        // Check if an empty index can be used.
        int availableIndex = tail + 1;
        if (full) {
            if (variableIds[tail] != -1) {
                // The FIFO tracker overrides the next available index.
                availableIndex = variableIds.length;
                // The tail value will be overridden if that index is used.
            } else {
                availableIndex = tail;
            }
        }
        // Override any empty indexes.
        if (availableIndex >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    availableIndex = i;
                    break;
                }
            }
        }
        // Double current capacity if the index is still out of bounds.
        if (availableIndex >= variableIds.length) {
            availableIndex = variableIds.length;
            capacity *= 2;
            full = false; // Reset the FIFO tracker.
            tail = availableIndex - 1;
            // Resize arrays.
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndexes = Arrays.copyOf(nextIndexes, capacity);
        }

        variableIds[availableIndex] = variable.id; // Store the id.
        values[availableIndex] = value; // Store the value.
        if (previous != -1) {
            nextIndexes[availableIndex] = nextIndexes[previous];
            nextIndexes[previous] = availableIndex;
        } else {
            nextIndexes[availableIndex] = head;
            head = availableIndex;
        }
        variable.usageInRowCount += 1;
        variable.addToRow(owner);
        size += 1;
        if (!full) {
            tail += 1;
        }
        // Setting full here lets the next put pick a slot by the tail rule; for example, after 8
        // puts into 8 slots, the next put grows the arrays.
        if (size >= variableIds.length) {
            full = true;
        }
        if (tail >= variableIds.length) {
            full = true; // Enable the FIFO tracker.
            tail = variableIds.length - 1; // Point at the last index.
        }
    }

    @Override
    public final void clear() {
        int current = head;
        // Detach all variables from this row.
        for (int i = 0; current != -1 && i < size; i++) {
            // Looks each variable up by its id in the shared pool and detaches only those that are
            // present.
            SolverVariable variable = variables.solverVariables[variableIds[current]];
            if (variable != null) {
                variable.removeFromRow(owner);
            }
            current = nextIndexes[current];
        }
        // Resetting tail to -1 makes new entries fill from slot 0 again; the arrays keep their
        // size and old contents.
        head = -1;
        tail = -1;
        full = false;
        size = 0;
        // Keep array capacity unchanged.
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public final float get(SolverVariable variable) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                return values[current];
            }
            current = nextIndexes[current];
        }
        return 0f;
    }

    @Override
    public SolverVariable getVariable(int index) {
        // The index counts chain positions from head, not array slots, so each lookup walks the
        // chain.
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (i == index) {
                return variables.solverVariables[variableIds[current]];
            }
            current = nextIndexes[current];
        }
        return null;
    }

    @Override
    public void negate() {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            // Flips the sign of every coefficient in place.
            values[current] *= -1;
            current = nextIndexes[current];
        }
    }

    @Override
    public float getValue(int index) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (i == index) {
                return values[current];
            }
            current = nextIndexes[current];
        }
        return 0f;
    }

    @Override
    public boolean contains(SolverVariable variable) {
        int current = head;
        if (current == -1) {
            return false;
        }
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                return true;
            }
            current = nextIndexes[current];
        }
        return false;
    }

    @Override
    public void divide(float value) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            // Divides every coefficient in place by the same value.
            values[current] /= value;
            current = nextIndexes[current];
        }
    }

    /**
     * Remove a variable from the row.
     */
    @Override
    public final float remove(SolverVariable variable, boolean removeFromDefinition) {
        // Clears the lastVariable field when it refers to the variable being removed.
        if (lastVariable == variable) {
            lastVariable = null;
        }
        int current = head;
        if (current == -1) {
            return 0;
        }
        int previous = -1;
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                if (current == head) {
                    head = nextIndexes[current];
                } else {
                    nextIndexes[previous] = nextIndexes[current];
                }
                if (removeFromDefinition) {
                    variable.removeFromRow(owner);
                }
                variable.usageInRowCount -= 1;
                size -= 1;
                // Marks the slot as free so that the tail rule or the fallback scan in add and put
                // can reuse it.
                variableIds[current] = -1; // Reset the ID.
                if (full) {
                    tail = current; // Point to any empty value.
                }
                // The old coefficient is returned; 0 means the variable was not in the row.
                return values[current]; // Return the value of the variable.
            }
            previous = current;
            current = nextIndexes[current];
        }
        return 0;
    }

    @Override
    public String toString() {
        // Builds one " -> value : variable" segment per entry, in chain order.
        String result = "";
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            result += " -> ";
            result += values[current] + " : ";
            SolverVariable variable = variables.solverVariables[variableIds[current]];
            result += variable;
            current = nextIndexes[current];
        }
        return result;
    }
}
