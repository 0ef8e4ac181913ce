/*
 * Registers itself on VPNApplicationImpl.eventBus when built and keeps every event posted after
 * that, which await searches and trims. Static helpers start the back-end and point
 * VpnPref.APISERVERS at it. Others hand Robolectric a VPN service to bind and run the main looper.
 * register and paidLogin post the app's own request events and wait for their results, so account
 * setup goes through the app's real handlers.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evvinia.vpn.service.o.BaduVPNServiceO;
import com.obdator.app.VPNApplicationImpl;

import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.prefs.VpnPref;
import app.vpnapi.ApiClient;
import backend.BackendStandIn;
import events.LoginRequestEvent;
import events.LoginResultEvent;
import events.RegisterRequestEvent;
import events.RegisterResultEvent;

/** What the host and the user do around the app in the tests; also records the events on the bus. */
public final class Host {
    public static final String USER = "user@example.com";
    public static final String PASSWORD = "Blue42Sky7q";
    public static final String PLAN = "net.obdator.basic.month.1.a";

    /**
     * The list allows events to be added from background threads while await iterates and removes.
     */
    public final List<Object> events = new CopyOnWriteArrayList<>();

    public Host() {
        VPNApplicationImpl.eventBus.register(this);
    }

    /**
     * Subscribing to Object receives every event type, as greenrobot EventBus by default delivers
     * an event to subscribers of its superclasses.
     */
    @Subscribe
    public void onEvent(final Object event) {
        events.add(event);
    }

    /** Runs the main looper until an event of the type has been posted (the back-end calls run in the background). */
    public <T> T await(final Class<T> type) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep, about 10 seconds, before failing with the events
        // seen.
        for (int i = 0; i < 1000; i++) {
            idle();
            for (Object e : events) {
                if (type.isInstance(e)) {
                    // Removing the match makes a later await of the same type wait for a new
                    // event; the second idle runs what the handlers posted in reply.
                    events.remove(e);
                    idle();
                    return type.cast(e);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + events);
    }

    public static void idle() {
        // Runs the tasks waiting on the main looper, which is where the app's handlers deliver
        // results to the screens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in a test started; the next test's reset stops it. */
    static BackendStandIn running;

    /** The back-end stand-in on a free port, with the app's server setting pointed at it. */
    public static BackendStandIn backend() throws Exception {
        final BackendStandIn backend = running = new BackendStandIn().start();
        VpnPref.APISERVERS.setValue(backend.url());
        // The reset makes the client read the server list just set, instead of any list it already
        // holds.
        ApiClient.resetServers();
        return backend;
    }

    /** The system's part of bindService: Robolectric creates no bound service by itself. */
    public static BaduVPNServiceO bindableService() {
        final Application app = RuntimeEnvironment.getApplication();
        // The service is created here, and its binder is registered for its component name, so the
        // app's bindService for that component receives this instance.
        final BaduVPNServiceO service = Robolectric.setupService(BaduVPNServiceO.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BaduVPNServiceO.class),
                service.onBind(new Intent(app, BaduVPNServiceO.class)));
        return service;
    }

    /** Registers USER through the app, which also loads the back-end's catalog. */
    public void register() throws Exception {
        VPNApplicationImpl.eventBus.post(new RegisterRequestEvent("User", USER, PASSWORD));
        await(RegisterResultEvent.class);
    }

    /** Registers USER, gives the account a paid plan on the back-end and logs in. */
    public void paidLogin(final BackendStandIn backend) throws Exception {
        register();
        // The expiry is 30 days ahead in epoch seconds. It is set between register and login so
        // that the login sees the paid plan.
        backend.markPaid(USER, PLAN, System.currentTimeMillis() / 1000 + 30 * 24 * 3600);
        VPNApplicationImpl.eventBus.post(new LoginRequestEvent(USER, PASSWORD));
        await(LoginResultEvent.class);
    }
}
