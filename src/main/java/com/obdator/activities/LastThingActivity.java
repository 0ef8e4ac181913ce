/*
 * Portrait screen with one CONTINUE button that asks VpnService for consent. The answer comes
 * either at once, as a null intent, or later through onActivityResult with PREPARE_REQUEST. Both
 * successful paths meet in onPrepared, which records the consent and replaces the whole task with
 * the connect screen.
 */
package com.obdator.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import base.BaseActivity;
import app.prefs.VpnPref;

import com.obdator.app.R;

/**
 * The last step before the connect screen: the system's VPN consent. Given, VpnPref.PREPARED is
 * set and the connect screen opens; refused, PREPARED stays unset and this screen stays, so the
 * user may ask again with CONTINUE.
 */
public class LastThingActivity extends BaseActivity {
    /** Request code of the system's VPN consent screen. */
    public static final int PREPARE_REQUEST = 1545;

    public Button continueButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.last_thing);

        continueButton = findViewById(R.id.lastThingContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareVpn();
            }
        });
    }

    /**
     * A null intent from VpnService.prepare means consent is already held; otherwise the system's
     * consent screen is asked and its answer arrives in onActivityResult.
     */
    public final void prepareVpn() {
        final Intent consent = VpnService.prepare(this);
        if (consent == null) {
            onPrepared();
        } else {
            startActivityForResult(consent, PREPARE_REQUEST);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refusal, or any other request code, does nothing and leaves the button ready to ask
        // again.
        if (requestCode == PREPARE_REQUEST && resultCode == RESULT_OK) {
            onPrepared();
        }
    }

    public final void onPrepared() {
        VpnPref.PREPARED.setBoolean(true);
        Intent intent = new Intent(this, ConnectActivity.class);
        // CLEAR_TASK with NEW_TASK drops every activity of the task, so back from the connect
        // screen cannot return here; finish() ends this activity too.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
