/*
 * Turns callbacks from the SD-WAN library into events on the shared EventBus. Path up and path
 * down become AvailableEvents; read, write and generic errors become ErrorEvents; traffic counters
 * become StatsEvents. Each path id is mapped to a NetworkType through NetworkType.fromPath. Stats
 * are dropped unless the RUNNING preference is set. When STATSTTL is 0, the first stats report of
 * a new day resets the library's counters for every path whose pathIndex is set.
 */
package com.evvinia.vpn.service;

import android.util.Log;

import androidx.annotation.Keep;

import com.dorrotix.lib.sdwan.SDWanVPNListener;
import com.dorrotix.lib.sdwan.impl.BaduSDWanVPNImpl;

import java.time.LocalDate;

import app.events.ErrorEvent;
import app.events.StatsEvent;
import app.events.AvailableEvent;

import app.prefs.VpnPref;

import app.vpn2.NetworkType;

import bus.EventBus;

public class BaduSDWanLibListener implements SDWanVPNListener {
    /**
     * Supplied by the service. The stats callback skips its work when this is null, while the
     * other callbacks post to it directly.
     */
    public EventBus eventBus;

    public BaduSDWanLibListener(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    @Keep
    public void sdwanLibGenericError(int errno) {
        // A generic error belongs to no path, so the event's network type is null.
        ErrorEvent event = new ErrorEvent(null, errno);
        BaduVPNService.log.write(Log.WARN, "--- SDWanLibListener: %s, event: %s", "unknownError()", event);
        eventBus.post(event);
    }

    @Override
    @Keep
    public void sdwanLibPathDown(int pathId) {
        // fromPath can return null for an id it does not know, and that null is passed on in the
        // event.
        AvailableEvent event = new AvailableEvent(NetworkType.fromPath(pathId), false);
        BaduVPNService.log.write(Log.WARN, "--- SDWanLibListener: %s, path=%d, event: %s", "pathDown()", pathId, event);
        eventBus.post(event);
    }

    @Override
    @Keep
    public void sdwanLibPathUp(int pathId) {
        AvailableEvent event = new AvailableEvent(NetworkType.fromPath(pathId));
        BaduVPNService.log.write(Log.WARN, "--- SDWanLibListener: %s, path=%d, event: %s", "pathUp()", pathId, event);
        eventBus.post(event);
    }

    @Override
    @Keep
    public void sdwanLibReadError(int path, int errno) {
        ErrorEvent event = new ErrorEvent(NetworkType.fromPath(path), errno);
        BaduVPNService.log.write(Log.WARN, "--- SDWanLibListener: %s, path=%d, event: %s", "readError()", path, event);
        eventBus.post(event);
    }

    @Override
    @Keep
    public void sdwanLibUpdateStats(int path, boolean active, long txbytes, long rxbytes, long txpackets, long rxpackets) {
        if (!VpnPref.RUNNING.getBoolean()) return;
        if (eventBus == null) return;
        // Daily clearing (STATSTTL 0): the first report of another day resets each open path's stats
        final int today = (int) LocalDate.now().toEpochDay();
        // The library is reached through the state model's service. While there is no service or
        // library yet, the reset waits for a later report.
        final BaduVPNService service = BaduVPNService.stateModel.service();
        final BaduSDWanVPNImpl engine = service == null ? null : service.sdwanVpn;
        if (VpnPref.STATSTTL.getInt() == 0 && VpnPref.STATSTTLDAY.getInt() != today && engine != null) {
            for (NetworkType type : NetworkType.values()) {
                if (type.pathIndex != -1) engine.resetStats(type.pathIndex);
            }
            // The day is stored only after a reset, so a report that arrives with no engine leaves
            // the day unrecorded and the next report tries again.
            VpnPref.STATSTTLDAY.setInt(today);
        }
        NetworkType type = NetworkType.fromPath(path);
        // Stats for an unmapped path id are logged as an error and dropped.
        if (type == null) {
            BaduVPNService.log.write(Log.ERROR, "--- SDWanLibListener: %s, %s", "updateStats()", "Connection for path '" + path + "' is not initialized yet.");
            return;
        }
        // Paths without an assigned index are not reported
        if (type.pathIndex == -1) return;

        StatsEvent event = new StatsEvent(type, txbytes, rxbytes, txpackets, rxpackets);

        eventBus.post(event);

    }

    @Override
    @Keep
    public void sdwanLibWriteError(int path, int errno) {
        ErrorEvent event = new ErrorEvent(NetworkType.fromPath(path), errno);
        BaduVPNService.log.write(Log.WARN, "--- SDWanLibListener: %s, path=%d, event: %s", "writeError()", path, event);
        eventBus.post(event);
    }
}
