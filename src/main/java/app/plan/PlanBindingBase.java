/*
 * Holds the views of a plan screen in final fields, so a data-binding subclass hands them over
 * once at construction. The two spot cards are GraphState wrappers rather than raw views.
 */
package app.plan;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.solver.GraphState;

public abstract class PlanBindingBase extends ViewDataBinding {
  public final RecyclerView planList;

  public final TextView planListTitle;

  public final GraphState spot1;

  public final GraphState spot2;

  public final ConstraintLayout rootLayout;

  public PlanBindingBase(View root, RecyclerView planList, TextView planListTitle, GraphState spot1,
      GraphState spot2, ConstraintLayout rootLayout) {
    // The superclass gets the root view first. The view fields are assigned after it and never
    // change.
    super(root);
    this.planList = planList;
    this.planListTitle = planListTitle;
    this.spot1 = spot1;
    this.spot2 = spot2;
    this.rootLayout = rootLayout;
  }
}
