/*
 * Model shared between the screens and the VPN service. Commands (startTunnel, stopTunnel, the
 * enable setters) and bus events (AvailableEvent, ConnectedInfoEvent, RssiEvent) all end in
 * publish, which rewrites a network's shared ConnectionStatus from NetworkType and the
 * connectivity manager. Paths are opened or closed through connectPath only while the service
 * holds a tunnel descriptor, which is why startTunnel applies the network bits again once the
 * engine has started. Only the setters that call save persist the bits. publish calls
 * LiveData.setValue, so all of this runs on the main thread, as the MAIN_ORDERED subscriptions
 * ensure for events.
 */
package state;

import android.app.Application;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.evvinia.vpn.service.BaduVPNService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import app.context.ContextProvider;
import app.events.AvailableEvent;
import app.events.ConnectedInfoEvent;
import app.events.NoHostEvent;
import app.events.PrepareRequiredEvent;
import app.events.RssiEvent;
import app.events.StartedEvent;
import app.prefs.VpnPref;
import app.solver.GraphState;
import app.vpn.VpnServiceConnection;
import app.vpn2.NetworkType;
import app.vpn2.VpnSetting;
import bus.EventBus;
import region.RegionItem;
import region.RegionStatus;

/**
 * The VPN state model: which networks the VPN may use, the server list, and the state of each
 * network as the connect screen shows it. It starts and stops the tunnel through the bound service.
 * Its state is kept in VpnPref.STATE: the server list (see GraphState) and the enabled networks, one
 * bit per NetworkType ordinal.
 */
public final class VPNStateModel extends ContextProvider {
    /**
     * Holds the server list that readJson fills and pickRule chooses exit nodes from; writeJson
     * starts from its JSON.
     */
    public final GraphState graphState = new GraphState(2);
    /**
     * One LiveData per network, indexed by ordinal; each holds the same ConnectionStatus for its
     * life unless resetNetwork swaps it.
     */
    @SuppressWarnings("unchecked")
    public final MutableLiveData<ConnectionStatus>[] connectionStates = new MutableLiveData[NetworkType.values().length];
    /**
     * Null until a service is bound; service() checks it and its binder.
     */
    public VpnServiceConnection serviceConnection = null;
    /**
     * Bit i set means the network with ordinal i may be used; ordinals 0 and 1 enabled give 3.
     */
    public int networks = 0;

    public VPNStateModel(Application context) {
        super(context, VpnPref.STATE);
        for (NetworkType type : NetworkType.values()) {
            connectionStates[type.ordinal()] = new MutableLiveData<>(new ConnectionStatus(type));
        }
        // The LiveData entries are filled before this and before bus registration, so any handler
        // reached from here or from events finds a status for every network.
        reset();
        EventBus.defaultInstance.register(this);
    }

    @Override
    public void readJson(JSONObject j) {
        graphState.fromJson(j);
        // A stored state without "networks" leaves every network disabled.
        networks = j.optInt("networks", 0);
    }

    @Override
    public JSONObject writeJson(JSONObject j) {
        // The passed object is replaced by the graph state's JSON and the network bits are added
        // to that; put with a non-null key does not throw, so the catch stays empty.
        j = graphState.toJson();
        try {
            j.put("networks", networks);
        } catch (JSONException ignored) {
        }
        return j;
    }

    /** The bound service, or null while none is bound. */
    public BaduVPNService service() {
        return serviceConnection == null || serviceConnection.binder == null ? null : serviceConnection.binder.service;
    }

    /** Disables (or enables) every network. */
    public void setEnabled(boolean enabled) {
        // All low bits set: with three network types this gives 0b111 = 7.
        setEnabledNetworks(enabled ? (1 << NetworkType.values().length) - 1 : 0);
        // setEnabledNetworks does not persist, so its callers save on their own.
        save();
    }

    /** Back to the defaults: enabled, with no signal or service state remembered. */
    public void resetNetwork(NetworkType type) {
        // A fresh status drops the weak signal flag, serviceAvailable and the traffic counts.
        connectionStates[type.ordinal()].setValue(new ConnectionStatus(type));
        setNetworkEnabled(true, type);
    }

    public void setNetworkEnabled(boolean enabled, NetworkType type) {
        // Example: ordinal 1 gives bit 2; disabling it in networks 3 leaves 1, enabling it in 1
        // gives 3.
        int bit = 1 << type.ordinal();
        setEnabledNetworks(enabled ? networks | bit : networks & ~bit);
        save();
    }

    public boolean isNetworkEnabled(NetworkType type) {
        return (networks & (1 << type.ordinal())) != 0;
    }

    /** Whether reading the network's details is allowed; the name shows "Blocked" otherwise. */
    public void setNetworkAllowed(boolean allowed, NetworkType type) {
        // The flag lives on the shared NetworkType constant, so every reader sees it.
        type.allowed = allowed;
        type.refresh();
        publish(type);
    }

    /** A weak signal (see RssiEvent) counts as down unless VpnPref.USEWEAKWIFI is on. */
    public boolean isNetworkUp(NetworkType type) {
        // All three must hold: the bit is set, the platform reports the network connected, and
        // either weak networks are allowed or the signal is not weak.
        return isNetworkEnabled(type) && type.connected
                && (VpnPref.USEWEAKWIFI.getBoolean() || !connectionStates[type.ordinal()].getValue().weakSignal);
    }

    /**
     * The bond ratio in quarters of the traffic sent over LTE: 0 is all on Wi-Fi (LTE on standby),
     * 4 all on LTE (Wi-Fi on standby). Without Wi-Fi up, everything goes over LTE.
     */
    public int bondRatio() {
        // Example: Wi-Fi with a weak signal and USEWEAKWIFI off is not up, so the ratio is 4
        // whatever BOND_RATIO holds.
        return isNetworkUp(NetworkType.WIFI) ? VpnSetting.BOND_RATIO.getInt() : 4;
    }

    public int getEnabledNetworks() {
        return networks;
    }

    /** Takes the enabled networks from the bits, opens or closes their paths while the VPN runs, and shows them. */
    public void setEnabledNetworks(int state) {
        networks = state;
        BaduVPNService service = service();
        for (NetworkType type : NetworkType.values()) {
            // Paths change only while a tunnel is up, opened for networks that are up and closed
            // for the rest; every network is shown either way.
            if (service != null && service.tunnelFd != null) service.connectPath(type, isNetworkUp(type));
            publish(type);
        }
    }

    /** Shows the network's current state to the screens. */
    public void publish(NetworkType type) {
        MutableLiveData<ConnectionStatus> state = connectionStates[type.ordinal()];
        ConnectionStatus status = state.getValue();
        // Without a platform network or a connectivity manager there are no capabilities, and
        // online and reachable come out false.
        NetworkCapabilities caps = type.network == null || NetworkType.connectivityManager == null
                ? null : NetworkType.connectivityManager.getNetworkCapabilities(type.network);
        status.enabled = isNetworkEnabled(type);
        status.connected = type.connected;
        // A pathIndex of -1 means the engine has no path on this network.
        status.active = type.pathIndex != -1;
        status.online = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        status.reachable = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Setting the same object again still notifies observers, since LiveData dispatches on
        // every setValue.
        state.setValue(status);
    }

    /**
     * Connects: without VPN consent it asks for it (PrepareRequiredEvent); otherwise the bound service
     * builds the tunnel to the exit node picked in the current region and starts the engine.
     * StartedEvent tells whether it runs.
     */
    public void startTunnel(String userInfo) {
        BaduVPNService.log.write(Log.WARN, "--- VPNStateModel: %s, %s", "startTunnel()", userInfo);
        // prepare returns an intent while consent is missing and null once it is granted.
        if (VpnService.prepare(context) != null) {
            EventBus.defaultInstance.post(new PrepareRequiredEvent());
            return;
        }
        // PREPARED is stored only after consent is confirmed; MainActivity reads it to skip the
        // consent screen.
        VpnPref.PREPARED.setBoolean(true);
        BaduVPNService service = service();
        RegionStatus exit = graphState.pickRule(RegionItem.current);
        boolean started = false;
        // With no exit node a NoHostEvent goes out; with no bound service nothing is tried. Both
        // leave started false.
        if (exit == null) {
            EventBus.defaultInstance.post(new NoHostEvent(true));
        } else if (service != null) {
            // The endpoint and user info are written before startVpn is called.
            VpnSetting.HOST.writeString(exit.host);
            VpnSetting.PORT.setInt(exit.port);
            VpnSetting.USERINFO.writeString(userInfo);
            started = service.startVpn(context);
        }
        // RUNNING is stored for every outcome, so a failed start clears it.
        VpnPref.RUNNING.setBoolean(started);
        // Applying the same bits again opens the paths now that a tunnel may exist, and shows the
        // new state.
        setEnabledNetworks(networks);
        // StartedEvent is posted on every path past the consent check, even after NoHostEvent.
        EventBus.defaultInstance.post(new StartedEvent(started));
    }

    /**
     * Stops the tunnel. forget marks the VPN as no longer running; a stop on the way to a restart
     * leaves the mark. True means nothing more is to come: no tunnel was up, or no service bound.
     */
    public boolean stopTunnel(boolean forget) {
        BaduVPNService.log.write(Log.WARN, "--- VPNStateModel: %s, %s", "stopTunnel()", forget);
        BaduVPNService service = service();
        // With no service, stopVpn is not called and the result is true.
        boolean stopped = service == null || service.stopVpn(context);
        // With forget false, as on the way to a restart, RUNNING stays set and the networks are
        // not shown again here.
        if (forget) onStopped();
        return stopped;
    }

    /** The tunnel is gone: the VPN no longer runs and no path reaches the service. */
    public void onStopped() {
        VpnPref.RUNNING.setBoolean(false);
        for (NetworkType type : NetworkType.values()) {
            // The flag is cleared on the shared status before publish sends it.
            connectionStates[type.ordinal()].getValue().serviceAvailable = false;
            publish(type);
        }
    }

    /** A path of the engine came up or went down. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, priority = 1)
    public void onEvent(AvailableEvent e) {
        // Events with no network are ignored.
        if (e.connection == null) return;
        connectionStates[e.connection.ordinal()].getValue().serviceAvailable = e.available;
        publish(e.connection);
    }

    /** A network came or went: while the VPN runs, the tunnel and the path follow it. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(ConnectedInfoEvent e) {
        BaduVPNService service = service();
        if (service != null && service.tunnelFd != null) {
            // Routing is brought up to date before the path is opened or closed for the changed
            // network.
            service.updateRouting(e.connection);
            service.connectPath(e.connection, isNetworkUp(e.connection));
        }
        // The traffic may move to another network: every line shows it.
        for (NetworkType type : NetworkType.values()) publish(type);
    }

    /** A weak signal closes the network's path while the VPN runs, unless weak Wi-Fi is to be used. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(RssiEvent e) {
        // One bar of four, or none
        connectionStates[e.connection.ordinal()].getValue().weakSignal = WifiManager.calculateSignalLevel(e.rssi, 5) <= 1;
        // Applying the unchanged bits again opens or closes paths with the new weak flag; nothing
        // is saved.
        setEnabledNetworks(networks);
    }
}
