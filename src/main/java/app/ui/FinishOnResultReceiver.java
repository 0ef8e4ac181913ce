/*
 * Ends the settings activity as soon as any result arrives; the result code and data are ignored.
 */
package app.ui;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.obdator.activities.SettingsActivity;

public final class FinishOnResultReceiver extends ResultReceiver{
	public final SettingsActivity settingsActivity;

	public FinishOnResultReceiver(SettingsActivity settingsActivity){
		// No Handler is given, so results are not posted to a handler's thread.
		super(null);
		this.settingsActivity = settingsActivity;
	}

	@Override
	public final void onReceiveResult(int resultCode, Bundle resultData){
		settingsActivity.finish();
	}

}
