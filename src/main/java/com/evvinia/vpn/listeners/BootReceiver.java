/*
 * Handles only the boot-completed broadcast, which makes it read the stored VPN preference flags,
 * and offers a static helper that binds a VpnServiceConnection to BaduVPNServiceO, creating the
 * service if it is not running.
 */
package com.evvinia.vpn.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.evvinia.vpn.service.o.BaduVPNServiceO;

import app.prefs.VpnPref;

import app.vpn.VpnServiceConnection;

import app.vpn2.VpnSetting;

import bus.EventBus;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Synchronized on the class, so concurrent callers bind one at a time. VpnSetting is
     * initialized before binding, and a caller needs the returned connection to unbind later.
     */
    public static synchronized ServiceConnection bindVpnService(Context context, EventBus eventBus) {
        VpnServiceConnection connection = new VpnServiceConnection(context, eventBus);
        Intent intent = new Intent(context, BaduVPNServiceO.class);
        VpnSetting.init(context);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return connection;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        VpnPref.init(context);
        // The action comparison ignores case. Any other action returns only after the preferences
        // are initialized.
        if (!Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) return;

        boolean prepared = VpnPref.PREPARED.getBoolean();
        if (prepared) {
            VpnPref.RUNNING.getBoolean();
            return;
        }

    }
}
