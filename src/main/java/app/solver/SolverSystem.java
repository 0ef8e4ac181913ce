/*
 * Holds the solver's error-variable registry. Each new variable gets the next id and is stored at
 * that index in the shared cache array, and the array doubles when the next id would not fit.
 */
package app.solver;

import java.util.Arrays;

/**
 * The system the solver rows and variables report to (the constraint solver's LinearSystem): it hands
 * out error variables, indexed by id in its cache, and notes when a row has lost all its terms.
 */
public class SolverSystem {
  public boolean hasEmptyRow;
  /** Rows built on this system take this cache; its rules array holds the variables by id. */
  public final GraphState cache = new GraphState();
  /** The last id handed out; ids start at 1. */
  public int variableCount;

  /**
   * A new error variable (kind 4) with the next id and the given strength (its state), stored under
   * that id in the cache, whose array doubles when full. The prefix names the variable in the
   * library's solver; a Variable keeps no name.
   */
  public Variable createErrorVariable(int sign, String prefix) {
    Variable[] variables = (Variable[]) cache.rules;
    // Grows before storing: with length 32 and 31 ids used, id 32 would be out of bounds, so the
    // array becomes 64. This relies on rules holding a non-empty Variable[]; index 0 stays empty.
    if (variableCount + 1 >= variables.length) {
      variables = Arrays.copyOf(variables, variables.length * 2);
      cache.rules = variables;
    }
    Variable variable = new Variable(4);
    variable.priority = ++variableCount;
    variable.state = sign;
    variables[variable.priority] = variable;
    return variable;
  }

  public interface Row {
    Variable getPivotCandidate(boolean[] avoid);
  }
}
