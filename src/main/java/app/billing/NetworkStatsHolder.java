/*
 * Keeps one LiveData of ConnectionStatus per NetworkType, indexed by ordinal, plus a LiveData
 * holding the connect button's string resource, all fed from the app bus. start() must run before
 * anything arrives. After that, a stats report overwrites its network's counts and rates, and a
 * start refreshes the label. A stop gives every network a fresh status and refreshes the label.
 * The active flag gates only stats reports, and observers are told again when it turns back on.
 */
package app.billing;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.obdator.app.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.events.StartedEvent;
import app.events.StatsEvent;
import app.events.StoppedEvent;
import app.prefs.VpnPref;
import app.vpn2.NetworkType;
import bus.EventBus;
import state.ConnectionStatus;

/**
 * Per-network traffic from the engine's stats, for the gauges and the session checks, and the
 * connect button's label, which follows the VPN's start and stop.
 */
public final class NetworkStatsHolder {
    public final Application context;
    /**
     * Sized from NetworkType.values() and filled in the constructor, so statsFor never meets an
     * empty slot for any type.
     */
    @SuppressWarnings("unchecked")
    public final MutableLiveData<ConnectionStatus>[] statusByNetwork = new MutableLiveData[NetworkType.values().length];
    /** The connect button's label: R.string.connect_btn or R.string.disconnect_btn. */
    public final MutableLiveData<Integer> connectButtonLabel = new MutableLiveData<>(R.string.connect_btn);
    /** While inactive the stats are neither counted nor shown. */
    public boolean active = true;

    public NetworkStatsHolder(Application context) {
        this.context = context;
        for (NetworkType type : NetworkType.values()) {
            statusByNetwork[type.ordinal()] = new MutableLiveData<>(new ConnectionStatus(type));
        }
    }

    /** Starts taking the stats and the VPN's start and stop from the bus. */
    public void start() {
        // greenrobot throws when a subscriber registers twice, so this check lets start() be
        // called more than once.
        if (!EventBus.defaultInstance.isRegistered(this)) EventBus.defaultInstance.register(this);
    }

    /** Activating shows the last stats again. */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            // Setting the current value again makes LiveData notify its observers even though
            // nothing changed; like every setValue, this must run on the main thread.
            for (MutableLiveData<ConnectionStatus> status : statusByNetwork) status.setValue(status.getValue());
        }
    }

    public ConnectionStatus statsFor(NetworkType type) {
        return statusByNetwork[type.ordinal()].getValue();
    }

    /** DISCONNECT while the VPN runs, else CONNECT. */
    public void refreshConnectButtonLabel() {
        connectButtonLabel.setValue(VpnPref.RUNNING.getBoolean() ? R.string.disconnect_btn : R.string.connect_btn);
    }

    /**
     * The engine reports what it counted on a path since its last report, once a second. Runs ahead
     * of the other subscribers, so they read this report's counts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, priority = 1)
    public void onEvent(StatsEvent e) {
        if (!active || e.connection == null) return;
        ConnectionStatus status = statsFor(e.connection);
        status.rxPackets = e.rxPackets;
        status.txPackets = e.txPackets;
        // Bytes per report become bits per second, then thousands for the gauges: rxBytes 125000
        // gives downloadRate 1000000 and downloadGaugeValue 1000.
        status.downloadRate = e.rxBytes * 8;
        status.uploadRate = e.txBytes * 8;
        status.downloadGaugeValue = status.downloadRate / 1000;
        status.uploadGaugeValue = status.uploadRate / 1000;
        // The status object was changed in place, and setValue with that same object is what tells
        // the observers.
        statusByNetwork[e.connection.ordinal()].setValue(status);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(StartedEvent e) {
        refreshConnectButtonLabel();
    }

    /** No traffic once stopped. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(StoppedEvent e) {
        for (NetworkType type : NetworkType.values()) {
            statusByNetwork[type.ordinal()].setValue(new ConnectionStatus(type));
        }
        refreshConnectButtonLabel();
    }
}
