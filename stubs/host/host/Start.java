package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evvinia.vpn.service.o.BaduVPNServiceO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;

import app.prefs.VpnPref;
import backend.BackendStandIn;

/**
 * The host's part of a start, which Android would do: the back-end stand-in listens where the
 * shipped server setting points, the bound VPN service is handed to bindService, the manifest's
 * launcher activity opens in the real Application and each screen it starts opens in turn; what
 * shows is written to target/start.png. Run it with the README's start command. With
 * -Dstart.returning=true it starts as for a returning user: the tutorial turned off in the settings
 * and the VPN consent given on an earlier run (the host answers prepare with no consent screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        final BackendStandIn backend = new BackendStandIn().start(8480);
        try {
            final Application app = RuntimeEnvironment.getApplication();
            if (Boolean.getBoolean("start.returning")) {
                ShadowVpnService.setPrepareResult(null);
                VpnPref.SHOWTUTORIAL.setBoolean(false);
                VpnPref.PREPARED.setBoolean(true);
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            final BaduVPNServiceO service = Robolectric.setupService(BaduVPNServiceO.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BaduVPNServiceO.class),
                    service.onBind(new Intent(app, BaduVPNServiceO.class)));

            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity shown = null;
            // Android starts every activity as it is asked for. This follows at most five starts,
            // one after another, and a screen that is finishing after setup is passed over rather
            // than kept as the one shown.
            for (int i = 0; intent != null && intent.getComponent() != null && i < 5; i++) {
                final Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                final Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                if (!activity.isFinishing()) {
                    shown = activity;
                }
                intent = shadowOf(app).getNextStartedActivity();
            }
            final View root = shown.getWindow().getDecorView();
            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started: " + shown.getClass().getName() + ", screenshot in target/start.png");
        } finally {
            backend.stop();
        }
    }
}
