/*
 * Refreshes the LTE row of the connect screen whenever the observed LTE ConnectionStatus changes.
 * It updates the status text, the checkbox tick and, while the VPN runs on an active connected
 * link, the checkbox text color. The exit node display is refreshed after each change.
 */
package app.ui;

import android.widget.CheckBox;
import android.widget.TextView;

import com.evvinia.vpn.service.BaduVPNService;
import com.obdator.activities.ConnectActivity;
import com.obdator.app.R;

import state.ConnectionStatus;
import app.vpn2.NetworkType;
import app.vpn2.VpnSetting;

public final class LteStateObserver implements androidx.lifecycle.Observer<ConnectionStatus> {
	public final ConnectActivity connectActivity;

	public LteStateObserver(ConnectActivity connectActivity) {
		this.connectActivity = connectActivity;
	}

	@Override
	public final void onChanged(ConnectionStatus status) {
		ConnectActivity activity = this.connectActivity;
		// Updates run while holding the activity's monitor, the same one the Wi-Fi observer takes;
		// a null status skips them but still refreshes the exit node.
		synchronized (activity) {
			if (status != null) {
				CheckBox checkBox = activity.findViewById(R.id.lteCheckBox);
				activity.updateNetworkStatus(checkBox,
						(TextView) activity.findViewById(R.id.lteNetworkStatus),
						status);
				activity.lteCheckBox.setChecked(status.enabled);
				if (VpnSetting.RUNNING.getBoolean()
						&& status.connected
						&& status.active) {
					// While running, the label shows standby when Wi-Fi is up and
					// bondRatio() is 0. Otherwise it shows connected.
					if (BaduVPNService.stateModel.isNetworkUp(NetworkType.WIFI)
							&& BaduVPNService.stateModel.bondRatio() == 0) {
						checkBox.setTextColor(activity.getResources().getColor(R.color.colorStandby));
					} else {
						checkBox.setTextColor(activity.getResources().getColor(R.color.colorConnected));
					}
				}
			}
		}
		activity.updateExitNode();
	}
}
