/*
 * Bootstraps the app process and then turns bus events into back-end API calls and billing-store
 * actions. A static initializer readies the shared event bus and logger. onCreate then fills a set
 * of statics: the VPN state model and session settings on BaduVPNService, the device property
 * cache, network statistics, the UserModel held in vpnState, and the billing store picked by
 * setupBilling. The @Subscribe handlers cover login, logout, registration, device removal and the
 * purchase sequence from selection to server registration, acknowledgement and consumption. Each
 * one reads and updates vpnState and reports back by posting result events. The handlers use
 * vpnState, networkStats and billing without null checks, so onCreate must have finished first.
 */
package com.obdator.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.os.Build;
import android.util.Log;

import org.greenrobot.eventbus.Subscribe;

import app.vpnapi.ApiClient;

import app.billing.Credentials;
import app.billing.Entitlement;
import app.billing.LoginSession;
import app.billing.NetworkStatsHolder;
import app.billing.Product;
import app.billing.ProductCatalog;
import app.billing.PurchaseConsumer;
import app.billing.SubscriptionStatus;
import app.billing.Tier;
import app.billing.UserModel;

import bus.CrashHandler;
import bus.EventBus;
import bus.Terminable;

import com.android.billingclient.api.Purchase;
import com.evvinia.vpn.service.BaduVPNService;
import com.obdator.model.GooglePlayBillingModel;
import com.obdator.model.VPNPurchase;

import permission.PermissionUtil;

import device.DeviceIdStore;
import device.DnsDiscovery;

import app.devices.DeviceList;

import events.AlreadyRegisteredEvent;
import events.ApiUnreachableEvent;
import events.DefaultPurchaseEvent;
import events.DeviceRemoveRequestEvent;
import events.DeviceRemovedEvent;
import events.ExpiredEntitlementEvent;
import events.FailedApiEvent;
import events.LoginFailedEvent;
import events.LoginRequestEvent;
import events.LoginResultEvent;
import events.LogoutRequestEvent;
import events.LogoutResultEvent;
import events.NewPurchaseEvent;
import events.PlainPurchaseEvent;
import events.PurchaseAckEvent;
import events.PurchaseCompletedEvent;
import events.PurchaseConsumeEvent;
import events.PurchaseFailedEvent;
import events.PurchaseOkEvent;
import events.RegisterRequestEvent;
import events.RegisterResultEvent;
import events.RemoveDeviceEvent;
import events.SkuDetailsRequestEvent;
import events.SubscribeFailedEvent;
import events.SubscriptionExpiredEvent;
import events.SubscriptionRequiredEvent;
import events.ViewResetEvent;

import logging.Logger;

import app.events.MonitorResetEvent;
import app.events.StatsEvent;

import app.prefs.VpnPref;

import state.ConnectionStatus;
import state.VPNStateModel;

import app.json.JsonUtils;

import app.vpn2.Nat64Discovery;
import app.vpn2.NetworkType;
import app.vpn2.VpnSetting;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/** Overall App state, centralized implementation. */
public class VPNApplicationImpl extends Application implements ActivityTracker.Callback, Terminable {

    /** Enumerates on the possible Billing Stores. */
    public enum BillingStore implements PurchaseConsumer {
        /**
         * Forwards each billing operation to the static googlePlayBillingModel, which setupBilling
         * assigns just before it selects this constant.
         */
        GOOGLE {
            @Override
            public void disconnect() {
                // disconnect is the only GOOGLE method that allows a null model, so setupBilling
                // can call it on a store that was never fully set up.
                if (googlePlayBillingModel == null) return;
                googlePlayBillingModel.disconnect();
            }

            @Override
            public void checkInstaller(final Context context) {
                final EventBus eventBus = VPNApplicationImpl.eventBus;

                // The installer package name is checked against these two packages only. A null
                // installer name also counts as unlisted.
                final List<String> trustedInstallers = new ArrayList<String>(Arrays.asList(
                    "com.android.vending",
                    "com.google.android.feedback"
                ));
                final String installer = context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName());
                final boolean isTrusted = installer != null && trustedInstallers.contains(installer);

                // This branch only ever sets the flag to true; nothing in this class clears it.
                // onEvent(NewPurchaseEvent) reads it before each purchase.
                if (!isTrusted) {
                    //  Not installed from a trusted store: show the sideload warning
                    VpnPref.SIDELOADWARNING.setBoolean(true);
                }
            }

            @Override
            public boolean updateSkuDetails(final List<String> productIds, final String type) {
                // This and the delegates below do not check googlePlayBillingModel for null, so
                // setupBilling must have run before any of them is called.
                return googlePlayBillingModel.updateSkuDetails(productIds, type);
            }

            @Override
            public boolean subscribe(
                    final Activity activity, final String sku, final JSONObject extras) {
                return googlePlayBillingModel.subscribe(activity, sku, extras);
            }

            @Override
            public boolean purchase(
                    final Activity activity, final String sku, final JSONObject extras) {
                return googlePlayBillingModel.purchase(activity, sku, extras);
            }

            @Override
            public void acknowledge(final VPNPurchase purchase) {
                googlePlayBillingModel.acknowledge(purchase);
            }

            @Override
            public void consume(final VPNPurchase purchase) {
                googlePlayBillingModel.consume(purchase);
            }

            @Override
            public void clearPurchase(String sku) { googlePlayBillingModel.clearPurchase(sku); }
        },
        /**
         * These stores cannot start purchases: subscribe and purchase return false, which
         * onEvent(NewPurchaseEvent) turns into a PurchaseFailedEvent with code 4. Acknowledge,
         * consume and SKU loading do nothing.
         */
        AMAZON {
            @Override
            public boolean subscribe(
                    final Activity activity, final String sku, final JSONObject extras) {
                return false;
            }

            @Override
            public boolean purchase(
                    final Activity activity, final String sku, final JSONObject extras) {
                return false;
            }

            @Override
            public void acknowledge(final VPNPurchase purchase) {
            }

            @Override
            public void consume(final VPNPurchase purchase) {
            }

            @Override
            public void loadSkuDetails() {
            }
        },
        /**
         * Behaves the same as the constant above: every purchase attempt returns false and the
         * remaining operations do nothing.
         */
        SAMSUNG {
            @Override
            public boolean subscribe(
                    final Activity activity, final String sku, final JSONObject extras) {
                return false;
            }

            @Override
            public boolean purchase(
                    final Activity activity, final String sku, final JSONObject extras) {
                return false;
            }

            @Override
            public void acknowledge(final VPNPurchase purchase) {
            }

            @Override
            public void consume(final VPNPurchase purchase) {
            }

            @Override
            public void loadSkuDetails() {
            }
        };

        /**
         * A single static model shared by all constants. setupBilling replaces it each time
         * billing is set up again.
         */
        public static GooglePlayBillingModel googlePlayBillingModel;

        /**
         * The default disconnect does nothing; only GOOGLE has a connection to close.
         */
        public void disconnect() {}
        /**
         * Builds two SKU queries from the BASIC tier of the static ProductCatalog maps: first the
         * available subscription products as "subs", then the available spot products as "inapp".
         * For example, 3 available subscriptions and 1 spot product give one query with 3 ids and
         * then one with 1 id.
         */
        public void loadSkuDetails() {
            final Tier tier = Tier.BASIC;
            final List<String> productIds = new ArrayList<String>();
            final TreeMap<String, Product> supportedSubsProducts =
                ProductCatalog.filterAvailable(ProductCatalog.products.get(tier));
            for (final Product product : supportedSubsProducts.values()) {
                // A failure to read a product's sku skips that product and keeps the rest of the
                // list.
                try { productIds.add(product.sku); } catch (final Exception e) {}
            }
            updateSkuDetails(productIds, "subs");

            final TreeMap<String, Product> supportedInAppProducts =
                ProductCatalog.filterAvailable(ProductCatalog.spotProducts.get(tier));
            // The same list object is reused, so it must be emptied here; otherwise the "inapp"
            // query would also carry every subscription SKU.
            productIds.clear();
            for (final Product product : supportedInAppProducts.values()) {
                try { productIds.add(product.sku); } catch (final Exception e) {}
            }
            updateSkuDetails(productIds, "inapp");
        }
        public void checkInstaller(final Context context) {}

        /**
         * The default reports that no query was issued. Only GOOGLE overrides it.
         */
        public boolean updateSkuDetails(final List<String> productIds, final String type) {
            return false;
        }
        public abstract boolean subscribe(
            final Activity activity, final String sku, final JSONObject extras);
        public abstract boolean purchase(
            final Activity activity, final String sku, final JSONObject extras);
        public abstract void acknowledge(final VPNPurchase purchase);
        /**
         * The default does nothing; only GOOGLE has stored purchases to clear.
         */
        public void clearPurchase(String sku) {}
    }

    /** The application-wide event bus. */
    public static final EventBus eventBus;
    /** Used for system-level session logging. */
    public static final Logger log;

    /** Holds the throughput statistics for the various network interfaces. */
    public static NetworkStatsHolder networkStats = null;
    /** Holds the various login and subscription states. */
    public static UserModel vpnState = null;
    /** Use for billing. */
    public static BillingStore billing = null;
    /** A tag string prepended to loggable messages. */
    public static String logTag = null;

    static {
        // Runs once when the class loads, before onCreate, so the final eventBus and log fields
        // are set before any instance or static method can use them.
        EventBus.debug = false;
        // The bus logger gets this threshold here, before configureLogging later sets its level
        // and silence.
        EventBus.logger.threshold = 6L;
        final EventBus bus = EventBus.defaultInstance;
        bus.register(bus); //Register eventbus on itself
        eventBus = bus;
        log = new Logger("FTHR_VPN_APP");
    }

    /** Configures the logging levels for the log system and the event bus. */
    public static void configureLogging() {
        // Reads and writes preferences, so VpnPref.init must have run first, as it does in
        // onCreate.
        final VpnPref logEvents = VpnPref.LOGEVENTS;

        // LOGEVENTS is forced to false just before it is read back, so both loggers always end up
        // silent with an ERROR level. The later read in onCreate also sees false.
        logEvents.setBoolean(false);
        log.level = Log.ERROR; //the only collected events are ERROR or higher priority
        final Logger busLog = EventBus.logger;
        busLog.level = Log.ERROR; //Only log/record the higher priority events onto bus
        log.silent = ! logEvents.getBooleanOrFalse();
        busLog.silent = ! logEvents.getBooleanOrFalse();
    }

    /**
     * Initializes the Application. Basically, here we initialize the various statically
     * referenced objects.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        // The %s slot takes the first format argument, which the calls below fill with the method
        // name, for example "onCreate".
        logTag = getClass().getSimpleName() + ": %s";
        try {
            // A failed registration is only logged and startup continues, but then none of this
            // class's @Subscribe handlers receive events.
            eventBus.register(this);
        }
        catch (final RuntimeException e) {
            log.error(e, logTag + ", %s",  "onCreate", "Cannot register with event bus");
        }

        // Set up the default crash handler
        if (! (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(log));

        final Application app = this;
        // Must come before configureLogging and before every VpnPref read or write below.
        VpnPref.init(app);
        configureLogging();
        final String appName = getString(R.string.app_name);
        final EventBus bus = eventBus;
        // Because configureLogging has just stored false, this copies false into
        // VpnSetting.LOGEVENTS.
        final boolean logEvents = VpnPref.LOGEVENTS.getBooleanOrFalse();
        BaduVPNService.eventBus = bus;
        // The null check keeps an existing state model and its settings if onCreate runs again in
        // the same process.
        if (BaduVPNService.stateModel == null) {
            VpnSetting.init(app);
            VpnSetting.LOGEVENTS.setBoolean(logEvents);
            BaduVPNService.stateModel = new VPNStateModel(app);
            BaduVPNService.sessionName = appName;

            //  Reset the network settings if the settings version is missing or outdated
            final VpnSetting version = VpnSetting.VERSION;
            // Settings migration. With no stored version key, the first block disables the VPN,
            // resets the WIFI and LTE settings and stores 3, and the second check then finds 3 and
            // skips. A stored 2 skips the first block and runs the second. Either way the version
            // is 3 afterwards.
            if (! VpnSetting.preferences.contains(version.key)) {
                BaduVPNService.stateModel.setEnabled(false);
                BaduVPNService.stateModel.resetNetwork(NetworkType.WIFI);
                BaduVPNService.stateModel.resetNetwork(NetworkType.LTE);
                version.setInt(3);
            }
            if (version.getInt() != 3) {
                BaduVPNService.stateModel.setEnabled(false);
                BaduVPNService.stateModel.resetNetwork(NetworkType.WIFI);
                BaduVPNService.stateModel.resetNetwork(NetworkType.LTE);
                version.setInt(3);
            }
        }

        //  Collect the system properties and the device identification
        final TreeMap<String, String> properties = DeviceIdStore.cache;
        // getprop output goes into the shared DeviceIdStore.cache map. Any exception abandons the
        // rest of this block, including the Build entries below, and leaves whatever was already
        // added.
        try {
            new ArrayList<String>();
            new ArrayList<String>();
            final Process process = Runtime.getRuntime().exec("getprop");
            final InputStream inputStream = process.getInputStream();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                final String line = reader.readLine();
                if (line == null) break;
                // Splits only at the first colon, so a value that contains colons stays whole.
                // Lines without a colon are skipped.
                final String[] parts = line.split(":", 2);
                if (parts.length != 2) continue;
                final String key = parts[0];
                final String value = parts[1];
                if (key != null && value != null) {
                    // Spaces are removed from keys but not from values. For example, "[a.b]: [c
                    // d]" stores key "a.b" with value " c d", keeping the leading space.
                    properties.put(key.replaceAll("[ \\[\\]\\n\\t]", ""),
                        value.replaceAll("[\\[\\]\\n\\t]", ""));
                }
            }
            // Waits for getprop to exit before closing the reader. A repeated key keeps the last
            // value read.
            process.waitFor();
            reader.close();
            properties.put("devModel", Build.MODEL);
            properties.put("devManufacturer", Build.MANUFACTURER);
            properties.put("devDevice", Build.DEVICE);
            properties.put("devBrand", Build.BRAND);
            properties.put("devI1", "imei1");
            properties.put("devI2", "imei2");
        } catch (final Exception e) {}

        //  Identify the DNS servers, preferring those of networks with a default route
        final DnsDiscovery dnsDiscovery = new DnsDiscovery(getApplicationContext());
        // DNS servers are found in three stages. First comes the connectivity service, preferring
        // networks that have a default route. Next comes getprop output parsed by
        // DnsDiscovery.readServers. Last comes DnsDiscovery.defaultServers.
        String[] dnsServers;
        try {
            final List<String> defaultRouteServers = new ArrayList<String>();
            final List<String> otherServers = new ArrayList<String>();
            final ConnectivityManager connectivity =
                (ConnectivityManager) dnsDiscovery.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                // Only connected networks count. Their servers go into one of two lists, depending
                // on whether any of their routes is a default route.
                for (final Network network : connectivity.getAllNetworks()) {
                    if (connectivity.getNetworkInfo(network).isConnected()) {
                        final LinkProperties linkProperties = connectivity.getLinkProperties(network);
                        final List<InetAddress> servers = linkProperties.getDnsServers();
                        final Iterator<RouteInfo> routes = linkProperties.getRoutes().iterator();
                        boolean hasDefaultRoute = false;
                        while (routes.hasNext()) {
                            if (routes.next().isDefaultRoute()) {
                                hasDefaultRoute = true;
                                break;
                            }
                        }
                        if (hasDefaultRoute) {
                            for (final InetAddress address : servers)
                                defaultRouteServers.add(address.getHostAddress());
                        } else {
                            for (final InetAddress address : servers)
                                otherServers.add(address.getHostAddress());
                        }
                    }
                }
            }
            // Servers of networks without a default route are used only when no network with a
            // default route reported any servers.
            if (defaultRouteServers.isEmpty()) defaultRouteServers.addAll(otherServers);
            // Both lists being empty gives null, so the getprop stage below is tried.
            dnsServers = defaultRouteServers.size() > 0
                ? defaultRouteServers.toArray(new String[0]) : null;
        } catch (final Exception e) {
            Log.d("DNSDiscovery", "Exception detecting DNS servers using getServersMethodConnectivityManager method", e);
            dnsServers = null;
        }
        // This runs only when the first stage produced nothing or threw.
        if (dnsServers == null || dnsServers.length <= 0) {
            try {
                final InputStream inputStream = Runtime.getRuntime().exec("getprop").getInputStream();
                final Set<String> servers =
                    dnsDiscovery.readServers(new LineNumberReader(new InputStreamReader(inputStream)));
                dnsServers = servers.size() > 0 ? servers.toArray(new String[0]) : null;
            } catch (final Exception e) {
                Log.d("DNSDiscovery", "Exception in getServersMethodExec", e);
                dnsServers = null;
            }
            // An empty set from getprop also falls through to the built-in defaults.
            if (dnsServers == null || dnsServers.length <= 0) dnsServers = DnsDiscovery.defaultServers;
        }
        // The servers found are only written to the service log at WARN level; this method stores
        // them nowhere else.
        for (final String server : dnsServers) {
            BaduVPNService.log.write(Log.WARN, "--- VPNService: %s>>>>DNS>> %s", "initialize()", server);
        }

        //  Asynchronously discover the local NAT-64 IPv6 prefix
        final Thread nat64Discovery = new Thread(new Nat64Discovery());
        // Discovery runs on its own thread and nothing here waits for it, so onCreate continues at
        // once.
        nat64Discovery.start();

        // WIFI is marked allowed before NetworkType.initialize runs, so initialization sees the
        // flag. Without the permission the flag is left unchanged.
        if (PermissionUtil.check(app) == PackageManager.PERMISSION_GRANTED) NetworkType.WIFI.allowed = true;
        NetworkType.initialize(app, bus);

        // terminate() later reads this PID to end the process.
        VpnPref.PID.setInt(android.os.Process.myPid());    //  PID of this application
        VpnPref.RUNNING.setBoolean(false);      //  VPN (tunnel / traffic) processing is off

        // The null checks create each of these holders only once per process, but statistics
        // collection is started on every onCreate.
        if (networkStats == null) networkStats = new NetworkStatsHolder(app);
        networkStats.start(); //Start collecting network stats
        if (vpnState == null) {
            vpnState = new UserModel(app);
            // Registration happens only when the model is created, so it is never registered
            // twice.
            eventBus.register(vpnState);    //  Saved on each start and stop
        }

        //  Invalidate the entitlements if they are expired
        if (vpnState.login.isExpired()) {
            if (vpnState.getEntitlement().isExpired()) {
                final Product product = vpnState.currentProduct();
                if (product != null && product.test)
                    vpnState.clearCredentials();
                vpnState.resetEntitlement(true);
            }
            vpnState.resetLogin();
        }

        //  In case of a fresh install, set up the entitlement and the credentials
        if (! VpnPref.PREPARED.getBoolean()) {
            //  Disable the VPN
            BaduVPNService.stateModel.setEnabled(false);
            // Statistics are marked inactive while the entitlement and credentials are cleared
            // below.
            networkStats.setActive(false);

            final UserModel state = vpnState;
            // Replaces the entitlement with an expired one, then clears every credential field one
            // by one, with hostId at 0, before resetting the login and saving.
            state.entitlement = state.expireEntitlement(true);
            final Credentials creds = state.credentials;
            creds.account = null;
            creds.password = null;
            creds.newDevice = false;
            creds.deviceName = null;
            creds.hostId = 0L;
            state.resetLogin();
            state.save();

            //  Re-enable the VPN
            BaduVPNService.stateModel.setNetworkEnabled(true, NetworkType.WIFI);
            // Enables both network types individually after the earlier setEnabled(false).
            BaduVPNService.stateModel.setNetworkEnabled(true, NetworkType.LTE);
        }

        // A failure here is only printed to the stack trace, and startup goes on to billing setup.
        try {
            ApiClient.resetServers();

            //  Enable the SNI extension for TLS connections
            System.setProperty("jsse.enableSNIExtension","true");

            ApiClient.initTls(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This instance serves as the ActivityTracker.Callback.
        registerActivityLifecycleCallbacks(new ActivityTracker(this));

        log.write(Log.ERROR, logTag, "onCreate: Google");
        // Billing setup runs last, once vpnState and the preferences exist.
        setupBilling(app);
    }

    /** Initialize the billing service.
     * @param app The android Application self reference.
     * */
    public static synchronized void setupBilling(final Application app) {
        //  Clean previous billing subscription, if any
        if (billing != null) {
            // The previous store is disconnected and dropped before the new one is selected. The
            // method is static synchronized, so overlapping calls from onCreate and from
            // background login handling cannot interleave.
            billing.disconnect();
            billing = null;
        }

        // The model is assigned before GOOGLE is selected, because GOOGLE's methods dereference
        // it.
        BillingStore.googlePlayBillingModel = GooglePlayBillingModel.getInstance(app);
        billing = BillingStore.GOOGLE;
        // Runs the installer check every time billing is set up, which may raise the sideload
        // warning flag.
        billing.checkInstaller(app);
    }

    /** Re-initializes the network type monitoring. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED) //Run on main thread
    public void onEvent(MonitorResetEvent e) {
        // Runs on the main thread and repeats the network type setup from onCreate with the same
        // bus.
        NetworkType.initialize(this, eventBus);
    }


    /**
     * Runs on a background thread and is synchronized on this instance, the same lock the login
     * handler uses, so a logout and a login never run at the same time.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public synchronized void onEvent(LogoutRequestEvent e) {
        eventBus.logEvent(e);

        try {
            // An API failure is only logged. The local login is still reset and the result is
            // still posted, so the UI sees a logout either way.
            ApiClient.postJson(ApiClient.newBaseRequest(), "/dev/logout",
                e.accountId, e.password, e.hostId, e.level);
        } catch (Exception x) {
            log.error(x, "************* API Exception");
        }

        vpnState.resetLogin();
        // clearDevices is passed through from the request so listeners can decide whether to clear
        // the device list.
        eventBus.post(new LogoutResultEvent(e.clearDevices));
    }


    /**
     * Logs in with the stored credentials or with those carried by the event, rebuilds the device
     * list and product catalog from the response, and then either activates the returned
     * entitlement or routes the result code to handleLoginFailure.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public synchronized void onEvent(LoginRequestEvent e) {
        eventBus.logEvent(e);

        final UserModel state = vpnState;
        final Credentials credentials = state.credentials;
        final Entitlement entitlement = state.getEntitlement();

        try {
            String account = credentials.getAccount();
            String password = credentials.password;
            Tier level = entitlement.tier;
            long handle = credentials.hostId;

            boolean registerAfterLogin = false;

            // Without valid stored credentials, device identifiers are set up first. The flag
            // passed depends on whether the event's userId contains the given address. The handle
            // becomes 1, and credentials are stored after the call.
            if (! vpnState.hasValidCredentials()) {
                BaduVPNService.initDeviceIdentifiers(e.userId != null && e.userId.contains("tester@mail.example"));
                handle = 1L;
                registerAfterLogin = true;
            }

            // Event credentials replace the stored ones only when both userId and password are
            // present.
            if (e.userId != null && e.password != null) {
                account = e.userId;
                password = e.password;
                vpnState.applyAccountInfo(e);
            }

            final JSONObject request = ApiClient.newBaseRequest();
            ApiClient.addDeviceInfo(request);
            final JSONObject response = ApiClient
                .postJson(request, "/dev/login",
                account, password, handle, level.toString());

            // The device list and catalog are replaced before the error check, so an error
            // response also overwrites them.
            vpnState.devices = new DeviceList(response);
            final UserModel current = vpnState;
            current.catalog = new ProductCatalog(response.optJSONArray("subscriptions"));
            current.save();

            if (registerAfterLogin) {
                final RegisterRequestEvent evt = new RegisterRequestEvent(
                    JsonUtils.optStringOrNull(response, "pdisplay"), account, password);
                // The handle and the newdev flag come from the response, defaulting to 0 and false
                // when absent.
                vpnState.applyCredentials(evt,
                    response.optLong("handle"),
                    response.optBoolean("newdev", false));
            }

            // Success path. Builds a purchase JSON with productId, orderId and purchaseToken from
            // the login response. The status defaults to ACTIVE. getLong throws when "expiry" is
            // missing, which leads to the catch and a failure with code -1.
            if (! response.has("error")) {
                final JSONObject jpurchase  = new JSONObject();
                final String loginSku       = JsonUtils.optStringOrNull(response, "sku");
                final String paymentToken   = JsonUtils.optStringOrNull(response, "rcode");
                final SubscriptionStatus loginStatus = SubscriptionStatus.parse(
                    response.optString("status", SubscriptionStatus.ACTIVE.toString()));
                final long loginExpiry      = response.getLong("expiry");
                jpurchase.put("productId",   loginSku);
                jpurchase.put("orderId",     response.optString("orderid"));
                jpurchase.put("purchaseToken", response.optString("token"));

                final VPNPurchase p = new VPNPurchase(jpurchase, loginExpiry, loginStatus, paymentToken);
                // If findBySku returns null, which onEvent(NewPurchaseEvent) allows, this
                // dereference throws and the catch below reports a login failure.
                p.free = vpnState.catalog.findBySku(loginSku).promo;

                activateEntitlements(new ArrayList<VPNPurchase>(Arrays.asList(p)));
                handleLoginSuccess(response);
                return;
            }
            // A missing result defaults to 400, which falls into the default branch of
            // handleLoginFailure and posts ApiUnreachableEvent.
            final int result    = response.optInt("result", 400);
            final String msg    = response.optString("msg", "Unspecified Login API error. Try again a little bit later.");
            handleLoginFailure(result, msg);
        } catch (final Exception x) {
            log.error(x, logTag + ", %s",  "onEvent",
                "APIRequestUserLogin: credentialed login failed... " + x.toString());
            // -1 matches no case, so it also takes the default branch, followed by ViewResetEvent.
            handleLoginFailure(-1, "Service not reachable.");
        }
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(RegisterRequestEvent e) {
        eventBus.logEvent(e);

        JSONObject response = null;
        try {
            if (e.userId != null) {
                // The same check on the userId as in the login handler decides how device
                // identifiers are set up.
                BaduVPNService.initDeviceIdentifiers(e.userId.contains("tester@mail.example"));

                final String pdisplay = e.displayName;
                final String account = e.userId;
                final String password = e.password;
                final JSONObject request = ApiClient.newBaseRequest();
                // If adding pdisplay fails, the request is sent without it.
                try { request.put("pdisplay", pdisplay); } catch (final JSONException ex) {}

                ApiClient.addDeviceInfo(request);
                // Registration is sent with handle 0, while login uses the stored or fallback
                // handle and device removal uses 1.
                response = ApiClient.postJsonNoLevel(request, "/user/register",
                    account, password, 0L);
            }

            if (response == null || response.has("error")) {
                // getInt and getString throw when result or msg is missing. The catch below then
                // posts ApiUnreachableEvent instead of the registration failure.
                final int result = response.getInt("result");
                final String msg = response.getString("msg");
                handleRegistrationFailure(result, msg, e);
                return;
            }
            handleRegistrationSuccess(response, e);
        } catch (final Exception x) {
            log.error(x, logTag + ", %s",  "onEvent",
                "RegistrationRequired: credentialed registration failed.");
            eventBus.post(new ApiUnreachableEvent("Registration failed."));
        }
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(SkuDetailsRequestEvent e) {
        eventBus.logEvent(e);
        // Delegates to the selected store on a background thread. For the stores that cannot sell,
        // this does nothing.
        billing.loadSkuDetails();
    }


    /**
     * Asks the server to drop the device with the given uuid, using handle 1, and replaces the
     * local device list with the response.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(DeviceRemoveRequestEvent e) {
        final EventBus bus = eventBus;
        bus.logEvent(e);

        try {
            final String account = e.accountId;
            final String password = e.password;
            final String suuid = e.deviceId;

            final JSONObject request = ApiClient.newBaseRequest();
            request.put("uuid", suuid);

            final JSONObject response = ApiClient
                .postJsonNoLevel(request, "/dev/drop", account, password, 1L);

            // True only for a response that exists and carries no "error" key. An error response
            // still rebuilds the device list below.
            boolean removed = response != null && ! response.has("error");

            vpnState.devices = new DeviceList(response);

            // With clearCredentials set, credentials, entitlement and login are all wiped after the
            // server call.
            if (e.clearCredentials) {
                vpnState.clearCredentials();
                vpnState.resetEntitlement(false);
                vpnState.resetLogin();
            }
            // Posted whether or not the server removed the device; listeners read the removed
            // flag.
            bus.post(new DeviceRemovedEvent(removed));
        } catch (final Exception x) {
            log.error(x, logTag + ", %s",
                "onEvent", "RequestDeviceRemoval: removal failed.");
            eventBus.post(new ApiUnreachableEvent("Device removal failed."));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED) //Run on main thread
    public void onEvent(NewPurchaseEvent e) {
        final EventBus bus = eventBus;
        bus.logEvent(e);
        // Not installed from a trusted store (see checkInstaller): warn, and go on
        if (VpnPref.SIDELOADWARNING.getBoolean()) bus.post(new PlainPurchaseEvent());

        try {
            final String sku = e.sku;
            final Product product = vpnState.catalog.findBySku(sku);
            // Throwing here sends an unknown SKU to the catch below. An IllegalArgumentException
            // thrown by the billing calls also ends up there.
            if (product == null)
                throw new IllegalArgumentException();

            log.write(Log.INFO, logTag + ", SKU: %s, INVOKE BILLING", "onEvent(BillingPurchaseSelectedPlanEvent)", sku);

            // Spot products use a one-time purchase, and all others use a subscription. For
            // example, a product with spot false calls billing.subscribe.
            final boolean started = product.spot
                ? billing.purchase(e.activity, sku, e.details)
                : billing.subscribe(e.activity, sku, e.details);
            // false means the store could not start the flow. The entitlement is reset and failure
            // code 4 is posted with a connectivity hint.
            if (! started) {
                vpnState.resetEntitlement(true);
                bus.post(new PurchaseFailedEvent(sku, 4, "",
                    "Make sure you have connectivity, and make sure you are logged in to the Google Play Store."));
            }
        } catch (final IllegalArgumentException x) {
            //  Unknown product: log out and drop this device
            final Credentials creds = vpnState.credentials;
            // Credentials are read before the logout and removal events are posted, so both events
            // carry the current values even though the removal later clears them locally.
            eventBus.post(new PurchaseFailedEvent(e.sku, 4, "",
                "Make sure you have connectivity, and make sure you are logged in to the Google Play Store."));

            final LogoutRequestEvent logout = new LogoutRequestEvent(
                creds.getAccount(), creds.password,
                vpnState.getEntitlement().tier.toString(), creds.hostId);
            // The logout keeps the device list. The separate removal request below clears
            // credentials locally through clearCredentials.
            logout.clearDevices = false;
            eventBus.post(logout);

            final DeviceRemoveRequestEvent ev = new DeviceRemoveRequestEvent(
                VpnSetting.DEVUUID.get(), creds.getAccount(), creds.password);
            ev.clearCredentials = true;
            eventBus.post(ev);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED) //Run on main thread
    public void onEvent(DefaultPurchaseEvent e) {
        eventBus.logEvent(null);

        final Entitlement ent = vpnState.getEntitlement();
        if (ent.isValid()) {
            throw null;
        }
    }


    /** Register a purchase with the back-end server. */
    public final void registerPurchase(final VPNPurchase purchase, String payMethod, String cardConfirmation) {
        // The server token is chosen in order: the stored paymentToken, then the current
        // entitlement's purchaseToken, then null.
        final UserModel state        = vpnState;
        final Credentials creds        = state.credentials;
        String token            = state.paymentToken;
        if (token == null) {
            final Entitlement entitledTOK = state.entitlement;
            if (entitledTOK != null) token = entitledTOK.purchaseToken;
            else token = null;
        }

        // The SKU, token, tier and order id sent to the server come from an entitlement built from
        // the purchase, not from the current one.
        final Entitlement entitled = Entitlement.fromPurchase(purchase);
        final String sku        = entitled.sku;
        final String purchaseToken = entitled.purchaseToken;
        final Tier tier         = entitled.tier;
        final String orderId    = entitled.orderId;

        // Only a purchase that has both a sku and a purchase token is registered; otherwise
        // failure code 4 is posted and nothing is sent.
        final boolean isActive = sku != null && purchaseToken != null;

        try {
            if (! isActive) {
                eventBus.post(new PurchaseFailedEvent(purchase.getFirstSku(),
                    4, "Invalid Purchase", "Subscribe failure. Entitlement is invalid."));
                return;
            }

            // Sends the stored credentials, the purchase's first SKU, pay method, price,
            // confirmation code and both tokens in one call.
            final JSONObject serverResponse = ApiClient.subscribe(creds.getAccount(), creds.password,
                                            creds.hostId, purchase.getFirstSku(),
                                            payMethod, purchase.extPrice, cardConfirmation,
                                            token, tier.toString(), purchaseToken, orderId);

            // A rejected registration resets the entitlement and posts failure code 2 with the
            // server's message.
            if (serverResponse == null || serverResponse.has("error")) {
                vpnState.resetEntitlement(true);
                eventBus.post(new PurchaseFailedEvent(purchase.getFirstSku(), 2,
                    "", serverResponse.getString("msg")));
                return;
            }

            //  Acknowledge purchase back to Google Play Billing
            activateEntitlements(new ArrayList<>(Arrays.asList(purchase)));
            // Acknowledgement happens only after activateEntitlements has saved the entitlement,
            // so a purchase the server rejected is never acknowledged here.
            billing.acknowledge(purchase);
        }
        catch (final Exception x) {
            // Any exception resets the entitlement and reports only the exception message.
            vpnState.resetEntitlement(true);
            eventBus.post(new SubscribeFailedEvent(x.getMessage()));
        }
    }


    /** Activates the entitlements of the given purchases and persists them. */
    public final void activateEntitlements(final List<VPNPurchase> entitlements) {
        // Each purchase is applied while holding the UserModel's lock, and the model is saved
        // after each one. state.entitlement is reassigned every time, so with several purchases
        // the result is what the last activatePurchase returns.
        for (final VPNPurchase purchase : entitlements) {
            final UserModel state = vpnState;
            synchronized (state) {
                final Entitlement entitled = Entitlement.fromPurchase(purchase);
                // A copy of the built entitlement is passed to activatePurchase.
                state.entitlement = state.activatePurchase(new Entitlement(entitled), purchase);
                state.save();
            }
        }

        // Logs consumed and validity as 1 or 0. For example, a valid, unconsumed entitlement logs
        // c=0 v=1.
        final Entitlement entl = vpnState.getEntitlement();
        log.write(Log.DEBUG, "++++ Active Entitlement is: %s c=%d v=%d",
            entl.sku, entl.consumed ? 1 : 0, entl.isValid() ? 1 : 0);
    }

    /** Handles a failed login according to its result code. */
    public final void handleLoginFailure(final int error, final String reason) {
        // Maps a login result code to a reaction: 426 removes the device, 401 and 404 set billing
        // up again, 403 reports bad credentials, 402 and 405 reset the login, and any other code,
        // including -1 and 400, reports an unreachable service. Every path then posts
        // ViewResetEvent.
        log.write(Log.WARN, logTag +", err=%d   msg='%s'", "loginFailed", error, reason);

        switch(error) {
            case 426:
                eventBus.post(new RemoveDeviceEvent());
                break;
            case 401:
                // setupBilling disconnects the current store and selects GOOGLE again before the
                // entitlement is reset and a subscription is requested.
                setupBilling(this);
                vpnState.resetEntitlement(false);
                eventBus.post(new SubscriptionRequiredEvent());
                break;
            case 403:
                eventBus.post(new LoginFailedEvent(
                    "Invalid Credentials",
                    "Please check that your userid\n" +
                        "and password are correct."
                ));
                break;
            case 402:
                vpnState.resetLogin();
                eventBus.post(new LoginFailedEvent("Subscription Hold",
                    "The subscription is on hold pending payment.\n" +
                        "Please bring your account current."));
                break;
            case 405:
                vpnState.resetLogin();
                eventBus.post(new FailedApiEvent("Login Failed",
                    "The subscription is paused.\n" +
                        "Please cancel the pause to resume using the VPN service."));
                break;
            case 404:
                setupBilling(this);
                eventBus.post(new SubscriptionExpiredEvent());
                break;
            default:
                eventBus.post(new ApiUnreachableEvent("Login Failed."));
                break;
        }
        eventBus.post(new ViewResetEvent());
    }

    /** Handles the details of login success. */
    public final void handleLoginSuccess(final JSONObject response) {
        final VPNStateModel stateModel = BaduVPNService.stateModel;
        // The VPN state model takes its graph state from the same login response and is saved
        // before the login session is replaced.
        stateModel.graphState.fromJson(response);
        stateModel.save();

        final UserModel state = vpnState;
        // The new session built from the response always replaces the previous one, whether or not
        // it is renewed below.
        final LoginSession login = new LoginSession(response);
        state.login = login;

        //  Start a new session unless the login was rejected or forcibly expired
        boolean renewed = false;
        // Renewal happens only for a usable session that is not forcibly expired. It applies the
        // session's own end time and marks it logged in.
        if (! login.unusable && ! login.forcedExpired) {
            login.applyEndSeconds(login.endSeconds);
            login.loggedIn = true;
            login.forcedExpired = false;
            renewed = true;
        }

        if (renewed) {
            //  Extend the end date for test IDs
            final Product product = state.currentProduct();
            if (product != null && product.test) {
                // For test products, period is multiplied by 60 and added to the current epoch
                // seconds. For example, period 30 gives an expiry 1800 seconds from now, which is
                // applied to both the login and the entitlement.
                final long loginExpiry = LoginSession.nowEpochSeconds() + product.period * 60;
                state.entitlement.expiry = state.login.applyEndSeconds(loginExpiry);
            }
            state.save();
        }
        // Posted even when the session was not renewed.
        eventBus.post(new LoginResultEvent());
    }

    /** Called by #onEvent(RegisterRequestEvent) upon successful registration. */
    public final void handleRegistrationSuccess(final JSONObject response, final RegisterRequestEvent e) {
        final UserModel state = vpnState;
        // The catalog from the response is saved before the entitlement is reset and credentials
        // are stored with the response's handle and newdev, defaulting to 0 and false.
        state.catalog = new ProductCatalog(response.optJSONArray("subscriptions"));
        state.save();

        vpnState.resetEntitlement(false);
        vpnState.applyCredentials(e, response.optLong("handle"), response.optBoolean("newdev", false));
        // The SKU details request is posted before the result event, so SKU loading is queued
        // before listeners react to the registration.
        eventBus.post(new SkuDetailsRequestEvent());
        eventBus.post(new RegisterResultEvent());
    }

    /** Called by #onEvent(RegisterRequestEvent) upon unsuccessful registration. */
    public final void handleRegistrationFailure(final int error, final String reason, final RegisterRequestEvent e) {
        // The password is never logged; the literal "****" takes its place.
        log.write(Log.ERROR, logTag +": e=%d u=%s p=%s",
            log.stackTrace(new Throwable()), error, e.userId, "****");
        // Every failure code leads to the same event, which carries the server's message.
        eventBus.post(new AlreadyRegisteredEvent(reason));
    }

    /** Checks the entitlement and the login session on each statistics update. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(StatsEvent e) {
        // Runs on each statistics update. It does nothing without an entitlement. When the
        // entitlement has expired, it triggers a logout. Otherwise it asks for a new login when
        // the connection is idle and the session is no longer valid.
        eventBus.logEvent(e);
        final UserModel state = vpnState;
        final Credentials creds = state.credentials;

        if (! state.isEntitled()) return;

        final LoginSession login = vpnState.getLogin();
        // forcedExpired guards the expiry handling: only the update that changes it from false to
        // true posts the logout and ExpiredEntitlementEvent. Later updates return here with
        // nothing posted.
        if (vpnState.isEntitlementExpired()) {
            final boolean isForced = login.forcedExpired;
            login.forcedExpired = true;
            if (! isForced) {
                //  Once per session
                final LogoutRequestEvent r = new LogoutRequestEvent(
                    creds.getAccount(), creds.password,
                    vpnState.getEntitlement().tier.toString(), creds.hostId);
                // The logout keeps the device list.
                r.clearDevices = false;
                eventBus.post(r);
                eventBus.post(new ExpiredEntitlementEvent());
            }
            return;
        }

        final ConnectionStatus statistics = networkStats.statsFor(e.connection);
        // A connection counts as idle only when both counters are below 2. For example, rx 1 and
        // tx 5 counts as traffic and no login is requested, while rx 1 and tx 0 counts as idle.
        final boolean hasTraffic = ! (statistics.rxPackets < 2L && statistics.txPackets < 2L);
        if (! hasTraffic && ! login.isValid()) {
            eventBus.post(new LoginRequestEvent());
        }
    }


    /**
     * Registers a completed purchase with the back-end, passing along the payment model and
     * confirmation code from the purchase response.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(PurchaseOkEvent e) {
        eventBus.logEvent(e);

        try {
            final Purchase purchase         = e.purchase;
            // The "inapp" flag from the response is stored as pending. onEvent(PurchaseAckEvent)
            // later uses it to decide whether to consume the purchase.
            final boolean freepromo         = e.response.optBoolean("freepromo", false);
            final boolean pending           = e.response.optBoolean("inapp", false);
            final VPNPurchase wrappedPurchase = new VPNPurchase(purchase);
            wrappedPurchase.free            = freepromo;
            wrappedPurchase.pending         = pending;

            // The pay method defaults to "unknown" and is lower-cased. The confirmation code is
            // upper-cased only when present, so "ab12" is sent as "AB12".
            final String payMethod          = e.response.optString("model", "unknown").toLowerCase();
            String cardConfirmation         = e.response.optString("rcode", null);
            if (cardConfirmation != null) cardConfirmation = cardConfirmation.toUpperCase();

            registerPurchase(wrappedPurchase, payMethod, cardConfirmation);
        } catch (final Exception x) { }
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PurchaseAckEvent e) {
        eventBus.logEvent(e);

        final VPNPurchase purchase = e.purchase;
        // Result 0 posts completion. A pending purchase is then consumed; otherwise the consumed
        // bit is refreshed. Any other result is posted as a failure with that same code.
        if (e.result == 0) {
            eventBus.post(new PurchaseCompletedEvent(purchase));
            if (purchase.pending) {
                billing.consume(purchase);
            } else {
                //  Flip the consumed bit in preparation for a next spot purchase
                final Entitlement entl = vpnState.getEntitlement();
                entl.refreshConsumed();
            }
        } else {
            eventBus.post(new PurchaseFailedEvent(e.sku, e.result, "", "Failed to Ack purchase"));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(final PurchaseConsumeEvent e) {
        eventBus.logEvent(e);
        // Result 0 refreshes the consumed bit, 8 is logged at debug level, and every other code is
        // logged as an error. None of them changes the entitlement in any other way.
        switch(e.result) {
            case 0:
                //  Don't remove the entitlement, just the pending purchase
                final Entitlement entl = vpnState.getEntitlement();
                entl.refreshConsumed();
                break;
            case 8:
                log.write(Log.DEBUG, logTag +" Response Code NOT OWNED, code=%d",
                    "onEvent(BillingPurchaseConsumeEvent)", e.result);
                break;
            default:
                log.write(Log.ERROR, logTag +" Response Code ERROR, code=%d",
                    "onEvent(BillingPurchaseConsumeEvent)", e.result);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PurchaseFailedEvent e) throws JSONException {
        eventBus.logEvent(e);
        // Only code 7 is acted on here: the owned purchase is consumed and a new login is
        // requested. Other codes are only logged.
        switch(e.code) {
            case 7:
                //  Consume the already owned purchase
                final Purchase p = e.purchase;
                billing.consume(new VPNPurchase(p));
                eventBus.post(new LoginRequestEvent());
                break;
        }
    }


    /**
     * Kills the process whose PID onCreate stored in preferences, which is this application's own
     * process.
     */
    @Override
    public final void terminate() {
        //  Terminate the (service) process
        android.os.Process.killProcess(VpnPref.PID.getInt());
    }
}
