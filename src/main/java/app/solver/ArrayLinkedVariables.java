/*
 * Stores a solver row's terms as a singly linked list threaded through three parallel arrays.
 * variableIds, values and nextIndices share a slot index, head is the first slot, and a next index
 * of -1 ends the list. Removed slots are marked with id -1 and reused, tail and full track the
 * fresh end of the arrays, and the arrays double when no slot is free. Every walk stops after size
 * steps as well as at -1. Adding or removing a term also registers or unregisters the row as a
 * listener on the variable and adjusts its generation count.
 */
package app.solver;

import java.util.Arrays;

public final class ArrayLinkedVariables implements SolverRow.RowVariables {
  /**
   * size counts linked entries, not used slots. After a growth, capacity equals the arrays' new
   * length.
   */
  public int size = 0;
  public int capacity = 8;
  public int[] variableIds = new int[capacity];
  public int[] nextIndices = new int[capacity];
  public float[] values = new float[capacity];
  /**
   * head -1 means an empty list. tail is the last slot taken from the fresh end, and full means
   * that end has reached the array length.
   */
  public int head = -1;
  public int tail = -1;
  public boolean full = false;
  public final SolverRow row;
  public final GraphState cache;

  public ArrayLinkedVariables(SolverRow row, GraphState cache) {
    this.row = row;
    this.cache = cache;
  }

  @Override
  public final int getCurrentSize() {
    return size;
  }

  @Override
  public final float getVariableCoefficient(Variable priority) {
    // Linear search matching the variable's priority against the stored ids. A variable not in the
    // row reads as coefficient 0.
    int searches = 0;
    int i = head;

    while (i != -1 && searches < size) {
      if (variableIds[i] == priority.priority) {
        return values[i];
      }
      i = nextIndices[i];
      searches += 1;
    }
    return 0.0f;
  }

  @Override
  public final float getVariableValue(int poll) {
    // Indexes by list position, not by slot: 0 is the value at head, 1 the next linked entry. A
    // position past size gives 0.
    int count = 0;
    int entry = head;

    while (entry != -1 && count < size) {
      if (count == poll) {
        return values[entry];
      }
      entry = nextIndices[entry];
      count += 1;
    }
    return 0.0f;
  }

  @Override
  public final Variable getVariable(int index) {
    int count = 0;
    int entry = head;

    while (entry != -1 && count < size) {
      if (count == index) {
        // Ids index the cache's rules array of Variable.
        return ((Variable[]) cache.rules)[variableIds[entry]];
      }
      entry = nextIndices[entry];
      count += 1;
    }
    // Past the end of the list the result is null, where the value getters give 0.
    return null;
  }

  @Override
  public final float removeVariable(Variable toRemove, boolean b) {
    int found = head;
    if (found == -1) {
      return 0.0f;
    }
    int searches = 0;
    int previous = -1;
    while (found != -1 && searches < size) {
      if (variableIds[found] == toRemove.priority) {
        // Unlinks the entry by moving head when it is first, otherwise by pointing the previous
        // entry past it.
        if (found == head) {
          head = nextIndices[found];
        } else {
          nextIndices[previous] = nextIndices[found];
        }

        if (b) {
          toRemove.removeListener(row);
        }
        toRemove.generation -= 1;
        size -= 1;
        // An id of -1 frees the slot for the free-slot scan in the insert paths.
        variableIds[found] = -1;
        // Once the fresh end is used up, the freed slot becomes tail, so the next insert can take
        // it directly.
        if (full) {
          tail = found;
        }
        return values[found];
      }
      previous = found;
      found = nextIndices[found];
      searches += 1;
    }

    return 0.0f;
  }

  @Override
  public final void clear() {
    int count = 0;
    int next = head;

    while (next != -1 && count < size) {
      // Each linked variable drops this row as a listener. Generation counts are not changed here,
      // unlike in removeVariable.
      Variable current = ((Variable[]) cache.rules)[variableIds[next]];
      if (current != null) {
        current.removeListener(row);
      }
      int nextPosition = nextIndices[next];
      next = nextPosition;
      count += 1;
    }
    // Resetting the indices without wiping the arrays is enough, because every walk is bounded by
    // head and size.
    head = -1;
    tail = -1;
    full = false;
    size = 0;
  }

  @Override
  public final boolean hasVariable(Variable variableA) {
    int count = head;
    if (count == -1) {
      return false;
    }
    int condition = 0;
    while (count != -1 && condition < size) {
      if (variableIds[count] == variableA.priority) {
        return true;
      }
      count = nextIndices[count];
      condition += 1;
    }
    return false;
  }

  @Override
  public final void divideByAmount(float amount) {
    int i = 0;
    int j = head;

    while (j != -1 && i < size) {
      values[j] /= amount;
      j = nextIndices[j];
      i += 1;
    }
  }

  @Override
  public final void addVariable(Variable variableA, float amount, boolean b) {
    float f;
    // Amounts within 0.001 of zero are dropped rather than stored.
    if (amount > -0.001f && amount < 0.001f) {
      return;
    }
    int found = head;
    int searches;
    // Empty list: slot 0 becomes the only entry. On a fresh row tail goes from -1 to 0.
    if (found == -1) {
      head = 0;
      values[0] = amount;
      variableIds[0] = variableA.priority;
      nextIndices[0] = -1;
      variableA.generation += 1;
      variableA.addListener(row);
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

    int searches2 = 0;
    int previous = -1;
    while (true) {
      // The end was reached without a match, so the variable needs a new slot.
      if (found == -1 || searches2 >= size) {
        int index = tail + 1;
        // Slot choice: the one after tail while fresh slots remain. When full, tail itself if it
        // was freed, otherwise the array length, which starts a search.
        if (full) {
          if (variableIds[tail] != -1) {
            searches = variableIds.length;
          } else {
            searches = tail;
          }
        } else {
          searches = index;
        }
        // With fewer entries than slots, the first slot marked -1 is taken.
        if (searches >= variableIds.length && size < variableIds.length) {
          int l = 0;
          while (true) {
            if (l >= variableIds.length) {
              break;
            }
            if (variableIds[l] == -1) {
              searches = l;
              break;
            }
            l += 1;
          }
        }

        // No free slot, so capacity doubles and the entry goes at the old length. For example,
        // with 8 slots all used, capacity becomes 16, the entry lands in slot 8, and tail goes
        // from 7 to 8.
        if (searches >= variableIds.length) {
          searches = variableIds.length;
          int intValue = capacity *= 2;
          full = false;
          tail = searches - 1;
          values = Arrays.copyOf(values, intValue);
          variableIds = Arrays.copyOf(variableIds, capacity);
          nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[searches] = variableA.priority;
        values[searches] = amount;
        // The entry is linked after previous, the last visited entry with a smaller id, so a list
        // ordered by id stays ordered. With no such entry it becomes the new head.
        if (previous != -1) {
          nextIndices[searches] = nextIndices[previous];
          nextIndices[previous] = searches;
        } else {
          nextIndices[searches] = head;
          head = searches;
        }
        variableA.generation += 1;
        variableA.addListener(row);
        size += 1;
        if (!full) {
          tail += 1;
        }
        if (tail >= variableIds.length) {
          full = true;
          tail = variableIds.length - 1;
        }
        return;
      }
      if (variableIds[found] == variableA.priority) {
        break;
      }
      if (variableIds[found] < variableA.priority) {
        previous = found;
      }
      found = nextIndices[found];
      searches2 += 1;
    }
    // The sum snaps to zero inside ±0.001. For example, 0.5 plus -0.4995 gives 0.0005, which is
    // stored as 0, and the entry is then unlinked.
    float val = 1E-3f;
    float current = values[found];
    values[found] = current + amount;
    f = values[found];
    float intValue;
    if (f > -val && f < val) {
      intValue = 0.0f;
    } else {
      intValue = f;
    }
    values[found] = intValue;
    // A zero sum unlinks the entry as removeVariable does. The listener is dropped only when b is
    // true.
    if (intValue == 0.0f) {
      if (found == head) {
        head = nextIndices[found];
      } else {
        nextIndices[previous] = nextIndices[found];
      }
      if (b) {
        variableA.removeListener(row);
      }
      if (full) {
        tail = found;
      }
      variableA.generation -= 1;
      size -= 1;
    }
  }

  @Override
  public final void updateVariable(Variable variableA, float amount) {
    // Zero means delete, and this path always unregisters the listener.
    if (amount == 0.0f) {
      removeVariable(variableA, true);
      return;
    }
    int found = head;
    if (found == -1) {
      head = 0;
      values[0] = amount;
      variableIds[0] = variableA.priority;
      nextIndices[0] = -1;
      variableA.generation += 1;
      variableA.addListener(row);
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
    int searches = 0;
    int previous = -1;
    // Same slot search and ordered insert as addVariable, but an existing entry's value is
    // replaced rather than summed.
    while (true) {
      if (found == -1 || searches >= size) {
        int index = tail + 1;
        int grow;
        if (full) {
          if (variableIds[tail] != -1) {
            grow = variableIds.length;
          } else {
            grow = tail;
          }
        } else {
          grow = index;
        }
        if (grow >= variableIds.length && size < variableIds.length) {
          int l = 0;
          while (true) {
            if (l >= variableIds.length) {
              break;
            }
            if (variableIds[l] == -1) {
              grow = l;
              break;
            }
            l += 1;
          }
        }
        if (grow >= variableIds.length) {
          grow = variableIds.length;
          int intValue = capacity *= 2;
          full = false;
          tail = grow - 1;
          values = Arrays.copyOf(values, intValue);
          variableIds = Arrays.copyOf(variableIds, capacity);
          nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[grow] = variableA.priority;
        values[grow] = amount;
        if (previous != -1) {
          nextIndices[grow] = nextIndices[previous];
          nextIndices[previous] = grow;
        } else {
          nextIndices[grow] = head;
          head = grow;
        }
        variableA.generation += 1;
        variableA.addListener(row);
        size += 1;
        if (!full) {
          tail += 1;
        }
        // Unlike addVariable, this also marks full once size fills the array.
        if (size >= variableIds.length) {
          full = true;
        }
        if (tail >= variableIds.length) {
          full = true;
          tail = variableIds.length - 1;
        }
        return;
      }
      if (variableIds[found] == variableA.priority) {
        break;
      }
      if (variableIds[found] < variableA.priority) {
        previous = found;
      }
      found = nextIndices[found];
      searches += 1;
    }
    // Overwrites without a near-zero check, so small non-zero amounts are kept.
    values[found] = amount;
  }

  @Override
  public final float updateFromRow(SolverRow arrayRow, boolean b) {
    // Substitution: the coefficient k of the other row's solved-for variable is taken out, and
    // each of that row's terms is added scaled by k. For example, if this row holds 2·x and the
    // other row gives x in terms of 3·y, the x term goes and 6·y is added.
    float pivotValue = getVariableCoefficient(arrayRow.constantVariable);
    removeVariable(arrayRow.constantVariable, b);
    SolverRow.RowVariables variables = arrayRow.rowVariables;
    int currentSize = variables.getCurrentSize();

    for (int location = 0; location < currentSize; location += 1) {
      Variable currentVariable = variables.getVariable(location);
      float f = variables.getVariableCoefficient(currentVariable);
      addVariable(currentVariable, f * pivotValue, b);
    }
    // The caller scales the other row's constant by this returned factor.
    return pivotValue;
  }

  @Override
  public final void invert() {
    int visits = 0;
    int index = head;

    while (index != -1 && visits < size) {
      // Negates each coefficient in list order.
      values[index] *= -1.0f;
      index = nextIndices[index];
      visits += 1;
    }
  }

  @Override
  public final String toString() {
    String result = "";
    int index = head;
    int visits = 0;

    while (index != -1 && visits < size) {
      Variable current = ((Variable[]) cache.rules)[variableIds[index]];
      float intValue = values[index];

      // Writes each term as value and variable in list order; an empty list gives an empty string.
      result = result + " -> " + intValue + " : " + current;
      index = nextIndices[index];
      visits += 1;
    }
    return result;
  }
}
