/*
 * Closes the dialog activity when cancel is tapped, first posting the activity's cancel event on
 * the default event bus if one is set.
 */
package app.ui;

import android.view.View;

import com.obdator.activities.DialogActivity;
import bus.EventBus;

public final class DialogCancelClickListener implements View.OnClickListener{
	public final DialogActivity activity;

	public DialogCancelClickListener(DialogActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(View view){
		if(activity.cancelEvent!=null){
			EventBus.defaultInstance.post(activity.cancelEvent);
		}
		activity.finish();
	}

}
