/*
 * Tracks the state of each kind of network the service can use, one enum constant per kind, with
 * the platform managers and the event bus held in shared static fields. initialize must run first:
 * it fetches the managers, matches each constant to a current Network by transport, refreshes its
 * state and registers any receiver. After that, onAvailable, refresh and updateState keep
 * connected and ssid current and clear the address lists when needed, and setSocket ties a bound
 * socket to the network. The query methods turn the stored LinkAddress lists into addresses,
 * strings, containment tests and routes around each IPv4 subnet.
 */
package app.vpn2;

import android.util.Log;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.evvinia.vpn.service.BaduVPNService;

import bus.EventBus;
import app.util.Route;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public enum NetworkType {

    /**
     * Wi-Fi is path 0. Its name comes from the Wi-Fi connection info, and it is the only constant
     * whose register adds a receiver.
     */
    WIFI(NetworkCapabilities.TRANSPORT_WIFI, 0) {

        @Override
        public final void onAvailable(Network network) {
            NetworkType.wifiManager.getDhcpInfo();
            // Link properties and the SSID are set before super.onAvailable. That call marks the
            // network connected and clears the address lists but leaves both values alone, so its
            // log line already shows the SSID.
            this.linkProperties = NetworkType.connectivityManager.getLinkProperties(network);
            this.setSsid(NetworkType.wifiManager.getConnectionInfo().getSSID());
            super.onAvailable(network);
        }


        @Override
        public final void refresh() {
            // The SSID is re-read only while updateState reports connected, and it replaces the
            // extra-info name updateState set. Otherwise updateState has already stored a
            // placeholder.
            if( this.updateState(NetworkType.connectivityManager.getNetworkInfo(this.network)) ){
                this.setSsid(wifiManager.getConnectionInfo().getSSID());
            }
        }

        @Override
        public final synchronized void register(Context context) {
            // A new RssiReceiver is created and registered on each call. unregister removes only
            // the receiver currently held in this field.
            this.receiver = new RssiReceiver(this);
            context.registerReceiver(this.receiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        }

        @Override
        public final synchronized void unregister(Context context) {
            BroadcastReceiver receiver = NetworkType.WIFI.receiver;
            if( receiver != null ) {
                context.unregisterReceiver(receiver);
                NetworkType.WIFI.receiver = null;
            }
        }
    },

    /**
     * Cellular is path 1 and takes its display name from the telephony operator name rather than
     * an SSID.
     */
    LTE(NetworkCapabilities.TRANSPORT_CELLULAR, 1) {

        @Override
        public final void onAvailable(Network network) {
            NetworkType.wifiManager.getDhcpInfo();
            this.linkProperties = NetworkType.connectivityManager.getLinkProperties(network);
            this.setSsid(NetworkType.telephonyManager.getNetworkOperatorName());
            super.onAvailable(network);
        }


        @Override
        public final void refresh() {
            if (this.updateState(NetworkType.connectivityManager.getNetworkInfo(this.network))) {
                this.setSsid(NetworkType.telephonyManager.getNetworkOperatorName());
            }
        }
    },

    /**
     * CBRS and TBD carry transport -1 and have no overrides, so they use the base refresh,
     * register and onAvailable.
     */
    CBRS(-1, 2),

    TBD(-1, 3) ;


    /**
     * Set only for WIFI, by its register, and cleared by unregister. It stays null for the other
     * constants.
     */
    public BroadcastReceiver   receiver = null;

    public static ConnectivityManager  connectivityManager = null;
    public static WifiManager          wifiManager = null;
    public static TelephonyManager     telephonyManager = null;
    public LinkProperties	            linkProperties = null;

    public static EventBus   eventBus = null;

    /**
     * Numeric id looked up by fromPath. The four constants use 0 to 3 in declaration order.
     */
    public final int            path;
    /**
     * NetworkCapabilities transport constant that initialize and fromNetwork test with
     * hasTransport.
     */
    public final int            transport;

    /**
     * The getters cast elements, so dnsServers must hold InetAddress objects and both link lists
     * must hold LinkAddress objects.
     */
    public ArrayList            dnsServers = new ArrayList<>();
    public ArrayList            linkAddresses = new ArrayList<>();
    public ArrayList            ipv6LinkAddresses = new ArrayList<>();

    public boolean              connected = false;
    /**
     * When false, setSsid names a missing SSID Blocked instead of Unknown.
     */
    public boolean              allowed = true;

    public Network              network = null;
    public String               ssid = null;

    public BoundDatagramSocket  socket = null;

    /**
     * Raised by onAvailable and by setSocket(null), and cleared when setSocket receives a socket.
     */
    public boolean              needsSetup = false;

    // The engine's path id while its path over this network is open, else -1
    public int                  pathIndex = -1;

    // RSSI tracking, updated by the Wi-Fi receiver
    public int                  stableCount = 0;
    public int                  lastRssi = 0;


    /**
     * True as soon as any constant's connected flag is set, and false when none is.
     */
    public static boolean isAnyConnected() {
        NetworkType[] values = values();
        for (NetworkType networkType : values ) {
            if( networkType.connected) { return true; }
        }

        return false;
    }


    public static synchronized ConnectivityManager initialize(Context context, EventBus eventBus) {
        NetworkCapabilities caps;

        BaduVPNService.log.write(Log.WARN, "--- Connection: %s", "initialize()");
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // Without a ConnectivityManager, nothing is matched or registered and null is returned,
        // although the other two managers have already been stored.
        if( connectivityManager == null ) return null;

        // A non-null eventBus marks an earlier completed initialization. Later calls refresh the
        // manager fields but skip matching and receiver registration, and the first bus is kept.
        if( NetworkType.eventBus != null )
            return connectivityManager;

        NetworkType.eventBus = eventBus;

        for (NetworkType networkType : NetworkType.values() ) {
            // Every network is checked, so when several carry the same transport, the last one
            // returned by getAllNetworks wins.
            for(Network network1 : connectivityManager.getAllNetworks()) {
                connectivityManager.getNetworkInfo(network1);
                caps = connectivityManager.getNetworkCapabilities(network1);
                if( caps != null && caps.hasTransport(networkType.transport) ) {
                    networkType.network = network1;
                    networkType.linkProperties = connectivityManager.getLinkProperties(networkType.network);
                }
            }
            // refresh runs even when no network matched. The base refresh skips a null network and
            // leaves connected false.
            networkType.refresh();
            networkType.register(context);
        }
        return connectivityManager;
    }


    public static NetworkType fromNetwork(Network network) {
        NetworkCapabilities capabilities;
        NetworkType[] types;
        int index;
        int count;
        NetworkType type;
        // With capabilities, the first constant in declaration order whose transport is present
        // wins; a cellular network gives LTE. With null capabilities, the network handle is
        // compared against each stored network instead, and no match gives null.
        capabilities = connectivityManager.getNetworkCapabilities(network);
        count = (types = values()).length;

        for(index = 0; index < count; ++index) {
            type = types[index];
            if (capabilities == null) {
                if (type.network != null && network.getNetworkHandle() == type.network.getNetworkHandle()) {
                    return type;
                }
            } else if (capabilities.hasTransport(type.transport)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Linear search over the constants. A value outside 0 to 3, such as 7, gives null.
     */
    public static NetworkType fromPath(int value) {

        for(NetworkType nt : NetworkType.values() ) {
            if( nt.path == value ) return nt;
        }
        return null;
    }


    NetworkType(int transport, int path) {
        this.transport = transport;
        this.path = path;
    }


    /**
     * Base handling for a newly available network. It is marked connected and in need of socket
     * setup, then remembered, and its address lists are emptied before the log line, so that line
     * prints a dash for both addresses.
     */
    public void onAvailable(Network network) {
        this.connected = true;
        this.needsSetup = true;
        this.network = network;
        this.linkAddresses.clear();
        this.ipv6LinkAddresses.clear();
        BaduVPNService.log.write(Log.INFO, new StringBuilder(">> AVAILABLE: ")
                .append(this.toString())
                .toString());
    }

    public void refresh() {
        if( this.network != null ) {
            this.updateState(NetworkType.connectivityManager.getNetworkInfo(this.network));
        }
    }

    /**
     * Returns the new connected state. A null NetworkInfo counts as disconnected, and a
     * disconnected network also loses its link addresses. A connected one takes its name from the
     * info's extra text, which the WIFI and LTE refresh methods then replace.
     */
    public final boolean updateState(NetworkInfo info) {
        if (info == null) {
            this.connected = false;
            this.setSsid(null);
        } else {
            this.connected = info.isConnected();

            if (this.connected) {
                this.setSsid(info.getExtraInfo());
            } else {
                this.setSsid(null);
                this.linkAddresses.clear();
                this.ipv6LinkAddresses.clear();
            }
        }

        return this.connected;
    }

    /**
     * Does nothing by default. Only WIFI overrides it to register a receiver.
     */
    public synchronized void register(Context context) {}

    public synchronized void unregister(Context context) {
        if( this.receiver != null ) {
            context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    /**
     * Keeps only the IPv4 entries of dnsServers, in their original order.
     */
    public final List getIpv4DnsServers() {
        ArrayList result = new ArrayList();
        Iterator iterator = this.dnsServers.iterator();

        while(iterator.hasNext()) {
            InetAddress address;
            if ((address = (InetAddress)iterator.next()) instanceof Inet4Address) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * For each IPv4 link address, builds the routes that together cover every IPv4 address outside
     * its subnet. Entries that are not 4 bytes long are skipped, and routes from several addresses
     * are concatenated.
     */
    public final List getIpv4Subnets() {
        List links = this.linkAddresses;
        ArrayList result = new ArrayList();
        Iterator iterator = links.iterator();


        while(iterator.hasNext()) {
            LinkAddress linkAddress;
            InetAddress address;
            int prefixLength;
            byte[] bytes;
            int index;
            ArrayList subnets;
            if ((address = (linkAddress = (LinkAddress)iterator.next()).getAddress()).getAddress().length == 4) {
                int bit = 0;
                prefixLength = linkAddress.getPrefixLength();
                subnets = new ArrayList();
                bytes = address.getAddress();
                bit = prefixLength / 8;
                if (bit < bytes.length) {
                    bytes[bit] &= ~(255 >> prefixLength % 8);
                }

                for(index = bit + 1; index < bytes.length; ++index) {
                    bytes[index] = 0;
                }

                // One neighbouring prefix per bit: the network address with that bit flipped
                for(bit = 0; bit < prefixLength; ++bit) {
                    byte[] flipped = (byte[])bytes.clone();
                    // Selects bit number bit counted from the most significant bit of its byte.
                    // Bit 9 gives index 1 and mask 1 << 6, which is 64.
                    byte mask = (byte)(1 << 7 - bit % 8);
                    index = bit / 8;
                    flipped[index] = (byte)(flipped[index] ^ mask);

                    try {
                        subnets.add(new Route(flipped, bit + 1));
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }

                result.addAll(subnets);
            }
        }
        return result;
    }

    /**
     * The first stored entry is taken as the address. An empty list gives null.
     */
    public final InetAddress getIpv4Address() {
        return this.linkAddresses.isEmpty() ? null : ((LinkAddress)this.linkAddresses.get(0)).getAddress();
    }

    public final InetAddress getIpv6Address() {
        return this.ipv6LinkAddresses.isEmpty() ? null : ((LinkAddress)this.ipv6LinkAddresses.get(0)).getAddress();
    }

    /**
     * Tests whether address falls inside any stored link address of the same class, so an IPv4
     * address is never matched against an IPv6 entry. A negative prefix length means an exact
     * equality test.
     */
    public final boolean containsAddress(InetAddress address) {
        if (address == null) {
            return false;
        } else {
            Iterator iterator = this.linkAddresses.iterator();
            boolean matches = false;
            while(iterator.hasNext()) {
                LinkAddress linkAddress = (LinkAddress)iterator.next();
                InetAddress linkInet = linkAddress.getAddress();
                int prefixLength = linkAddress.getPrefixLength();
                if (linkInet.getClass().equals(address.getClass())) {
                    if (prefixLength < 0) {
                        matches = address.equals(linkInet);
                    } else {
                        byte[] wanted = address.getAddress();
                        byte[] prefix = linkInet.getAddress();
                        // Whole bytes are compared first, then the partial byte under a mask.
                        // 65280 >> remainingBits, cut to a byte, keeps the top remainingBits bits.
                        // For /20, fullBytes is 2 and the mask is 0xF0. For /24 or /32 the mask is
                        // 0, so no partial byte is read, not even past the end of a 4-byte array.
                        int fullBytes = prefixLength / 8;
                        int remainingBits = prefixLength & 7;
                        byte mask = (byte)(65280 >> remainingBits);
                        int index = 0;

                        do {
                            if (index >= fullBytes) {
                                matches = mask == 0 || (wanted[fullBytes] & mask) == (prefix[fullBytes] & mask);
                                break;
                            }

                            if (wanted[index] != prefix[index]) {
                                matches = false;
                                break;
                            }

                            ++index;
                        } while(true);
                    }
                }

                if (matches) {
                    return true;
                }

            }

            return false;
        }
    }


    /**
     * Normalizes a raw name. Null or the platform's <unknown ssid> placeholder becomes Blocked or
     * Unknown depending on allowed. Otherwise the text between the first two double quotes is
     * kept: "Home" becomes Home, a name with one quote keeps only what follows it, and an unquoted
     * name is unchanged.
     */
    public final void setSsid(String value) {
        if (value == null || "<unknown ssid>".equalsIgnoreCase(value)) {
            if (!this.allowed) {
                this.ssid = "Blocked";
            } else {
                this.ssid = "Unknown";
            }
        } else {
            // Strip the surrounding quotes
            int quote = value.indexOf('"');
            if (quote >= 0) {
                value = value.substring(quote + 1);
            }

            quote = value.indexOf('"');
            this.ssid = quote >= 0 ? value.substring(0, quote) : value;
        }

    }


    /**
     * Clearing the socket marks the network as needing setup again.
     */
    public final void setSocket(BoundDatagramSocket socket) {
        this.socket = socket;
        this.needsSetup = socket == null;
    }

    @Override
    public final String toString() {
        String ipv4 = this.getIpv4String();
        String ipv6 = this.getIpv6String();
        BoundDatagramSocket socket = this.socket;
        String name = String.valueOf( this.name() );
        int path = this.path;
        // fd is -1 when no socket is attached, and a missing address prints as a dash.
        int fd = socket != null ? socket.descriptor.getFd() : -1;
        String ssid = this.ssid;
        if (ipv4 == null) {
            ipv4 = "-";
        }

        if (ipv6 == null) {
            ipv6 = "-";
        }

        return name + " :: path=" + path + ",fd=" + fd + " SSID:" + ssid + " addr:" + ipv4 + ";" + ipv6;
    }

    public final String getIpv4String() {
        return formatAddress(this.getIpv4Address());
    }

    public final String getIpv6String() {
        return formatAddress(this.getIpv6Address());
    }

    /**
     * Active means connected with at least one stored IPv4 or IPv6 link address.
     */
    public final boolean isActive() {
        return this.connected && (this.getIpv4String() != null || this.getIpv6String() != null);
    }


    /**
     * Uppercases the host text, so IPv6 hex digits have one case, and keeps only what follows a
     * slash if one appears. A null address gives null.
     */
    public static String formatAddress(InetAddress address) {
        if (address == null) {
            return null;
        }
        String text = address.getHostAddress().toUpperCase();
        int slash = text.indexOf('/');
        if (slash >= 0) {
            text = text.substring(slash + 1);
        }
        return text;
    }
}
