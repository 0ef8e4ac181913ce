/*
 * Clears the stored PREPARED and RUNNING flags to false, then finishes at once without showing a
 * layout.
 */
package com.obdator.activities;

import android.os.Bundle;

import base.BaseActivity;
import app.prefs.VpnPref;

public class ExitActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VpnPref.PREPARED.setBoolean(false);
        VpnPref.RUNNING.setBoolean(false);

        finish();
    }
}
