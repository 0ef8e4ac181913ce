package shadows;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the system side of android.net.VpnService.Builder: the TUN device that establish()
 * asks the system for, the numeric address parsing of the String forms (Android-only
 * InetAddress.parseNumericAddress) and the package lookup of addDisallowedApplication (the system
 * package service), none of which the JVM has. A Robolectric shadow: list it in
 * {@code @Config(shadows = ...)}.
 *
 * <p>The String forms parse their literal and go on as the real builder does with an InetAddress
 * (so a route with host bits past its prefix still throws "Bad address"). establish() answers null
 * while VpnService.prepare still asks for consent, as the system does; otherwise it hands out the
 * read end of a fresh pipe as the tunnel. The engine reads what apps send from that end; tests play
 * the apps by writing IP packets into the matching write end in {@link #tunnels}. Reading the
 * descriptor's number (ParcelFileDescriptor.getFd) needs the JVM option
 * {@code --add-opens java.base/java.io=ALL-UNNAMED}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** Each tunnel handed out, by its descriptor number: {tunnel (read end), apps' side (write end)}. */
    public static final Map<Integer, ParcelFileDescriptor[]> tunnels = new LinkedHashMap<>();

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(parse(address));
    }

    /** Throws NameNotFoundException for a package that is not installed, as the system does. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        // Android's builder also records the package in its configuration and throws
        // UnsupportedOperationException once allowed applications were added. This only checks
        // that the package is installed and records nothing.
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            tunnels.put(pipe[0].getFd(), pipe);
            return pipe[0];
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Resetter
    public static void reset() {
        for (ParcelFileDescriptor[] pipe : tunnels.values()) {
            try {
                pipe[1].close();
            } catch (IOException ignored) {
            }
        }
        tunnels.clear();
    }

    /** A numeric address only, as parseNumericAddress takes. */
    static InetAddress parse(String address) {
        if (address == null || !address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
