/*
 * Each tap moves the tutorial pager forward one page, and the tutorial is left once the last page
 * is passed.
 */
package app.ui;

import android.view.View;

import com.obdator.activities.TutorialActivity;

public final class TutorialNextClickListener implements View.OnClickListener{
	public final TutorialActivity activity;

	public TutorialNextClickListener(TutorialActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(View view){
		int nextPage = activity.pager.getCurrentItem()+1;
		// The limit of 6 treats pages 0 to 5 as the tutorial. From page 5, nextPage is 6, so
		// routing happens instead of a page change.
		if(nextPage < 6){
			activity.pager.setCurrentItem(nextPage, false);
		}else{
			TutorialActivity.routeAfterTutorial(activity);
		}
	}

}
