/*
 * Represents one linear row of a constraint solver, where constantVariable equals constant plus
 * the sum of each coefficient times its variable in rowVariables. Builder methods set coefficients
 * through updateVariable. pickPivot and pivot then choose a variable and solve the row for it, and
 * removeSingleVariable and addFromRow fold known values or other rows into it. The no-argument
 * constructor leaves rowVariables null, so it must be assigned before any other method runs.
 */
package app.solver;

import java.util.ArrayList;

public class SolverRow implements SolverSystem.Row {
  /**
   * The variable the row is solved for, or null while the row reads 0 = constant + terms.
   */
  public Variable constantVariable = null;
  public float constant = 0.0F;
  public ArrayList<Variable> variables = new ArrayList<>();
  public RowVariables rowVariables;
  /**
   * Set when substitution leaves the row with no terms; the system is flagged at the same time.
   */
  public boolean isDone = false;

  public SolverRow(GraphState cache) {
    rowVariables = new ArrayLinkedVariables(this, cache);
  }

  public SolverRow() {
  }

  public final SolverRow addSingleError(SolverSystem system, int sign) {
    // Adds two error variables of the same sign with opposite coefficients, +1 and -1.
    rowVariables.updateVariable(system.createErrorVariable(sign, "ep"), 1.0f);
    rowVariables.updateVariable(system.createErrorVariable(sign, "em"), -1.0f);
    return this;
  }

  public final SolverRow addInequalityTerms(Variable fromStart, Variable startSize, Variable toEnd, Variable endSize, float centeringValue) {
    // Gives -fromStart + startSize + c·toEnd - c·endSize; c = 0.5 gives coefficients -1, 1, 0.5
    // and -0.5. A variable passed twice keeps the last value, because updateVariable replaces.
    rowVariables.updateVariable(fromStart, -1.0f);
    rowVariables.updateVariable(startSize, 1.0f);
    rowVariables.updateVariable(toEnd, centeringValue);
    rowVariables.updateVariable(endSize, -centeringValue);
    return this;
  }

  public final SolverRow createRowGreaterThan(Variable variableA, Variable variableB, Variable slack, int n) {
    int v = n;
    boolean negate = false;
    // A negative margin is stored as its absolute value and every sign below is flipped, giving
    // the same equation scaled by -1. With n = -5 the constant is 5 and the terms are +A -B
    // -slack; with n = 5 they are -A +B +slack. With n = 0 the constant is left as it was.
    if (v != 0) {
      if (v < 0) {
        v = -v;
        negate = true;
      }
      constant = v;
    }
    if (!negate) {
      rowVariables.updateVariable(variableA, -1.0f);
      rowVariables.updateVariable(variableB, 1.0f);
      rowVariables.updateVariable(slack, 1.0f);
    } else {
      rowVariables.updateVariable(variableA, 1.0f);
      rowVariables.updateVariable(variableB, -1.0f);
      rowVariables.updateVariable(slack, -1.0f);
    }
    return this;
  }

  public final SolverRow createRowLowerThan(Variable variableA, Variable variableB, Variable slack, int n) {
    int v = n;
    boolean negate = false;
    if (v != 0) {
      if (v < 0) {
        v = -v;
        negate = true;
      }
      constant = v;
    }
    // Same shape as createRowGreaterThan except that slack has the opposite sign.
    if (!negate) {
      rowVariables.updateVariable(variableA, -1.0f);
      rowVariables.updateVariable(variableB, 1.0f);
      rowVariables.updateVariable(slack, -1.0f);
    } else {
      rowVariables.updateVariable(variableA, 1.0f);
      rowVariables.updateVariable(variableB, -1.0f);
      rowVariables.updateVariable(slack, 1.0f);
    }
    return this;
  }

  public final SolverRow createRowCentering(Variable variableA, Variable variableB, Variable variableC, Variable variableD, float margin) {
    // The row is 0.5(C+D) - 0.5(A+B) - margin; a margin of 4 gives constant -4.
    rowVariables.updateVariable(variableC, 0.5f);
    rowVariables.updateVariable(variableD, 0.5f);
    rowVariables.updateVariable(variableA, -0.5f);
    rowVariables.updateVariable(variableB, -0.5f);
    constant = -margin;
    return this;
  }

  public final Variable pickPivot(boolean[] avoid, Variable ignore) {
    int currentSize = rowVariables.getCurrentSize();
    Variable best = null;
    float bestValue = 0.0f;
    int i = 0;
    // Scans by list position. Only negative coefficients on variables of kind 3 or 4 qualify,
    // skipping avoided variables and ignore, and the most negative wins. For example, values -1
    // (kind 3) and -2 (kind 4) pick the -2 variable; null when none qualify.
    while (i < currentSize) {
      float value = rowVariables.getVariableValue(i);
      if (value < 0.0f) {
        Variable variable = rowVariables.getVariable(i);
        if (avoid != null) {
          // avoid is indexed by priority, so it must be longer than the highest priority present.
          if (avoid[variable.priority]) {
            i += 1;
            continue;
          }
        }
        if (variable != ignore) {
          if (variable.kind == 3 || variable.kind == 4) {
            if (value < bestValue) {
              bestValue = value;
              best = variable;
            }
          }
        }
      }
      i += 1;
    }
    return best;
  }

  @Override
  public Variable getPivotCandidate(boolean[] avoid) {
    return pickPivot(avoid, null);
  }

  public final void pivot(Variable variableA) {
    // A previous solved-for variable goes back into the terms with coefficient -1 and its index is
    // reset, returning the row to 0 = constant + terms.
    if (constantVariable != null) {
      rowVariables.updateVariable(constantVariable, -1.0f);
      constantVariable.index = -1;
      constantVariable = null;
    }
    // Solving for variableA: its coefficient a is removed and the rest is divided by -a. For
    // example, 0 = 6 + 2x - 4y pivoted on x gives amount -2, constant -3 and y coefficient 2, so x
    // = -3 + 2y.
    float amount = rowVariables.removeVariable(variableA, true) * -1.0f;
    constantVariable = variableA;
    // Division is skipped when the factor is exactly 1.
    if (amount == 1.0f) {
      return;
    }
    constant = constant / amount;
    rowVariables.divideByAmount(amount);
  }

  public final void removeSingleVariable(SolverSystem system, Variable variableA, boolean removeListener) {
    if (variableA != null) {
      // Only a resolved variable is folded in: its value times its coefficient moves into the
      // constant. A coefficient of 3 with value 2 adds 6.
      if (variableA.resolved) {
        constant = variableA.value * rowVariables.getVariableCoefficient(variableA) + constant;
        rowVariables.removeVariable(variableA, removeListener);
        if (removeListener) {
          variableA.removeListener(this);
        }
        // A row left with no terms marks itself done and tells the system an empty row exists.
        if (rowVariables.getCurrentSize() == 0) {
          isDone = true;
          system.hasEmptyRow = true;
        }
      }
    }
  }

  public boolean isEmpty() {
    // Empty means no solved-for variable, a zero constant and no terms.
    return constantVariable == null && constant == 0.0f && rowVariables.getCurrentSize() == 0;
  }

  public void addFromRow(SolverSystem system, SolverRow arrayRow, boolean removeListener) {
    // Substitutes arrayRow's solved-for variable. updateFromRow returns its old coefficient k, and
    // arrayRow's constant times k is added here. With k = 2 and arrayRow's constant 5, the
    // constant rises by 10.
    float amount = rowVariables.updateFromRow(arrayRow, removeListener);
    constant = arrayRow.constant * amount + constant;
    if (removeListener) {
      arrayRow.constantVariable.removeListener(this);
    }
    // Here done also requires a solved-for variable, unlike in removeSingleVariable.
    if (constantVariable != null && rowVariables.getCurrentSize() == 0) {
      isDone = true;
      system.hasEmptyRow = true;
    }
  }

  /**
   * Term store operations a row relies on; the cache constructor builds an ArrayLinkedVariables
   * for it.
   */
  public interface RowVariables {
    int getCurrentSize();

    float getVariableValue(int index);

    Variable getVariable(int index);

    float getVariableCoefficient(Variable variable);

    void updateVariable(Variable variable, float value);

    void clear();

    void addVariable(Variable variable, float value, boolean removeListener);

    boolean hasVariable(Variable variable);

    float removeVariable(Variable variable, boolean removeListener);

    float updateFromRow(SolverRow arrayRow, boolean removeListener);

    void invert();

    void divideByAmount(float amount);
  }

  @Override
  public String toString() {
    // Prints 'var = constant ± terms', dropping coefficients of 1 and writing a negative first
    // term as a leading '- '. When nothing follows '=', it ends in 0.0.
    String result = (constantVariable == null ? "0" : "" + constantVariable) + " = ";
    boolean present = false;
    if (constant != 0.0f) {
      result = result + constant;
      present = true;
    }
    int currentSize = rowVariables.getCurrentSize();
    int i = 0;
    while (i < currentSize) {
      Variable variable = rowVariables.getVariable(i);
      if (variable != null) {
        float amount = rowVariables.getVariableValue(i);
        if (amount != 0.0f) {
          String name = variable.toString();
          if (!present) {
            if (amount < 0.0f) {
              result = result + "- ";
              amount *= -1.0f;
            }
          } else if (amount > 0.0f) {
            result = result + " + ";
          } else {
            result = result + " - ";
            amount *= -1.0f;
          }
          if (amount == 1.0f) {
            result = result + name;
          } else {
            result = result + amount + " " + name;
          }
          present = true;
        }
      }
      i += 1;
    }
    return !present ? result + "0.0" : result;
  }
}
