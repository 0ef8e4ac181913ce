/*
 * Opens a confirmation dialog when the logout control is tapped, before any logout happens.
 */
package app.ui;

import android.view.View;

import com.obdator.activities.ConnectActivity;
import com.obdator.activities.DialogActivity;
import events.LogoutPromptDialogEvent;

public final class LogoutClickListener implements View.OnClickListener{
	public final ConnectActivity connectActivity;

	public LogoutClickListener(ConnectActivity connectActivity){
		this.connectActivity = connectActivity;
	}

	@Override
	public final void onClick(View arg0){
		// The dialog text says logout disconnects the device and removes its login keys but leaves
		// the subscription alone. A new LogoutPromptDialogEvent is passed with the activity, and
		// the last argument is null.
		DialogActivity.show("Please Note ...",
			"Logout From SampleNet",
			"Logging out will disconnect this device and remove "
				+ "the login keys used to connect with the SampleNet service.\n\n"
				+ "Logging out does NOT cancel the subscription or change "
				+ "the list of devices attached to the subscription.\n\n"
				+ "To log back in and use SampleNet again, simply press the CONNECT button.",
			"PROCEED",
			"CANCEL",
			connectActivity,
			new LogoutPromptDialogEvent(),
			null
		);
	}

}
