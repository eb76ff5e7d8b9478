package solver;

/**
 * The solver's variables, each at the index of its id.
 */
public class VariablePool {
    SolverVariable[] solverVariables = new SolverVariable[32];
}
