/*
 * Each tap switches the exit-node view between shown and hidden.
 */
package app.ui;

import android.view.View;

import com.obdator.activities.ConnectActivity;

public final class ToggleVisibilityClickListener implements View.OnClickListener{
	public final ConnectActivity connectActivity;

	public ToggleVisibilityClickListener(ConnectActivity connectActivity){
		this.connectActivity = connectActivity;
	}

	@Override
	public final void onClick(View view){
		// Hiding uses INVISIBLE, so the view keeps its layout space. Any state other than VISIBLE,
		// including GONE, becomes VISIBLE.
		if(connectActivity.networkExitNode.getVisibility() == View.VISIBLE){
			connectActivity.networkExitNode.setVisibility(View.INVISIBLE);
		}else{
			connectActivity.networkExitNode.setVisibility(View.VISIBLE);
		}
	}

}
