/*
 * Checks whether the app holds fine location, the permission reading the Wi-Fi network name
 * depends on.
 */
package permission;

import android.Manifest;
import android.content.Context;

/** Location permission, needed to read the Wi-Fi network name. */
public final class PermissionUtil {
    private PermissionUtil() {
    }

    /** PackageManager.PERMISSION_GRANTED when fine location is granted. */
    public static int check(final Context context) {
        // Returns PERMISSION_GRANTED or PERMISSION_DENIED as the platform reports it.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
