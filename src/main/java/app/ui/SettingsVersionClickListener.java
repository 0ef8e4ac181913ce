/*
 * Tapping the version view steps a debug-mode counter. The fifth tap switches on verbose logging
 * into the user model and marks the title, and the tap after that switches it off and clears the
 * collected log. Taps one to four change nothing visible.
 */
package app.ui;

import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.evvinia.vpn.service.BaduVPNService;
import com.obdator.activities.SettingsActivity;
import com.obdator.app.VPNApplicationImpl;

import app.billing.UserModel;
import bus.EventBus;
import logging.Logger;
import app.prefs.VpnPref;
import app.vpn2.VpnSetting;

import org.json.JSONArray;

public final class SettingsVersionClickListener implements View.OnClickListener {
	public final SettingsActivity settingsActivity;

	public SettingsVersionClickListener(SettingsActivity settingsActivity) {
		this.settingsActivity = settingsActivity;
	}

	@Override
	public final void onClick(View view) {
		// The counter is a static field of SettingsActivity, so every listener and settings screen
		// in the process shares it.
		int taps = SettingsActivity.debugTapCount;
		if (taps == 5) {
			// fifth tap again: leave debug mode and drop the collected log
			SettingsActivity.debugTapCount = 0;
			settingsActivity.titleView.setText("Settings");
			settingsActivity.titleView.setTextColor(0xFF333333);
			VPNApplicationImpl.vpnState.resetState();
			UserModel userModel = VPNApplicationImpl.vpnState;
			synchronized (userModel) {
				userModel.log = new JSONArray();
				userModel.save();
			}
		} else if ((SettingsActivity.debugTapCount = taps + 1) == 5) {
			// fifth tap: turn on full logging into the user model
			settingsActivity.titleView.setText("Settings (+)");
			settingsActivity.titleView.setTextColor(Color.RED);
			UserModel userModel = VPNApplicationImpl.vpnState;
			Logger appLogger = VPNApplicationImpl.log;
			// The user model is added as a sink to the app, bus and service loggers, and all three
			// are then set to verbose and made not silent.
			appLogger.addSink(userModel);
			Logger busLogger = EventBus.logger;
			busLogger.addSink(userModel);
			Logger serviceLogger = BaduVPNService.log;
			serviceLogger.addSink(userModel);
			appLogger.level = Log.VERBOSE;
			busLogger.level = Log.VERBOSE;
			serviceLogger.level = Log.VERBOSE;
			VpnPref.LOGEVENTS.setBoolean(true);
			VpnSetting.LOGEVENTS.setBoolean(true);
			appLogger.silent = false;
			busLogger.silent = false;
			serviceLogger.silent = false;
			userModel.dirty = true;
		}
	}
}
