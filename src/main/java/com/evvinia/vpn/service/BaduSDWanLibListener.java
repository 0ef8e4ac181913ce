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
    public EventBus listener;

    public BaduSDWanLibListener(EventBus listener) {
        this.listener = listener;
    }

    @Override
    @Keep
    public void sdwanLibGenericError(int result) {
        // A generic error carries no path, so the event has no network type.
        ErrorEvent event = new ErrorEvent(null, result);
        BaduVPNService.log.write(Log.WARN, "--- SDWanLibListener: %s, event: %s", "unknownError()", event);
        listener.post(event);
    }

    @Override
    @Keep
    public void sdwanLibPathDown(int result) {
        // The two-argument form with false marks the path as down. pathUp uses the one-argument
        // form.
        AvailableEvent event = new AvailableEvent(NetworkType.fromPath(result), false);
        BaduVPNService.log.write(Log.WARN, "--- SDWanLibListener: %s, path=%d, event: %s", "pathDown()", result, event);
        listener.post(event);
    }

    @Override
    @Keep
    public void sdwanLibPathUp(int result) {
        AvailableEvent event = new AvailableEvent(NetworkType.fromPath(result));
        BaduVPNService.log.write(Log.WARN, "--- SDWanLibListener: %s, path=%d, event: %s", "pathUp()", result, event);
        listener.post(event);
    }

    @Override
    @Keep
    public void sdwanLibReadError(int path, int result) {
        ErrorEvent event = new ErrorEvent(NetworkType.fromPath(path), result);
        BaduVPNService.log.write(Log.WARN, "--- SDWanLibListener: %s, path=%d, event: %s", "readError()", path, event);
        listener.post(event);
    }

    @Override
    @Keep
    public void sdwanLibUpdateStats(int path, boolean active, long txbytes, long rxbytes, long txpackets, long rxpackets) {
        // Stats are dropped while the VPN is not marked running or when no bus is attached.
        if (!VpnPref.RUNNING.getBoolean()) return;
        if (listener == null) return;
        // Daily clearing (STATSTTL 0): the first report of another day resets each open path's stats
        final int today = (int) LocalDate.now().toEpochDay();
        final BaduVPNService service = BaduVPNService.stateModel.service();
        final BaduSDWanVPNImpl engine = service == null ? null : service.sdwanVpn;
        if (VpnPref.STATSTTL.getInt() == 0 && VpnPref.STATSTTLDAY.getInt() != today && engine != null) {
            for (NetworkType type : NetworkType.values()) {
                if (type.pathIndex != -1) engine.resetStats(type.pathIndex);
            }
            VpnPref.STATSTTLDAY.setInt(today);
        }
        NetworkType obj = NetworkType.fromPath(path);
        // fromPath returns null for a path with no connection yet. These samples are logged and
        // dropped.
        if (obj == null) {
            BaduVPNService.log.write(Log.ERROR, "--- SDWanLibListener: %s, %s", "updateStats()", "Connection for path '" + path + "' is not initialized yet.");
            return;
        }
        // Paths without an assigned index are not reported
        if (obj.pathIndex == -1) return;

        StatsEvent event = new StatsEvent(obj, txbytes, rxbytes, txpackets, rxpackets);

        listener.post(event);

    }

    @Override
    @Keep
    public void sdwanLibWriteError(int path, int result) {
        ErrorEvent event = new ErrorEvent(NetworkType.fromPath(path), result);
        BaduVPNService.log.write(Log.WARN, "--- SDWanLibListener: %s, path=%d, event: %s", "writeError()", path, event);
        listener.post(event);
    }
}
