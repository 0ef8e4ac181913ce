/*
 * Asks for removal of the device selected on the account screen: a click posts a
 * DeviceRemoveRequestEvent with that device id, the account id and the password on the app event
 * bus, then clears the screen's device selection.
 */
package app.ui;

import android.view.View;

import com.obdator.activities.AccountDetailActivity;
import com.obdator.app.VPNApplicationImpl;

import events.DeviceRemoveRequestEvent;

public final class AccountRefreshListener implements View.OnClickListener {
    public final AccountDetailActivity accountActivity;

    public AccountRefreshListener(AccountDetailActivity accountDetailActivity) {
        this.accountActivity = accountDetailActivity;
    }

    @Override
    public final void onClick(View view) {
        // Progress is shown and deactivate is disabled, and this listener never re-enables it.
        this.accountActivity.removeDeviceProgress.setVisibility(View.VISIBLE);
        this.accountActivity.deactivateButton.setEnabled(false);
        DeviceRemoveRequestEvent deviceRemoveRequestEvent = new DeviceRemoveRequestEvent(this.accountActivity.selectedDeviceId, this.accountActivity.accountId, this.accountActivity.password);
        VPNApplicationImpl.eventBus.post(deviceRemoveRequestEvent);
        // The selection is reset to -1 and null only after the event is built, so the request
        // still carries the id that was selected.
        this.accountActivity.selectedDeviceIndex = -1;
        this.accountActivity.selectedDeviceId = null;
    }
}
