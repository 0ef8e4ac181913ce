/*
 * Pulls DNS server addresses out of system property listing lines, in order and without repeats,
 * and keeps the service's two configured defaults for callers to fall back on.
 */
package device;

import android.content.Context;

import app.vpn2.VpnSetting;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the DNS servers from "getprop" output; the service's default servers are the fallback. */
public final class DnsDiscovery {
    /**
     * Read once, when the class is first loaded, from the VpnSetting defaults.
     */
    public static final String[] defaultServers = { VpnSetting.DNS1.defaultValue, VpnSetting.DNS2.defaultValue };
    /**
     * Matches a whole line such as "[net.dns1]: [value]"; group 1 is the property name, group 2
     * the value.
     */
    static final Pattern DNS_PROPERTY = Pattern.compile("^\\[(net\\.dns\\d|net\\.\\w+\\.dns\\d|dhcp\\.\\w+\\.dns\\d)\\]:\\s*\\[(.+)\\]$");

    public final Context context;

    public DnsDiscovery(final Context context) {
        this.context = context;
    }

    /** The values of the net.dnsN, net.IFACE.dnsN and dhcp.IFACE.dnsN properties, in order. */
    public Set<String> readServers(final LineNumberReader reader) throws IOException {
        // A LinkedHashSet keeps the first-seen order and drops a server listed under several
        // properties.
        final Set<String> servers = new LinkedHashSet<>();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            final Matcher m = DNS_PROPERTY.matcher(line.trim());
            // Lines are trimmed before matching and values after it, so blank values are skipped;
            // the reader is left open for the caller.
            if (m.matches() && !m.group(2).trim().isEmpty()) servers.add(m.group(2).trim());
        }
        return servers;
    }
}
