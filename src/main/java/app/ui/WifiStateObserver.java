/*
 * Refreshes the Wi-Fi row of the connect screen whenever the observed Wi-Fi ConnectionStatus
 * changes. It updates the status text, the checkbox tick and, while the VPN runs on an active
 * connected link, the checkbox text color. The exit node display is refreshed after each change.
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

public final class WifiStateObserver implements androidx.lifecycle.Observer<ConnectionStatus> {
	public final ConnectActivity connectActivity;

	public WifiStateObserver(ConnectActivity connectActivity) {
		this.connectActivity = connectActivity;
	}

	@Override
	public final void onChanged(ConnectionStatus status) {
		ConnectActivity activity = this.connectActivity;
		// Holds the activity's monitor like the LTE observer, so the two rows are not updated at
		// once; a null status still reaches updateExitNode.
		synchronized (activity) {
			if (status != null) {
				CheckBox checkBox = activity.findViewById(R.id.wifiCheckBox);
				activity.updateNetworkStatus(checkBox,
						(TextView) activity.findViewById(R.id.wifiNetworkStatus),
						status);
				activity.wifiCheckBox.setChecked(status.enabled);
				if (VpnSetting.RUNNING.getBoolean()
						&& status.connected
						&& status.active) {
					// While running, the label shows standby when LTE is up and bondRatio()
					// is 4. Otherwise it shows connected.
					if (BaduVPNService.stateModel.isNetworkUp(NetworkType.LTE)
							&& BaduVPNService.stateModel.bondRatio() == 4) {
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
