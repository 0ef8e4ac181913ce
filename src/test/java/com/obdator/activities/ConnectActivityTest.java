/*
 * Runs the connect screen against a bound BaduVPNServiceO, a BackendStandIn and the
 * ShadowBaduSDWanVPNImpl engine. It covers consent and start, stop, per-network paths, region
 * changes, permissions, stats, and the login and expiry gates. setUp grants fine location, marks
 * Wi-Fi connected and turns autoconnect off, so each test decides when a connect happens. Most
 * tests log in with a paid plan, open the screen, tap connect, then read the engine's paths and
 * counters, the static stateModel, the preferences and the views. Dialogs and the login screen
 * arrive as started intents, which the helpers drain or read.
 */
package com.obdator.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.evvinia.vpn.service.BaduVPNService;
import com.evvinia.vpn.service.o.BaduVPNServiceO;
import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.util.List;

import app.billing.LoginSession;
import app.events.BoundEvent;
import app.events.PrepareRequiredEvent;
import app.events.StartedEvent;
import app.events.StoppedEvent;
import app.prefs.VpnPref;
import app.ui.GaugePagerFragment;
import app.vpn2.NetworkType;
import app.vpn2.VpnSetting;
import backend.BackendStandIn;
import events.ExpiredEntitlementEvent;
import events.LoginRequestEvent;
import events.LoginResultEvent;
import events.LogoutRequestEvent;
import events.LogoutResultEvent;
import region.RegionItem;
import shadows.ShadowBaduSDWanVPNImpl;
import shadows.ShadowVpnServiceBuilder;
import state.ConnectionStatus;
import testing.AppTestRunner;
import testing.Host;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ConnectActivityTest {
    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    BackendStandIn backend;
    BaduVPNServiceO service;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
        // The bound service is kept so tests can read its tunnel descriptor, listener, binder and
        // foreground notification.
        service = Host.bindableService();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NetworkType.WIFI.connected = true;
        // Each test turns autoconnect on where it relies on it.
        VpnSetting.AUTOCONNECT.setBoolean(false);
    }

    ConnectActivity open() {
        final ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // Idling after setup lets the screen's start-up work finish before the caller reads its
        // views.
        Host.idle();
        return a;
    }

    /**
     * A null prepare result grants consent, so the tap starts the tunnel; the method waits for
     * StartedEvent and requires it to report started.
     */
    void connect(final ConnectActivity a) throws Exception {
        ShadowVpnService.setPrepareResult(null);
        a.connectButton.performClick();
        assertTrue(host.await(StartedEvent.class).started);
    }

    /** The class name of the next screen opened. */
    String nextScreen() {
        final Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Pops started intents until none are left, so later checks see only screens opened after this
     * point.
     */
    void clearScreens() {
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    String nextDialogSubtitle() {
        // Skips screens that are not dialogs, so an earlier login screen does not hide the dialog.
        // It consumes every intent up to and including the dialog it returns, and returns null if
        // none was opened.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(DialogActivity.class.getName())) return next.getStringExtra("subtitle");
        }
        return null;
    }

    int color(final int id) {
        return app.getResources().getColor(id);
    }

    static long now() {
        // Same clock the login session uses, so expiries set relative to it compare against the
        // app's own notion of now.
        return LoginSession.nowEpochSeconds();
    }

    /** IPv4 packets of the given size, as apps write them into the tunnel. */
    static byte[] packets(final int count, final int size) {
        // Each packet takes size bytes, and only its first four are written. 0x45 is IPv4 with a
        // 20-byte header, then a zero byte, then the total length. packets(3, 100) is 300 bytes
        // with headers at offsets 0, 100 and 200 and zeros elsewhere.
        final ByteBuffer b = ByteBuffer.allocate(count * size);
        for (int i = 0; i < count; i++) {
            b.position(i * size);
            b.put((byte) 0x45).put((byte) 0).putShort((short) size);
        }
        return b.array();
    }

    @Test
    public void connectAsksForConsentThenStartsTheTunnel() throws Exception {
        host.paidLogin(backend);
        final ConnectActivity a = open();

        // Before any prepare result is set here, the first tap reports that consent is needed and
        // opens LastThingActivity instead of starting.
        a.connectButton.performClick();
        host.await(PrepareRequiredEvent.class);
        assertEquals(LastThingActivity.class.getName(), nextScreen());

        connect(a);
        final ShadowBaduSDWanVPNImpl engine = ShadowBaduSDWanVPNImpl.last;
        assertTrue(engine.started);
        // The engine is handed the service's tunnel descriptor number and the service's
        // sdwanListener.
        assertEquals(service.tunnelFd.getFd(), engine.tunnelFd);
        assertEquals(service.sdwanListener, engine.listener);
        // Both running flags, the preference and the setting, turn on with the start.
        assertTrue(VpnPref.RUNNING.getBoolean());
        assertTrue(VpnSetting.RUNNING.getBoolean());
        assertEquals("DISCONNECT", a.connectButton.getText().toString());
        assertEquals("Connected...", a.statusHeading.getText().toString());
        // The login's server list has one node per region; with none picked, the first region's.
        assertEquals("USA-1", a.networkExitNode.getText().toString());
        assertEquals(R.drawable.flag_usa, shadowOf(a.statusImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void disconnectStopsTheEngineAndClosesTheTunnel() throws Exception {
        host.paidLogin(backend);
        final ConnectActivity a = open();
        connect(a);
        final ShadowBaduSDWanVPNImpl engine = ShadowBaduSDWanVPNImpl.last;
        // Kept so its descriptor can be checked after the service drops its reference.
        final ParcelFileDescriptor tunnel = service.tunnelFd;

        a.connectButton.performClick();
        host.await(StoppedEvent.class);
        assertFalse(engine.started);
        assertNull(service.tunnelFd);
        // The old descriptor is invalid, so the stop closed it rather than just clearing the
        // field.
        assertFalse(tunnel.getFileDescriptor().valid());
        assertFalse(VpnPref.RUNNING.getBoolean());
        assertEquals("Disconnected...", a.statusHeading.getText().toString());
        assertEquals("CONNECT", a.connectButton.getText().toString());
    }

    @Test
    public void networksShowTheirStateAndFollowTheCheckboxes() throws Exception {
        // The host brings Wi-Fi "Home" up as a new network: validated internet on wlan0, 192.168.1.23/24.
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final Network wifi = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        final LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("wlan0");
        lp.addLinkAddress(new LinkAddress("192.168.1.23/24"));
        shadowOf(cm).setLinkProperties(wifi, lp);
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setSSID("Home");
        // Each registered callback gets the calls a real connection delivers, in the order
        // available, link properties, capabilities, so the app's tracking sees the full Wi-Fi
        // state.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(wifi);
            cb.onLinkPropertiesChanged(wifi, lp);
            cb.onCapabilitiesChanged(wifi, caps);
        }

        host.paidLogin(backend);
        final ConnectActivity a = open();
        final TextView wifiName = a.findViewById(R.id.wifiNetworkStatus);
        assertEquals("Home", wifiName.getText().toString());
        assertTrue(a.wifiCheckBox.isChecked());
        // Before connecting, Wi-Fi is ticked but drawn in the not-available colour; it turns to
        // the connected colour once the tunnel is up.
        assertEquals(color(R.color.colorNotAvailable), a.wifiCheckBox.getCurrentTextColor());

        connect(a);
        final ShadowBaduSDWanVPNImpl engine = ShadowBaduSDWanVPNImpl.last;
        // The Wi-Fi path, keyed by NetworkType.WIFI.path, starts with the interface name and local
        // address from the link properties, followed by the remote end.
        assertTrue(engine.paths.get(NetworkType.WIFI.path).startsWith("wlan0 192.168.1.23 -> "));
        // stateModel keeps one observable ConnectionStatus per NetworkType, indexed by ordinal.
        final ConnectionStatus wifiState = BaduVPNService.stateModel.connectionStates[NetworkType.WIFI.ordinal()].getValue();
        assertTrue(wifiState.serviceAvailable && wifiState.online && wifiState.reachable && wifiState.active);
        assertEquals(color(R.color.colorConnected), a.wifiCheckBox.getCurrentTextColor());

        // Unticking Wi-Fi closes its path; LTE still reaches the service.
        a.wifiCheckBox.performClick();
        Host.idle();
        assertFalse(BaduVPNService.stateModel.isNetworkEnabled(NetworkType.WIFI));
        assertFalse(engine.paths.containsKey(NetworkType.WIFI.path));
        // wifiState is the object read before the click, so these fields show it was updated in
        // place.
        assertFalse(wifiState.enabled || wifiState.serviceAvailable);
        assertFalse(a.wifiCheckBox.isChecked());
        assertEquals(color(R.color.colorUnreachable), a.wifiCheckBox.getCurrentTextColor());
        assertEquals(color(R.color.colorConnected), a.lteCheckBox.getCurrentTextColor());
        // Drops screens opened so far, so the dialog found after the next untick is the one that
        // untick causes.
        clearScreens();

        // With LTE unticked too, no network reaches the service.
        a.lteCheckBox.performClick();
        Host.idle();
        assertFalse(engine.paths.containsKey(NetworkType.LTE.path));
        assertEquals(color(R.color.colorNotAvailable), a.lteCheckBox.getCurrentTextColor());
        assertEquals("Service is Unreachable", nextDialogSubtitle());
    }

    @Test
    public void pickingAnotherRegionReconnectsThere() throws Exception {
        VpnSetting.AUTOCONNECT.setBoolean(true);
        // Autoconnect with consent granted makes opening the screen start the tunnel without a
        // tap.
        ShadowVpnService.setPrepareResult(null);
        host.paidLogin(backend);
        final ConnectActivity a = open();
        assertTrue(host.await(StartedEvent.class).started);
        assertEquals(RegionItem.USA, BaduVPNService.stateModel.graphState.getLevel());
        // Three region cards; position 1 is the EU card, as the checks after the click show.
        assertEquals(3, a.regionSelectionView.getAdapter().getItemCount());

        // The stop resets the login; autoconnect logs in again and connects in the picked region.
        a.regionSelectionView.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.await(LoginResultEvent.class);
        assertTrue(host.await(StartedEvent.class).started);
        assertEquals(RegionItem.EU, BaduVPNService.stateModel.graphState.getLevel());
        assertEquals("EU-1", a.networkExitNode.getText().toString());
        // EU-1 listens on port 444 in the stand-in's server list.
        assertTrue(ShadowBaduSDWanVPNImpl.last.paths.get(NetworkType.LTE.path).endsWith(":444"));
        // A screen opened now highlights the picked region's card, not the first one.
        final RegionAdapter regions = (RegionAdapter) open().regionSelectionView.getAdapter();
        assertEquals(RegionItem.EU.getCode(), regions.selectedHolder.regionName);
    }

    @Test
    public void locationIsAskedAloneAndAnInterruptedAskCountsAsDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final ConnectActivity a = open();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // An empty result, as after an interrupted request, leaves Wi-Fi not allowed while
        // locationPermissionGranted reads true.
        a.onRequestPermissionsResult(1544, new String[0], new int[0]);
        assertFalse(NetworkType.WIFI.allowed);
        assertTrue(a.locationPermissionGranted);
    }

    @Test
    public void engineStatsShowOnTheGauges() throws Exception {
        host.paidLogin(backend);
        final ConnectActivity a = open();
        connect(a);
        final ShadowBaduSDWanVPNImpl engine = ShadowBaduSDWanVPNImpl.last;
        // tunnels gives the descriptor pair behind the engine's tunnel, and the test writes on
        // side 1 as apps would, sending three 100-byte packets.
        try (FileOutputStream apps = new FileOutputStream(ShadowVpnServiceBuilder.tunnels.get(engine.tunnelFd)[1].getFileDescriptor())) {
            apps.write(packets(3, 100));
        }
        engine.receive(packets(1000, 1500));
        engine.reportStats();
        Host.idle();

        final ConnectionStatus wifi = VPNApplicationImpl.networkStats.statsFor(NetworkType.WIFI);
        assertEquals(3, wifi.txPackets);
        assertEquals(1000, wifi.rxPackets);
        // Each rate equals the bytes times eight: 3 × 100 × 8 = 2400 and 1000 × 1500 × 8 =
        // 12,000,000, shown as 2.4 Kbps and 12.0 Mbps.
        assertEquals(2400, wifi.uploadRate);
        assertEquals(12000000, wifi.downloadRate);
        final GaugePagerFragment page = (GaugePagerFragment) a.getSupportFragmentManager().getFragments().get(0);
        assertEquals("2.4 Kbps", page.wifiUploadText.getText().toString());
        assertEquals("12.0 Mbps", page.wifiDownloadText.getText().toString());
        assertEquals(600, page.wifiDownloadGauge.value);
        // LTE carried nothing, so its download reads zero.
        assertEquals("0 bps", page.lteDownloadText.getText().toString());
    }

    @Test
    public void lteTakesTheTrafficFromAWeakWifiUnlessItIsToBeUsedAndFromALostOne() throws Exception {
        host.paidLogin(backend);
        final ConnectActivity a = open();
        connect(a);
        final ShadowBaduSDWanVPNImpl engine = ShadowBaduSDWanVPNImpl.last;
        final Intent oneBar = new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -99);
        // Robolectric gives the level its host sets, not one from the RSSI
        ShadowWifiManager.setSignalLevelInPercent(0.25f);
        // While Wi-Fi carries the traffic, LTE starts in the standby colour.
        assertEquals(color(R.color.colorStandby), a.lteCheckBox.getCurrentTextColor());

        // With weak Wi-Fi not to be used, a low-signal broadcast drops the Wi-Fi path and LTE
        // turns to the connected colour.
        VpnPref.USEWEAKWIFI.setBoolean(false);
        app.sendBroadcast(oneBar);
        Host.idle();
        assertFalse(engine.paths.containsKey(NetworkType.WIFI.path));
        assertEquals(color(R.color.colorConnected), a.lteCheckBox.getCurrentTextColor());

        // Allowing weak Wi-Fi restores the path on the same broadcast, and LTE goes back to
        // standby.
        VpnPref.USEWEAKWIFI.setBoolean(true);
        app.sendBroadcast(oneBar);
        Host.idle();
        assertTrue(engine.paths.containsKey(NetworkType.WIFI.path));
        assertEquals(color(R.color.colorStandby), a.lteCheckBox.getCurrentTextColor());

        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final Network wifi = ShadowNetwork.newInstance(7);
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        // Losing the Wi-Fi network drops its path even though USEWEAKWIFI is still true.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(wifi);
        Host.idle();
        assertFalse(engine.paths.containsKey(NetworkType.WIFI.path));
        assertEquals(color(R.color.colorConnected), a.lteCheckBox.getCurrentTextColor());
    }

    @Test
    public void dailyClearingResetsTheEnginesStatsOnTheFirstReportOfADay() throws Exception {
        host.paidLogin(backend);
        connect(open());
        final ShadowBaduSDWanVPNImpl engine = ShadowBaduSDWanVPNImpl.last;
        // Days since the epoch, the unit STATSTTLDAY is stored in.
        final int today = (int) LocalDate.now().toEpochDay();
        final int path = engine.paths.firstKey();

        // With STATSTTL at 1, the report keeps the five received packets counted.
        VpnPref.STATSTTL.setInt(1);
        engine.receive(packets(5, 100));
        engine.listener.sdwanLibUpdateStats(path, true, 0, 0, 0, 0);
        assertEquals(5, engine.rxPackets);

        // At 0, with the stored day set to yesterday, the next report clears the engine's counters
        // and stores today's day number.
        VpnPref.STATSTTL.setInt(0);
        VpnPref.STATSTTLDAY.setInt(today - 1);
        engine.listener.sdwanLibUpdateStats(path, true, 0, 0, 0, 0);
        assertEquals(0, engine.rxPackets);
        assertEquals(today, VpnPref.STATSTTLDAY.getInt());
    }

    @Test
    public void bindingForegroundsTheServiceAndRevokingTerminatesTheScreen() throws Exception {
        VpnSetting.AUTOCONNECT.setBoolean(true);
        ShadowVpnService.setPrepareResult(null);
        host.paidLogin(backend);
        final ConnectActivity a = open();
        // By the time BoundEvent arrives, BOUND is set and the service shows a foreground
        // notification on the channel checked below.
        host.await(BoundEvent.class);
        assertTrue(VpnPref.BOUND.getBoolean());
        final Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals("666666", shown.getChannelId());
        assertTrue(host.await(StartedEvent.class).started);

        // The system binds with the VPN interface action to reach onRevoke, then revokes.
        assertNotSame(service.binder, service.onBind(new Intent(VpnService.SERVICE_INTERFACE)));
        service.onRevoke();
        assertNull(service.tunnelFd);
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast is the revoke's terminate intent, which the screen's
        // terminateReceiver is registered for.
        final Intent terminate = sent.get(sent.size() - 1);
        assertTrue(a.terminateFilter.hasAction(terminate.getAction()));
        assertTrue(shadowOf(app).getReceiversForIntent(terminate).contains(a.terminateReceiver));
        // Not delivered here: the screen's receiver ends the process.
    }

    @Test
    public void connectGatesLoginSessionAndExpiry() throws Exception {
        final ConnectActivity a = open();
        a.connectButton.performClick();
        Host.idle();
        // With no login, a connect tap opens the login screen.
        assertEquals(LoginActivity.class.getName(), nextScreen());

        // A lapsed session: the login screen, or with autoconnect a login in the background.
        host.paidLogin(backend);
        clearScreens();
        // A session expiry a minute in the past makes the session lapsed while the entitlement
        // stays valid.
        VPNApplicationImpl.vpnState.login.expiryUtc = now() - 60;
        a.connectButton.performClick();
        Host.idle();
        assertEquals(LoginActivity.class.getName(), nextScreen());
        VpnSetting.AUTOCONNECT.setBoolean(true);
        a.connectButton.performClick();
        host.await(LoginRequestEvent.class);
        host.await(LoginResultEvent.class);
        clearScreens();

        // After the fresh login, an entitlement a minute past expiry blocks the connect with a
        // dialog, and the service is not marked running.
        VPNApplicationImpl.vpnState.entitlement.expiry = now() - 60;
        a.connectButton.performClick();
        Host.idle();
        assertEquals("Expired Usage Plan", nextDialogSubtitle());
        assertFalse(VpnPref.RUNNING.getBoolean());
    }

    @Test
    public void statsForceOneLogoutOnExpiryAndALoginOnALapsedIdleSession() throws Exception {
        // Only Wi-Fi is left connected for this test.
        NetworkType.LTE.connected = false;
        host.paidLogin(backend);
        final ConnectActivity a = open();
        connect(a);
        final ShadowBaduSDWanVPNImpl engine = ShadowBaduSDWanVPNImpl.last;

        // A lapsed session with traffic goes on; idle, it asks for a login.
        host.events.clear();
        VPNApplicationImpl.vpnState.login.expiryUtc = now() - 60;
        engine.receive(packets(5, 100));
        engine.reportStats();
        // The first report sees five new packets and posts no login; the next report sees no
        // traffic and asks for one.
        Host.idle();
        assertFalse(host.events.stream().anyMatch(e -> e instanceof LoginRequestEvent));
        engine.reportStats();
        host.await(LoginRequestEvent.class);
        host.await(LoginResultEvent.class);
        clearScreens();

        // Two reports of an expired entitlement before the logout runs (its handler waits for the
        // app's lock): one logout, one notice.
        VPNApplicationImpl.vpnState.entitlement.expiry = now() - 60;
        // While this lock is held, both reports and the idle run before the logout can go ahead;
        // the counts below then show the second report posts nothing more.
        synchronized (app) {
            engine.reportStats();
            engine.reportStats();
            Host.idle();
        }
        assertEquals(1, host.events.stream().filter(e -> e instanceof LogoutRequestEvent).count());
        assertEquals(1, host.events.stream().filter(e -> e instanceof ExpiredEntitlementEvent).count());
        assertEquals("Expired Usage Plan", nextDialogSubtitle());
        host.await(LogoutResultEvent.class);
        host.await(StoppedEvent.class);
        assertFalse(engine.started);
    }
}
