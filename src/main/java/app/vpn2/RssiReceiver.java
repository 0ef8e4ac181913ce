/*
 * Receives Wi-Fi RSSI broadcasts for its owning NetworkType and posts a WIFI RssiEvent on the
 * static bus until a reading settles. A new value is posted, then four repeats, and further
 * repeats are dropped until the value changes. A missing extra reads as 0, the same as the initial
 * lastRssi.
 */
package app.vpn2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.events.RssiEvent;

public final class RssiReceiver extends BroadcastReceiver {

    public final NetworkType   owner;


    public RssiReceiver(NetworkType parent) { owner = parent; }


    @Override
    public final void onReceive(Context context, Intent intent) {
        int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
        if( newRssi == owner.lastRssi ) {
            owner.stableCount += 1;
        } else {
            owner.lastRssi = newRssi;
            owner.stableCount = 0;
        }

        if( owner.stableCount < 5 )
            NetworkType.eventBus.post(new RssiEvent(NetworkType.WIFI, newRssi));
    }
}
