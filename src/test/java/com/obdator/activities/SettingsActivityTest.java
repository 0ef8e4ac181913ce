/*
 * Tests SettingsActivity: each radio choice is written at once to the VpnPref and VpnSetting
 * stores, and reopening shows what the stores hold. The second test covers the falcon icon, whose
 * fifth tap turns event logging on and whose next tap turns it off. While logging is on, writes
 * from the app, the event bus and the VPN service reach the user's log buffer; turning it off
 * empties the buffer and drops later writes.
 */
package com.obdator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.evvinia.vpn.service.BaduVPNService;
import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.billing.UserModel;
import app.prefs.VpnPref;
import app.vpn2.VpnSetting;
import bus.EventBus;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SettingsActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    SettingsActivity open(final Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Checks the checked button of each radio group in the order auto start, tutorial, weak Wi-Fi,
     * clear stats.
     */
    void assertShown(final SettingsActivity s, final int auto, final int tutorial, final int weakWifi, final int clearStats) {
        assertEquals(auto, s.autoStartGroup.getCheckedRadioButtonId());
        assertEquals(tutorial, s.tutorialGroup.getCheckedRadioButtonId());
        assertEquals(weakWifi, s.weakWifiGroup.getCheckedRadioButtonId());
        assertEquals(clearStats, s.clearStatsGroup.getCheckedRadioButtonId());
    }

    @Test
    public void settingsFromConnectStoreEachChoiceAndShowItOnReopen() {
        final ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        connect.settingsButton.performClick();
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        final SettingsActivity s = open(intent);
        // By default every option shows as on.
        assertShown(s, R.id.autoStartOn, R.id.showTutorialOn, R.id.useWeakWifiOn, R.id.clearStatsDailyOn);
        s.findViewById(R.id.autoStartOff).performClick();
        s.findViewById(R.id.showTutorialOff).performClick();
        s.findViewById(R.id.useWeakWifiOff).performClick();
        s.findViewById(R.id.clearStatsDailyOff).performClick();
        assertFalse(VpnSetting.AUTOCONNECT.getBoolean());
        assertFalse(VpnPref.SHOWTUTORIAL.getBoolean());
        assertFalse(VpnPref.USEWEAKWIFI.getBoolean());
        // Turning daily clearing off stores the int 1 in STATSTTL rather than a boolean.
        assertEquals(1, VpnPref.STATSTTL.getInt());

        final Configuration c = s.getResources().getConfiguration();
        final String version = s.versionStatsView.getText().toString();
        assertTrue(version, version.contains("Android " + Build.VERSION.RELEASE));
        // The version text holds the release, the screen size in dp from the current
        // configuration, and ends with the upper-cased model and the device name.
        assertTrue(version, version.contains("D " + c.screenWidthDp + " x " + c.screenHeightDp));
        assertTrue(version, version.endsWith("\n" + Build.MODEL.toUpperCase() + ", " + Build.DEVICE));
        assertFalse(s.accountInfoButton.isEnabled());
        s.returnButton.performClick();
        assertTrue(s.isFinishing());

        // what the store holds, not the values cached in memory
        for (VpnPref p : VpnPref.values()) p.value = null;
        for (VpnSetting p : VpnSetting.values()) p.cachedValue = null;
        // A null intent also opens the screen.
        assertShown(open(null), R.id.autoStartOff, R.id.showTutorialOff, R.id.useWeakWifiOff, R.id.clearStatsDailyOff);
    }

    @Test
    public void fiveTapsTurnDebugModeOnAndTheNextTurnsItOff() {
        final UserModel user = VPNApplicationImpl.vpnState;
        final SettingsActivity s = open(null);
        // Four taps change nothing: the title stays plain and a DEBUG write is not kept.
        for (int i = 0; i < 4; i++) s.falconIcon.performClick();
        assertEquals("Settings", s.titleView.getText().toString());
        VPNApplicationImpl.log.write(Log.DEBUG, "probe %d", 0);
        assertFalse(user.log.toString().contains("probe 0"));

        // The fifth tap marks the title with (+) in red and sets both LOGEVENTS entries.
        s.falconIcon.performClick();
        assertEquals("Settings (+)", s.titleView.getText().toString());
        assertEquals(Color.RED, s.titleView.getCurrentTextColor());
        assertTrue(VpnPref.LOGEVENTS.getBoolean());
        assertTrue(VpnSetting.LOGEVENTS.getBoolean());
        VPNApplicationImpl.log.write(Log.DEBUG, "probe %d", 1);
        EventBus.logger.write(Log.DEBUG, "probe %d", 2);
        BaduVPNService.log.write(Log.DEBUG, "probe %d", 3);
        final String log = user.log.toString();
        // All three loggers write into the same user log while logging is on.
        assertTrue(log, log.contains("probe 1") && log.contains("probe 2") && log.contains("probe 3"));
        // A newly opened screen reads the stored flag and shows the mark too.
        assertEquals("Settings (+)", open(null).titleView.getText().toString());

        s.falconIcon.performClick();
        assertEquals("Settings", s.titleView.getText().toString());
        // The next tap turns logging off and empties the user log.
        assertEquals(0, user.log.length());
        assertFalse(VpnPref.LOGEVENTS.getBoolean());
        assertFalse(VpnSetting.LOGEVENTS.getBoolean());
        VPNApplicationImpl.log.write(Log.ERROR, "probe %d", 4);
        // Even ERROR writes are dropped once logging is off.
        assertEquals(0, user.log.length());
    }
}
