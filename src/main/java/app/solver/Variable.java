/*
 * Tracks which solver rows refer to this variable, so that when it is fixed to a value or
 * dispatched, each such row can be updated and the list emptied. addListener and removeListener
 * keep the list free of duplicates and in insertion order. update and dispatch each walk the list
 * once and then clear it. reset returns the object to a blank state for reuse, and compareTo
 * orders variables by priority.
 */
package app.solver;

import java.util.Arrays;

public final class Variable implements Comparable
{
   public int kind;
   public int priority;

   public int index;
   public int listenerCount;
   public int state;
   public int generation;
   public boolean changed;

   public SolverRow[] listeners;
   public float[] weights;
   public float[] scratch;

   public boolean resolved;
   public float value;

   /**
    * priority and index start at -1, the same values reset restores; the listener array has room
    * for 16 rows and grows when needed.
    */
   public Variable(int kind) 
   {
      this.priority = -1;
      this.index = -1;
      this.kind = kind;
      this.state = 0;
      this.resolved = false;
      this.weights = new float[9];
      this.scratch = new float[9];
      this.listeners = new SolverRow[16];
      this.listenerCount = 0;
      this.generation = 0;
   }

   /**
    * The linear scan makes adding a row already present a no-op; a full array is doubled, e.g. the
    * 17th row grows it from 16 to 32 slots.
    */
   public final void addListener(SolverRow row)
   {
      for (int kx = 0; kx < listenerCount; ++kx)
      {
         if (listeners[kx] == row)
            return;
      }

      if (listenerCount >= listeners.length)
         listeners = Arrays.copyOf(listeners, listeners.length*2);

      listeners[listenerCount] = row;
      listenerCount++;
   }
  
   /**
    * Later entries shift left by one so the remaining rows keep their order; a row that is not in
    * the list leaves it unchanged.
    */
   public final void removeListener(SolverRow row)
   {
      for (int kx = 0; kx < listenerCount; ++kx)
      {
         if (listeners[kx] == row) 
         {
            for (int k0 = kx; k0 < listenerCount - 1; k0++) 
            {
               listeners[k0] = listeners[k0 + 1];
            }
            listenerCount--;
            return;
         }
      }
   }

   public final void reset()
   {
      kind = 5;
      state = 0;
      priority = -1;
      index = -1;
      value = 0.0f;
      resolved = false;
      for (int i = 0; i < listenerCount; i++)
         listeners[i] = null;

      listenerCount = 0;
      generation = 0;
      changed = false;
      Arrays.fill(scratch, 0.0f);
   }

   @Override
   public final int compareTo(Object other) 
   {
      // The difference is negative, zero or positive as this priority is lower, equal or higher,
      // e.g. 3 against 7 gives -4.
      return priority - ((Variable) other).priority;
   }

   public final void update(SolverSystem system, float value)
   {	
      this.value = value;
      resolved = true;
      // The count is read before the loop so the bound stays fixed even if the calls change
      // listenerCount; afterwards the list is emptied.
      int kx = listenerCount;
      
      index = -1;

      for (int i = 0; i < kx; i++)
         listeners[i].removeSingleVariable(system, this, false);

      listenerCount = 0;
   }

   public final void dispatch(SolverSystem system, SolverRow row)
   {
      // the rows may change the listener list while being updated
      int count = listenerCount;
      for (int kx = 0; kx < count; ++kx)
         listeners[kx].addFromRow(system, row, false);
      listenerCount = 0;
   }

   @Override
   public final String toString() 
   {
      // Only the priority is printed, e.g. "3".
      return (new StringBuilder()).append(priority).toString();
   }
}
