package app.vpn2;

import android.content.ServiceConnection;

/**
 * The connection BootReceiver binds the VPN service with.
 */
public interface ServiceConnectionListener extends ServiceConnection {
}
