/*
 * Returns every static and enum-held value the app keeps to its starting state, so each test
 * begins as a fresh process would. It stops a leftover host and makes sure a main looper exists.
 * It reloads the loggers and empties the default event bus through greenrobot's private fields.
 * Last it clears the caches, singletons and counters.
 */
package testing;

import java.lang.reflect.Field;
import java.util.Map;

import app.billing.ProductCatalog;
import app.prefs.VpnPref;
import app.vpn2.NetworkType;
import app.vpn2.VpnSetting;
import app.vpnapi.ApiClient;
import bus.EventBus;
import com.evvinia.vpn.service.BaduVPNService;
import com.obdator.activities.SettingsActivity;
import com.obdator.app.VPNApplicationImpl;
import com.obdator.model.GooglePlayBillingModel;
import com.obdator.model.MockGooglePlayBillingModel;
import device.DeviceIdStore;
import region.RegionItem;
import region.RegionStore;

/** The process-wide state a fresh process starts with. */
public final class Statics {
    private Statics() {
    }

    public static void reset() throws Exception {
        // A host still running from the last test is stopped and dropped first, so it is not left
        // running against the state reset below.
        if (Host.running != null) {
            Host.running.stop();
            Host.running = null;
        }
        // bus.EventBus takes its main-thread poster from the main looper when first loaded: that looper comes first
        if (android.os.Looper.getMainLooper() == null) android.os.Looper.prepareMainLooper();
        VPNApplicationImpl.log.reload();
        EventBus.logger.reload();
        BaduVPNService.log.reload();
        // The default bus lives across tests, so its subscriber and sticky-event maps are emptied
        // in place through greenrobot's private fields rather than replaced by a new bus.
        for (String name : new String[] {"subscriptionsByEventType", "typesBySubscriber", "stickyEvents"}) {
            final Field f = org.greenrobot.eventbus.EventBus.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(EventBus.defaultInstance)).clear();
        }
        // Clearing the maps also removed the instance's own subscription, so it is registered on
        // itself again.
        EventBus.defaultInstance.register(EventBus.defaultInstance);
        // its main-thread poster waits for the message it sent, which the last test's looper may have dropped
        final Field poster = org.greenrobot.eventbus.EventBus.class.getDeclaredField("mainThreadPoster");
        poster.setAccessible(true);
        final Object handler = poster.get(EventBus.defaultInstance);
        final Field active = handler.getClass().getDeclaredField("handlerActive");
        final Field queue = handler.getClass().getDeclaredField("queue");
        active.setAccessible(true);
        queue.setAccessible(true);
        // While handlerActive stays true, greenrobot's HandlerPoster takes a message as already
        // sent and sends no other, so main-thread posts would stall. The loop after it drops the
        // posts still queued from the last test.
        active.setBoolean(handler, false);
        final java.lang.reflect.Method poll = queue.getType().getDeclaredMethod("poll");
        poll.setAccessible(true);
        while (poll.invoke(queue.get(handler)) != null) {
        }

        VpnPref.prefs = null;
        // Enum constants live as long as the JVM, so their cached fields carry over from one test
        // to the next unless they are cleared here.
        for (VpnPref p : VpnPref.values()) {
            p.value = null;
        }
        VpnSetting.preferences = null;
        for (VpnSetting s : VpnSetting.values()) {
            s.cachedValue = null;
        }
        NetworkType.eventBus = null;
        for (NetworkType t : NetworkType.values()) {
            t.connected = false;
            t.allowed = true;
            t.network = null;
            t.linkProperties = null;
            t.ssid = null;
            t.pathIndex = -1;
            // These are new lists rather than clear(), so a list that an earlier object still
            // holds is left as it was.
            t.dnsServers = new java.util.ArrayList<>();
            t.linkAddresses = new java.util.ArrayList<>();
            t.ipv6LinkAddresses = new java.util.ArrayList<>();
        }
        BaduVPNService.stateModel = null;
        BaduVPNService.nat64Addresses = null;
        VPNApplicationImpl.vpnState = null;
        VPNApplicationImpl.networkStats = null;
        GooglePlayBillingModel.instance = null;
        GooglePlayBillingModel.skuDetailsCache.clear();
        MockGooglePlayBillingModel.instance2 = null;
        ProductCatalog.products.clear();
        ProductCatalog.promoProducts.clear();
        ProductCatalog.testProducts.clear();
        ProductCatalog.spotProducts.clear();
        DeviceIdStore.cache.clear();
        RegionStore.regions.clear();
        RegionItem.current = null;
        for (RegionItem r : RegionItem.values()) {
            r.available = false;
        }
        ApiClient.servers.clear();
        ApiClient.current = 0;
        SettingsActivity.debugTapCount = 0;
    }
}
