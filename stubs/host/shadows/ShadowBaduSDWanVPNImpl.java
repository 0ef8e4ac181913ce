package shadows;

import android.os.ParcelFileDescriptor;

import com.dorrotix.lib.sdwan.SDWanVPNListener;
import com.dorrotix.lib.sdwan.impl.BaduSDWanVPNImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the native SD-WAN engine libsdwan-vpn-lib behind BaduSDWanVPNImpl (JNI), which the
 * JVM cannot load. A Robolectric shadow: list it in {@code @Config(shadows = ...)} together with
 * {@code instrumentedPackages = "com.dorrotix.lib.sdwan.impl"}. The library is not loaded; the
 * rest of the class set-up (KEY_LENGTH) runs.
 *
 * <p>Like the engine it keeps its settings (set) and the paths opened with udpConnect,
 * reports each open path up through the listener once started (and a path closed while started
 * down), follows pause/resume onto a new tunnel descriptor, and reports stats in the listener's
 * order (tx bytes, rx bytes, tx packets, rx packets). It sends nothing anywhere: the traffic it
 * counts is what apps wrote into the tunnel (see ShadowVpnServiceBuilder.tunnels), read off the
 * tunnel descriptor as IP packets, plus what a test hands to {@link #receive} as coming from the
 * exit node. The engine reports once a second on its own thread; here {@link #reportStats} does one
 * report, on the caller's thread.
 */
@Implements(BaduSDWanVPNImpl.class)
public class ShadowBaduSDWanVPNImpl {
    /** The engine made last. */
    public static ShadowBaduSDWanVPNImpl last;

    public final Map<String, ArrayList<String>> settings = new LinkedHashMap<>();
    /** Open paths: path id to "srcNic srcIp -> destIp:destPort". */
    public final TreeMap<Integer, String> paths = new TreeMap<>();
    public SDWanVPNListener listener;
    public int tunnelFd = -1;
    public boolean started;
    public boolean paused;
    public long txBytes, txPackets, rxBytes, rxPackets;

    @Implementation
    protected static void __staticInitializer__() {
        BaduSDWanVPNImpl.KEY_LENGTH = 4;
    }

    @Implementation
    protected void __constructor__() {
        last = this;
    }

    @Implementation
    protected static void nativeInit(Class cls) {
    }

    @Implementation
    protected int set(String key, ArrayList<String> value) {
        settings.put(key, value);
        return 0;
    }

    @Implementation
    protected int start(int fd, SDWanVPNListener listener) {
        this.tunnelFd = fd;
        this.listener = listener;
        this.started = true;
        for (int path : paths.keySet()) listener.sdwanLibPathUp(path);
        return 0;
    }

    @Implementation
    protected void stop() {
        started = false;
        paths.clear();
    }

    @Implementation
    protected void udpConnect(int pathId, String srcNic, String srcIp, String destNic, String destIp, int destPort) {
        paths.put(pathId, srcNic + " " + srcIp + " -> " + destIp + ":" + destPort);
        if (started) listener.sdwanLibPathUp(pathId);
    }

    @Implementation
    protected void udpDisconnect(int pathId) {
        if (paths.remove(pathId) != null && started) listener.sdwanLibPathDown(pathId);
    }

    @Implementation
    protected void pause() {
        paused = true;
    }

    @Implementation
    protected void resume(int fd) {
        tunnelFd = fd;
        paused = false;
    }

    /** Clears what was counted since the last report, which goes to the first open path. */
    @Implementation
    protected void resetStats(int pathId) {
        if (!paths.isEmpty() && paths.firstKey() == pathId) txBytes = txPackets = rxBytes = rxPackets = 0;
    }

    /** Counts IP packets that came from the exit node. */
    public void receive(byte[] packets) {
        count(packets, packets.length, false);
    }

    /**
     * One stats report: reads what apps wrote into the tunnel since the last one and reports the
     * counts for the first open path; the other open paths report nothing carried.
     */
    public void reportStats() throws IOException {
        ParcelFileDescriptor[] tunnel = ShadowVpnServiceBuilder.tunnels.get(tunnelFd);
        if (tunnel != null && !paused) {
            FileInputStream in = new FileInputStream(tunnel[0].getFileDescriptor());
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) count(buffer, n, true);
        }
        boolean first = true;
        for (int path : paths.keySet()) {
            if (first) listener.sdwanLibUpdateStats(path, true, txBytes, rxBytes, txPackets, rxPackets);
            else listener.sdwanLibUpdateStats(path, true, 0, 0, 0, 0);
            first = false;
        }
        txBytes = txPackets = rxBytes = rxPackets = 0;
    }

    /** Splits the bytes into IP packets by the length in each header (IPv4 total, IPv6 payload + 40). */
    void count(byte[] data, int n, boolean sent) {
        int at = 0;
        while (at < n) {
            int version = (data[at] >> 4) & 0xF;
            int length = version == 6 && at + 6 <= n ? 40 + (((data[at + 4] & 0xFF) << 8) | (data[at + 5] & 0xFF))
                    : version == 4 && at + 4 <= n ? ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF)
                    : n - at;
            at += Math.max(1, length);
            if (sent) txPackets++;
            else rxPackets++;
        }
        if (sent) txBytes += n;
        else rxBytes += n;
    }

    @Resetter
    public static void reset() {
        last = null;
    }
}
