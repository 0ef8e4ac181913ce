/*
 * Stores the weak Wi-Fi preference from the settings screen's weak Wi-Fi radio group, based on
 * where the checked button sits in the group.
 */
package app.ui;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.prefs.VpnPref;
import com.obdator.activities.SettingsActivity;

public final class WeakWifiRadioListener implements RadioGroup.OnCheckedChangeListener{
	public final SettingsActivity settingsActivity;

	public WeakWifiRadioListener(SettingsActivity settingsActivity){
		this.settingsActivity = settingsActivity;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId){
		// The button is looked up in weakWifiGroup and checked. Position 0 stores false and
		// position 1 stores true; any other position leaves the preference unchanged.
		RadioButton b = settingsActivity.weakWifiGroup.findViewById(checkedId);
		b.setChecked(true);
		int ix = settingsActivity.weakWifiGroup.indexOfChild(b);
		
		switch(ix){
		case 0:
			VpnPref.USEWEAKWIFI.setBoolean(false);
			break;
		case 1:
			VpnPref.USEWEAKWIFI.setBoolean(true);
		}
	}

}
