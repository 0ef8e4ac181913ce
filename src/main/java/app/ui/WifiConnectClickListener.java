/*
 * On each tap, turns Wi-Fi use on or off in the VPN service's shared state model to match the
 * Wi-Fi checkbox.
 */
package app.ui;

import android.view.View;

import com.evvinia.vpn.service.BaduVPNService;
import com.obdator.activities.ConnectActivity;
import app.vpn2.NetworkType;
import app.util.ClickDebouncer;

public final class WifiConnectClickListener implements View.OnClickListener{
	public final ConnectActivity connectActivity;

	public WifiConnectClickListener(ConnectActivity connectActivity){
		this.connectActivity = connectActivity;
	}

	@Override
	public final void onClick(View view){
		// ClickDebouncer gets the checkbox and 500L before the checkbox's checked state is read
		// and applied.
		ClickDebouncer.debounce(connectActivity.wifiCheckBox, 500L);
		BaduVPNService.stateModel.setNetworkEnabled(connectActivity.wifiCheckBox.isChecked(), NetworkType.WIFI);
	}

}
