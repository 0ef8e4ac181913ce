/*
 * Sends the launch to one of three screens, chosen from two stored flags, and never stays on
 * screen itself; the tutorial check comes first, so a pending tutorial wins even when consent is
 * missing.
 */
package com.obdator.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.prefs.VpnPref;

/**
 * Launcher without a screen of its own: opens the tutorial while VpnPref.SHOWTUTORIAL holds, else
 * the VPN consent step while VpnPref.PREPARED is false, else the connect screen, and finishes.
 */
public class MainActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Class<? extends Activity> next = VpnPref.SHOWTUTORIAL.getBoolean() ? TutorialActivity.class
                : !VpnPref.PREPARED.getBoolean() ? LastThingActivity.class
                : ConnectActivity.class;
        startActivity(new Intent(this, next));
        // Finishing right after the start takes this activity off the back stack, so Back from the
        // chosen screen does not come back to an empty activity.
        finish();
    }
}
