/*
 * Derives a UUID from a name, so the same name always gives the same UUID.
 */
package device;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Name-based (type 3) UUIDs. */
public final class UuidGenerator {
    private UuidGenerator() {
    }

    public static UUID fromName(final String name) {
        // Encoding as UTF-8 keeps the bytes, and so the UUID, independent of the platform charset.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }
}
