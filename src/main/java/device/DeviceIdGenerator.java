/*
 * Builds fresh device ids from random UUIDs, a new one on every call.
 */
package device;

import java.util.UUID;

/** Makes a new unique device id; tester devices get ids marked as such. */
public final class DeviceIdGenerator {
    private DeviceIdGenerator() {
    }

    public static String generate(final boolean tester) {
        // For example "test-" followed by the UUID for a tester, the bare UUID otherwise.
        return (tester ? "test-" : "") + UUID.randomUUID();
    }
}
