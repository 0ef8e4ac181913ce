/*
 * Closes the dialog activity when close is tapped, first posting the activity's confirm event on
 * the default event bus if one is set.
 */
package app.ui;

import android.view.View;

import com.obdator.activities.DialogActivity;
import bus.EventBus;

public final class DialogCloseClickListener implements View.OnClickListener{
	public final DialogActivity activity;

	public DialogCloseClickListener(DialogActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(View v){
		if(activity.confirmEvent!=null){
			EventBus.defaultInstance.post(activity.confirmEvent);
		}
		activity.finish();
	}

}
