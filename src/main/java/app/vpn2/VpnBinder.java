/*
 * Binder that carries a reference to the VPN service, null until assigned.
 */
package app.vpn2;

import android.os.Binder;

import com.evvinia.vpn.service.BaduVPNService;

/**
 * What the VPN service hands to the app when bound: the service itself, set by its first bind.
 */
public final class VpnBinder extends Binder {
    public BaduVPNService service = null;
}
