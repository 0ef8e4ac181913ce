/*
 * Leaves the tutorial at once on tap, by the same route the next button takes after the last page.
 */
package app.ui;

import android.view.View;

import com.obdator.activities.TutorialActivity;

public final class TutorialSkipClickListener implements View.OnClickListener{
	public final TutorialActivity activity;

	public TutorialSkipClickListener(TutorialActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(View view){
		TutorialActivity.routeAfterTutorial(activity);
	}

}
