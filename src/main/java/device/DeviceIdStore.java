/*
 * Gives the device model and name, taking any value in the shared cache over the Build constants.
 */
package device;

import android.os.Build;

import java.util.TreeMap;

/** The device's system properties and identifiers, under "dev..." keys. */
public final class DeviceIdStore {
    public static final TreeMap<String, String> cache = new TreeMap<>();

    private DeviceIdStore() {
    }

    public static String getModel() {
        // Build.MODEL is used only when "devModel" is absent from the cache.
        return cache.getOrDefault("devModel", Build.MODEL);
    }

    public static String getName() {
        return cache.getOrDefault("devDevice", Build.DEVICE);
    }
}
