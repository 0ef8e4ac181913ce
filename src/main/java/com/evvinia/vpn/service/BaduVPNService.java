/*
 * Runs the VPN. It builds the system tunnel interface, hands its descriptor to the SD-WAN library,
 * and opens one UDP path per network to the configured host. onCreate starts the network monitor,
 * waits briefly for nat64Addresses, and creates the library, listener and binder. After that,
 * startVpn establishes the tunnel and starts the library, connectPath opens or closes each path,
 * and updateRouting rebuilds the tunnel when a network needs setup. stopVpn undoes startVpn and
 * posts a StoppedEvent. Static fields share the event bus, logger, state model and NAT64 addresses
 * with other classes.
 */
package com.evvinia.vpn.service;

import app.util.Route;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dorrotix.lib.sdwan.impl.BaduSDWanVPNImpl;
import com.obdator.app.R;

import app.events.StoppedEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.vpn.VpnNetworkMonitor;

import app.vpn2.NetworkScanner;
import app.vpn2.NetworkType;
import app.vpn2.VpnBinder;
import app.vpn2.VpnSetting;

import state.VPNStateModel;

import device.DeviceIdGenerator;
import device.DeviceIdStore;
import device.UuidGenerator;

import logging.Logger;

import bus.EventBus;

import androidx.core.app.NotificationCompat;

public class BaduVPNService extends VpnService {
    /**
     * onCreate polls this field until it is non-null or one second has passed.
     */
    public static InetAddress nat64Addresses[] = null;
    public static String sessionName;
    public static EventBus eventBus;
    public static Logger log = new Logger("BADU_VPN_SVC");
    /**
     * The listener reads this to reach the running service, and onDestroy notifies it when a
     * tunnel was actually closed.
     */
    public static VPNStateModel stateModel = null;
    public VpnNetworkMonitor networkMonitor = null;
    /**
     * Created in onCreate, set to null by stopVpn and created again by startVpn. connectPath does
     * nothing while it is null.
     */
    public BaduSDWanVPNImpl sdwanVpn = null;
    public BaduSDWanLibListener sdwanListener = null;
    /**
     * Non-null while a tunnel is established. startVpn and stopVpn check it to decide whether they
     * have work to do.
     */
    public ParcelFileDescriptor tunnelFd = null;
    public VpnBinder binder = null;
    public boolean started = false;

    public BaduVPNService() {
        super();
    }

    /**
     * Writes DEVID and DEVUUID only while DEVID is unset. Both values pass through
     * DeviceIdStore.cache, so repeated calls in one process reuse the strings generated first. The
     * UUID is derived from the build fields plus a generated id, and flag is passed to both
     * generator calls.
     */
    public static void initDeviceIdentifiers(boolean flag) {
        VpnSetting devId = VpnSetting.DEVID;
        if (devId.get() == null) {
            if (DeviceIdStore.cache.get("devUniqueId") == null) {
                DeviceIdStore.cache.put("devUniqueId", DeviceIdGenerator.generate(flag));
            }
            devId.writeString((String) DeviceIdStore.cache.get("devUniqueId"));
            VpnSetting devUuid = VpnSetting.DEVUUID;
            if (DeviceIdStore.cache.get("devDeviceUUID") == null) {
                DeviceIdStore.cache.put("devDeviceUUID", UuidGenerator.fromName(Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.BRAND + ":" + Build.PRODUCT + ":" + Build.DEVICE + ":" + DeviceIdGenerator.generate(flag)).toString());
            }
            devUuid.writeString((String) DeviceIdStore.cache.get("devDeviceUUID"));
        }
    }

    /**
     * Makes a fresh builder on each call from the current settings and NetworkType state: tunnel
     * address, MTU, DNS servers, routes, excluded apps and underlying networks. startVpn and
     * updateRouting call establish on the result.
     */
    @SuppressLint({"ObsoleteSdkInt"})
    public final TunnelBuilder buildTunnel() {
        TunnelBuilder builder = new TunnelBuilder();
        builder.setSession(sessionName);
        NetworkType wifi = NetworkType.WIFI;
        NetworkType lte = NetworkType.LTE;
        VpnSetting ipv4 = VpnSetting.IPV4;
        String tunnelAddress = ipv4.get();
        log.write(Log.INFO, "Setting Tunnel IPV4 ADDR to: %s", tunnelAddress);
        // With no IPv4 setting the tunnel gets no address of its own, and the problem is only
        // logged.
        if ((tunnelAddress == null) || (tunnelAddress.isEmpty())) {
            log.write(Log.ERROR, "FAIL: IPV4 tunnel address is null or empty!");
        } else {
            builder.addTunnelAddress(ipv4.get());
        }

        // Smallest MTU of all network paths
        int minMtu = 65536;
        for (NetworkType type : NetworkType.values()) {
            int mtu;
            LinkProperties linkProperties = type.linkProperties;
            // A network without link properties, or whose interface lookup throws, counts with the
            // configured MTU setting instead.
            if (linkProperties != null) {
                try {
                    mtu = NetworkInterface.getByName(linkProperties.getInterfaceName()).getMTU();
                } catch (Exception ignored) {
                    mtu = VpnSetting.MTU.getInt();
                }
            } else {
                mtu = VpnSetting.MTU.getInt();
            }
            if (mtu < minMtu) {
                minMtu = mtu;
            }
        }

        // Address length in bytes: 16 as soon as any path has an IPv6 address
        int addressLength = 4;
        for (NetworkType type : NetworkType.values()) {
            if (!type.linkAddresses.isEmpty()) {
                addressLength = 4;
            }
            if (!type.ipv6LinkAddresses.isEmpty()) {
                addressLength = 16;
            }
            if (addressLength == 16) {
                break;
            }
        }
        // Example: with an IPv6 path the overhead is 16*2+4=36, so a minMtu of 1500 gives
        // 1500-36-80=1384, which is capped to 1350, while a minMtu of 1400 gives 1284. For IPv4
        // only, the overhead is 4*2+4=12.
        int addressOverhead = addressLength * 2 + 4;
        int tunnelMtu = Math.min(1350, minMtu - addressOverhead - 80);
        log.write(Log.INFO, "Setting MTU to: %d, cmtu=%d caln=%d hsize=%d", tunnelMtu, minMtu, addressOverhead, 80);
        builder.setMtu(tunnelMtu);

        ArrayList<InetAddress> dnsServers = new ArrayList<>();
        ArrayList<Route> routes = new ArrayList<>();
        // A network's DNS server is kept only if containsAddress accepts it. Each accepted server
        // adds that network's IPv4 subnets to the routes again.
        for (InetAddress address : (ArrayList<InetAddress>) wifi.getIpv4DnsServers()) {
            if (wifi.containsAddress(address)) {
                dnsServers.add(address);
                routes.addAll(wifi.getIpv4Subnets());
            }
        }
        for (InetAddress address : (ArrayList<InetAddress>) lte.getIpv4DnsServers()) {
            if (lte.containsAddress(address)) {
                dnsServers.add(address);
                routes.addAll(lte.getIpv4Subnets());
            }
        }
        VpnSetting dns1 = VpnSetting.DNS1;
        // DNS1 is added in every case. DNS2 is added only when no network route was found;
        // otherwise the accepted network DNS servers and their subnets are added.
        builder.addDnsServer(dns1.get());
        log.write(Log.INFO, "DDDDDD: " + dns1.get());
        if (routes.isEmpty()) {
            VpnSetting dns2 = VpnSetting.DNS2;
            builder.addDnsServer(dns2.get());
            log.write(Log.INFO, "DDDDDD: " + dns2.get());
        } else {
            for (InetAddress address : dnsServers) {
                builder.addDnsAddress(address);
                log.write(Log.INFO, "DDDDDD: " + address.getHostAddress());
            }
            for (Route route : routes) {
                builder.addRoute(route.address, route.prefixLength);
                log.write(Log.INFO, "RRRRRR: " + route.toString());
            }
        }
        // Without network routes, all IPv4 traffic goes into the tunnel. The IPv6 default route
        // below is added in every case.
        if (routes.isEmpty()) {
            log.write(Log.INFO, "RRRRRR: 0.0.0.0");
            builder.addDefaultRoute("0.0.0.0");
        }
        log.write(Log.INFO, "RRRRRR: ::0");
        builder.addDefaultRoute("::0");
        // These two fixed package names are kept outside the tunnel.
        ArrayList<String> excludedPackages = new ArrayList<>();
        excludedPackages.add("com.android.vending");
        excludedPackages.add("com.amazon.avod.thirdpartyclient");
        // addDisallowedApplication throws NameNotFoundException for an uninstalled package,
        // which is skipped; the packages after it are still excluded.
        Iterator<String> iterator = excludedPackages.iterator();
        while (iterator.hasNext()) {
            String packageName = iterator.next();
            try {
                builder.addDisallowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
                localNameNotFoundException.printStackTrace();
            }
        }
        // Tells the system which networks carry the tunnel's traffic.
        builder.setUnderlyingNetworks(new Network[]{NetworkType.WIFI.network, NetworkType.LTE.network});
        return builder;
    }

    /**
     * Shows a silent notification titled with the NAME setting, or "ServiceVPN" when it is unset,
     * and moves the service to the foreground under a fixed notification id.
     */
    public void putInForeground(Context context) {
        log.write(Log.WARN, "--- VPNService: %s, context c=%s", "putInForeground", context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        String name = VpnSetting.NAME.readString("ServiceVPN");
        builder.setContentTitle(name);
        String text = name + " VPN Service";
        builder.setContentText(text);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSilent(true);
        // No sound: default stream, sonification attributes.
        builder.setSound(null);
        // Clears Notification.FLAG_ONGOING_EVENT and keeps all other flags.
        builder.setOngoing(false);
        Notification built = builder.build();
        startForeground(110204059, built);
    }

    /**
     * Sends the boolean as text, once per KEY_LENGTH slot, under the given key. sdwanVpn must be
     * non-null, as it is after onCreate or startVpn.
     */
    public final void setMode(String name, boolean enabled) {
        log.write(Log.WARN, "--- VPNService: %s, %s=%s", "setmode()", name, "" + enabled);
        String value = String.valueOf(enabled);
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < BaduSDWanVPNImpl.KEY_LENGTH; i++) {
            values.add(value);
        }
        sdwanVpn.set(name, values);
    }

    /**
     * Returns false when no tunnel exists, and still posts StoppedEvent in that case. Otherwise it
     * tears down what startVpn set up, clears RUNNING, closes the descriptor while ignoring close
     * errors, and returns true.
     */
    public final synchronized boolean stopVpn(Context context) {
        log.write(Log.WARN, "--- VPNService: %s, vpn=====%s", "stop()", tunnelFd);
        if (tunnelFd == null) {
            eventBus.post(new StoppedEvent());
            return false;
        }
        for (NetworkType next : NetworkType.values()) {
            if ((next.receiver != null)) {
                next.unregister(context);
            }
            // Reset even for networks without a receiver, because connectPath opens a path only
            // while pathIndex is -1, so every path can open again after a restart.
            next.pathIndex = -1;
        }
        if (sdwanVpn != null) {
            sdwanVpn.stop();
            sdwanVpn = null;
        }
        VpnSetting.RUNNING.setBoolean(false);
        if (tunnelFd != null) {
            try {
                tunnelFd.close();
            } catch (IOException ignored) {
            }
        }
        tunnelFd = null;
        eventBus.post(new StoppedEvent());
        return true;
    }

    /**
     * Builds the tunnel and starts the library on its descriptor with the path listener. Returns
     * false when the system gives no descriptor, as while VPN consent is missing. The paths are
     * opened one by one with connectPath.
     */
    public final synchronized boolean startVpn(Context context) {
        log.write(Log.WARN, "--- VPNService: %s, vpn=====%s", "start()", tunnelFd);
        // A second start while a tunnel is up changes nothing and reports success.
        if (tunnelFd != null) return true;
        ParcelFileDescriptor fd = buildTunnel().establish();
        if (fd == null) return false;
        tunnelFd = fd;
        // stopVpn dropped the receivers and the library; a new start brings them back.
        for (NetworkType next : NetworkType.values()) {
            if (next.receiver == null) next.register(context);
        }
        if (sdwanVpn == null) sdwanVpn = new BaduSDWanVPNImpl();
        // USERINFO is sent as KEY_LENGTH copies before the library starts, in the same shape that
        // setMode uses.
        sdwanVpn.set(VpnSetting.USERINFO.key, new ArrayList<>(Collections.nCopies(BaduSDWanVPNImpl.KEY_LENGTH, VpnSetting.USERINFO.get())));
        sdwanVpn.start(fd.getFd(), sdwanListener);
        // RUNNING lets the listener pass stats on; stopVpn clears it.
        VpnSetting.RUNNING.setBoolean(true);
        return true;
    }

    /**
     * Opens or closes the library's UDP path over one network to the exit node in HOST and PORT.
     * pathIndex holds the path id while the path is open.
     */
    public final synchronized void connectPath(NetworkType type, boolean open) {
        if (sdwanVpn == null) return;
        // The pathIndex check turns a repeated open or close of the same network into a no-op.
        if (open && type.pathIndex == -1) {
            String nic = type.linkProperties == null ? null : type.linkProperties.getInterfaceName();
            sdwanVpn.udpConnect(type.path, nic, type.getIpv4String(), null, VpnSetting.HOST.get(), VpnSetting.PORT.getInt());
            type.pathIndex = type.path;
        } else if (!open && type.pathIndex != -1) {
            sdwanVpn.udpDisconnect(type.path);
            type.pathIndex = -1;
        }
    }

    /**
     * Runs only for a network flagged needsSetup. The library is paused while a new interface is
     * established and then resumed on the new descriptor. The old descriptor is closed only after
     * that, so it stays open until the new one is in use.
     */
    public final void updateRouting(NetworkType networkType) {
        log.write(Log.ERROR, "Service: Update routing for path: %s, dirty=%b", networkType, networkType.needsSetup);
        if (!networkType.needsSetup) return;

        sdwanVpn.pause();
        ParcelFileDescriptor fd = buildTunnel().establish();
        if (fd != null) {
            sdwanVpn.resume(fd.getFd());
            if (tunnelFd != null) {
                try {
                    tunnelFd.close();
                } catch (IOException ignored) {
                }

            }
            tunnelFd = fd;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.write(Log.WARN, "--- VPNService: %s", "onBind");
        // The system binds with this action to reach onRevoke.
        if (SERVICE_INTERFACE.equals(intent.getAction())) return super.onBind(intent);
        // Any other binding gets the shared VpnBinder, which records the first service instance
        // that binds. binder is set in onCreate, which the system runs before onBind.
        synchronized (binder) {
            if (binder.service == null) {
                binder.service = this;
            }
            return binder;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VpnSetting.init(getApplicationContext());
        VpnSetting.NAME.writeString(getString(R.string.app_name));
        log.silent = VpnSetting.LOGEVENTS.getBoolean() == false;
        log.write(Log.WARN, "--- VPNService: %s", "onCreate");
        new NetworkScanner();
        networkMonitor = new VpnNetworkMonitor(this);
        networkMonitor.start();
        int r = 0;
        try {
            // Give the address lookup up to one second
            while ((r < 20) && (nat64Addresses == null)) {
                Thread.sleep(50L);
                r++;
            }
        } catch (Exception ignored) {
        }
        // Startup continues even if nat64Addresses is still null after the wait. An interrupt ends the
        // wait early.
        sdwanListener = new BaduSDWanLibListener(eventBus);
        sdwanVpn = new BaduSDWanVPNImpl();
        binder = new VpnBinder();
        // RUNNING starts false, so the listener drops stats until startVpn sets it.
        VpnSetting.RUNNING.setBoolean(false);
    }

    @Override
    public void onDestroy() {
        log.write(Log.WARN, "--- VPNService: %s", "onDestroy");
        // stateModel runs only when a tunnel was actually closed.
        if (stopVpn(getApplicationContext())) {
            stateModel.onStopped();
        }

        //network monitor
        VpnNetworkMonitor monitor = networkMonitor;
        synchronized (monitor) {
            // A revoke has already unregistered it when the system calls onDestroy.
            if (monitor.registered) {
                monitor.connectivityManager.unregisterNetworkCallback(monitor.networkCallback);
            }
            monitor.registered = false;
        }

        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onRebind(Intent intent) {
        log.write(Log.WARN, "--- VPNService: %s", "onRebind");
    }

    /**
     * Broadcasts the terminate action and then runs the onDestroy teardown directly. If the system
     * calls onDestroy again later, stopVpn finds no tunnel and returns false, and the monitor's
     * registered flag skips unregistering.
     */
    @Override
    public void onRevoke() {
        log.write(Log.WARN, "--- VPNService: %s", "onRevoke");
        Intent terminatedIntent = new Intent();
        terminatedIntent.setAction("com.evvinia.vpn.mainactivity.terminate");
        sendBroadcast(terminatedIntent);
        onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        log.write(Log.WARN, "--- VPNService: %s", "onStartCommand");
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        log.write(Log.WARN, "--- VPNService: %s, intent a=%s", "onTaskRemoved", intent.getAction());
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        log.write(Log.WARN, "--- VPNService: %s, intent a=%s", "onUnbind", intent.getAction());
        super.onUnbind(intent);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    public final class TunnelBuilder extends VpnService.Builder {
        public TunnelBuilder() {
            super();
        }

        public TunnelBuilder addTunnelAddress(String address) {
            super.addAddress(address, 32);
            return this;
        }

        @Override
        public Builder addAddress(String address, int prefixLength) {
            super.addAddress(address, prefixLength);
            return this;
        }

        @Override
        public Builder addDnsServer(InetAddress address) {
            super.addDnsServer(address);
            return this;
        }

        @Override
        public Builder addRoute(String address, int prefixLength) {
            super.addRoute(address, prefixLength);
            return this;
        }

        public TunnelBuilder addDnsAddress(InetAddress address) {
            super.addDnsServer(address);
            return this;
        }

        public TunnelBuilder addDefaultRoute(String ip) {
            super.addRoute(ip, 0);
            return this;
        }

        @Override
        public Builder setMtu(int mtu) {
            super.setMtu(mtu);
            return this;
        }


    }
}
