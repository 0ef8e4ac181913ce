/*
 * Binds the app to the VPN service. On connection it keeps the VpnBinder, records the bound state
 * in VpnPref.BOUND, moves the service to the foreground and announces a BoundEvent; on
 * disconnection it clears the flag and posts an UnboundEvent.
 */
package app.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.Context;
import android.os.IBinder;

import com.evvinia.vpn.service.BaduVPNService;

import app.events.BoundEvent;
import app.events.UnboundEvent;

import app.prefs.VpnPref;

import app.vpn2.VpnBinder;

import bus.EventBus;

public final class VpnServiceConnection implements ServiceConnection
{
    public final Context context;
    public final EventBus eventBus;
    /**
     * Stays null until a VpnBinder connects, and is not cleared on disconnect.
     */
    public VpnBinder binder;
    public VpnServiceConnection(Context context, EventBus eventBus)
    {
        this.context = context;
        this.eventBus = eventBus;
        this.binder = null;
    }

    // Called when the connection with the service is established
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
        // A null service or one that is not a VpnBinder is ignored, which leaves the stored
        // binder, the bound flag and the bus untouched.
        if (service == null) {
            return;
        }
        if (!(service instanceof VpnBinder)) {
            return;
        }
        binder = (VpnBinder) service;
        VpnPref.BOUND.setBoolean(true);
        BaduVPNService vpnService = binder.service;
        if (vpnService != null) {
            vpnService.putInForeground(context);
        }
        if (eventBus != null) {
            eventBus.post(new BoundEvent(binder));
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
        VpnPref.BOUND.setBoolean(false);
        eventBus.post(new UnboundEvent());
    }
}
