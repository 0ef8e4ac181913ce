/*
 * Toggles the VPN from the connect button: the button's current text decides between starting a
 * connection and stopping it.
 */
package app.ui;

import android.view.View;

import com.obdator.activities.ConnectActivity;

import app.util.ClickDebouncer;

public final class ConnectToggleListener implements View.OnClickListener {
    public final ConnectActivity connectActivity;

    public ConnectToggleListener(ConnectActivity connectActivity) {
        this.connectActivity = connectActivity;
    }

    @Override
    public final void onClick(View view) {
        ClickDebouncer.debounce(this.connectActivity.connectButton);
        this.connectActivity.connectButton.setEnabled(false);
        String label = "" + this.connectActivity.connectButton.getText();
        // The match ignores case, and any other label stops the connection. This listener leaves
        // the button disabled.
        if ("CONNECT".equalsIgnoreCase(label)) {
            this.connectActivity.startConnectDanceUI();
        } else {
            this.connectActivity.stopConnect();
        }
    }
}
