/*
 * Main connect screen of the VPN client. It picks a layout by screen height, shows per-network
 * status, the exit region and a connect button, and starts and stops the connection. State lives
 * in shared statics: BaduVPNService.stateModel holds tunnel, graph and network state;
 * VPNApplicationImpl.vpnState holds credentials, entitlement and login; the VpnPref and VpnSetting
 * flags hold running, bound and prepared values. onCreate builds the views and wires observers and
 * click listeners. onResume settles location permission, binds the service and may auto-connect,
 * and onPause drops the terminate receiver that onResume registered. startConnectDanceUI and
 * stopConnect begin work under a progress bar, and the main-thread EventBus handlers react to
 * login, billing, bind, start and stop results, mostly by hiding progress, reconnecting, or
 * opening a dialog or another activity.
 */
package com.obdator.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.evvinia.vpn.listeners.BootReceiver;
import com.evvinia.vpn.service.BaduVPNService;
import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;
import com.obdator.model.VPNPurchase;

import app.billing.Credentials;
import app.billing.Entitlement;
import app.billing.LoginSession;
import app.billing.Product;
import app.billing.Tier;
import app.billing.UserModel;
import bus.EventBus;
import app.vpn.VpnServiceConnection;
import org.greenrobot.eventbus.Subscribe;
import app.vpn2.NetworkType;
import app.vpn2.VpnSetting;
import permission.PermissionUtil;
import app.prefs.VpnPref;
import app.events.AvailableEvent;
import app.events.BoundEvent;
import app.events.MonitorResetEvent;
import app.events.PrepareRequiredEvent;
import app.events.StartedEvent;
import app.events.StoppedEvent;
import app.solver.GraphState;
import state.ConnectionStatus;
import region.RegionItem;
import region.RegionStatus;
import region.RegionStore;
import state.VPNStateModel;
import app.ui.ConnectSettingsListener;
import app.ui.ConnectButtonObserver;
import app.ui.ConnectToggleListener;
import app.ui.GaugePagerFragment;
import app.ui.LogUploadThread;
import app.ui.LogoutClickListener;
import app.ui.LteConnectClickListener;
import app.ui.LteStateObserver;
import app.ui.ToggleVisibilityClickListener;
import app.ui.WifiConnectClickListener;
import app.ui.WifiStateObserver;

import events.BillingDialogEvent;
import events.DeviceRemovedEvent;
import events.ExpiredEntitlementEvent;
import events.ExpiryDialogEvent;
import events.LoginRequestEvent;
import events.LoginResultEvent;
import events.LogoutPromptDialogEvent;
import events.LogoutRequestEvent;
import events.LogoutResultEvent;
import events.PlainPurchaseEvent;
import events.PromoNagDialogEvent;
import events.PromoNagNokDialogEvent;
import events.PromoNagOkDialogEvent;
import events.PurchaseCompletedEvent;
import events.PurchaseDeferEvent;
import events.PurchaseFailedEvent;
import events.SubscriptionExpiredEvent;
import events.SubscriptionRequiredEvent;
import events.ApiUnreachableEvent;
import events.ViewResetEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is passed as the selection listener when populateRegions builds the region
 * adapter.
 */
public class ConnectActivity extends FragmentActivity implements RegionAdapter.RegionSelectionListener
{
    /**
     * Format string shared by the log calls, set in onCreate to "--- " plus the simple class name
     * plus ": %s". Its single %s receives the first log argument, usually a method name. Because
     * it is static, it is null until the first onCreate runs.
     */
    public static String logTag;

    public ImageButton       settingsButton;
    public Button            connectButton;
    public ImageView         statusImage;
    public TextView          networkExitNode;
    public CheckBox          wifiCheckBox;
    public CheckBox          lteCheckBox;
    public RecyclerView      regionSelectionView;
    public TextView          statusHeading;
    public ViewPager2        connectPager;
    public ProgressBar       connectProgressBar;
    public TextView          logoutFromService;


    /**
     * Holds only the terminate action, which onCreate adds. The filter and receiver are registered
     * in onResume and unregistered in onPause, so termination is heard only while the activity is
     * resumed.
     */
    public final IntentFilter terminateFilter = new IntentFilter();
    public final TerminateReceiver terminateReceiver = new TerminateReceiver();
    private final class TerminateReceiver extends BroadcastReceiver
    {
        /**
         * Compares the action case-insensitively. On a match it finishes the activity, removes its
         * task and ends the whole process with System.exit(0), so nothing after that call runs.
         * Any other action is only logged.
         */
        @Override public final void onReceive(final Context context, final Intent intent)
        {
            VPNApplicationImpl.log.write(
                           Log.WARN,
                           logTag + ", intent=%s",
                           "BR.onReceive",
                           intent.getAction());
            if ("com.evvinia.vpn.mainactivity.terminate".equalsIgnoreCase(intent.getAction())) {
                VPNApplicationImpl.log.write(Log.WARN, logTag, "BR.finishing");
                ConnectActivity.this.finishAndRemoveTask();
                System.exit(0);
            }
        }
    }

    /**
     * Set true in onRequestPermissionsResult when location was denied and the system advises no
     * rationale. Once it is true, checkLocationPermission returns true without asking again, while
     * WiFi stays not allowed.
     */
    public boolean locationPermissionGranted = false;


    /**
     * Shows the name of the region held as the graph state's order, or an empty string when order
     * is null. The cast expects order to hold a RegionStatus.
     */
    public final void updateExitNode()
    {
        final RegionStatus exit = (RegionStatus) BaduVPNService.stateModel.graphState.order;
        networkExitNode.setText(exit != null ? exit.name : "");
    }


    /**
     * Reads the keys of RegionStore.regions only when gs.graph is non-null, keeps the ones marked
     * available, and picks the UI by count. None leaves regionSelectionView null, exactly one
     * becomes RegionItem.current with no list, and two or more fill the RecyclerView. For example,
     * keys A (available), B (not) and C (available) give a list of A and C.
     */
    public final void populateRegions()
    {
        final GraphState gs = BaduVPNService.stateModel.graphState;
        ArrayList<RegionItem> regions = null;

        {
            final RegionStore centers = (RegionStore) gs.graph;
            if (centers != null)
            {
                final EnumMap<?, ?> regionMap = RegionStore.regions;
                if (regionMap.size() != 0)
                    regions = new ArrayList<>(Arrays.asList(regionMap.keySet().toArray(new RegionItem[0])));
            }
        }

        ArrayList<RegionItem> available = null;
        if (regions != null)
        {
            available = new ArrayList<>();
            for (final RegionItem region : regions)
                if (region.available)
                    available.add(region);

            // An empty filter result is handled the same as having no regions at all.
            if (available.size() <= 0)
                available = null;
        }

        // With nothing available, the field is set to null and no adapter is attached.
        if (available == null)
            regionSelectionView = null;
        else if (available.size() == 1)
        {
            // set the current region
            RegionItem.current = available.get(0);
            regionSelectionView = null;
        }
        else
        {
            regionSelectionView = findViewById(R.id.regionSelectionView);
            regionSelectionView.setLayoutManager(new LinearLayoutManager(this));
            // The adapter gets the filtered list, this activity as both context and selection
            // listener, and the graph state's level.
            regionSelectionView.setAdapter(new RegionAdapter(this, available, this, gs.getLevel()));
        }
    }


    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1546 is handled. Its result is logged as overlay permission granted
        // when resultCode is RESULT_OK and as denied otherwise; nothing else changes.
        if (requestCode == 1546)
        {
            VPNApplicationImpl.log.write(
                               Log.INFO,
                               "APP OVERLAY PERMISSION: %s",
                               resultCode == RESULT_OK ? "granted" : "denied");
        }
    }


    /**
     * Backs connectPager with a single page. Each created page is a new GaugePagerFragment whose
     * arguments carry instance 0, whatever the position.
     */
    public static final class ConnectPagerAdapter extends FragmentStateAdapter
    {
        public ConnectPagerAdapter(FragmentActivity fa) { super(fa); }

        @Override public final int getItemCount() { return 1; }

        @Override public final Fragment createFragment(int position)
        {
            final Fragment fragment = new GaugePagerFragment();
            final Bundle parms = new Bundle();
            parms.putInt("instance", 0);
            fragment.setArguments(parms);
            return fragment;
        }
    }


    /**
     * Registers for events first, then sets logTag, locks portrait, builds the views, wires
     * observers and listeners, starts loading billing details, and finally consumes an expired
     * spot purchase. A failed registration is logged and setup continues, but this instance then
     * receives no events.
     */
    @Override public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            VPNApplicationImpl.eventBus.register(this);
        } catch (RuntimeException re) {
            VPNApplicationImpl.log.error(re,
                                              logTag + ", %s",
                                              "onCreate",
                                              "Cannot register with event bus");
        }

        logTag = "--- " + getClass().getSimpleName() + ": %s";

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // The only action the terminate filter listens for.
        terminateFilter.addAction("com.evvinia.vpn.mainactivity.terminate");

        // the view setup is skipped when the layout cannot be inflated
        layout:
        {
            try
            {
                // Picks the layout by screen height in dp, with inclusive bounds: 600 uses
                // connect_h620, 700 uses connect_h720 and 800 uses connect. If inflation throws,
                // the error is logged and the labelled block is left, so no view fields are looked
                // up.
                final int devHeight = getResources().getConfiguration().screenHeightDp;
                if (devHeight <= 620)
                    setContentView(R.layout.connect_h620);
                else if (devHeight <= 720)
                    setContentView(R.layout.connect_h720);
                else
                    setContentView(R.layout.connect);
            } catch (Exception e) {
                VPNApplicationImpl.log.error(e, "Unable to initialize connect activity");
                break layout;
            }

            statusHeading = findViewById(R.id.statusHeading);
            statusImage = findViewById(R.id.statusImage);
            connectPager = findViewById(R.id.connectPager);
            // The pager shows page 0 without animation, and its children are clipped to its
            // padding.
            connectPager.setAdapter(new ConnectPagerAdapter(this));
            connectPager.setCurrentItem(0, false);
            connectPager.setClipToPadding(true);


            final TextView wifiStatus = findViewById(R.id.wifiNetworkStatus);
            final TextView lteStatus  = findViewById(R.id.lteNetworkStatus);
            networkExitNode = findViewById(R.id.networkExitNode);
            networkExitNode.setText("");

            wifiCheckBox = findViewById(R.id.wifiCheckBox);
            // Each checkbox starts from the model's enabled flag for its network type.
            wifiCheckBox.setChecked(BaduVPNService.stateModel.isNetworkEnabled(NetworkType.WIFI));

            lteCheckBox = findViewById(R.id.lteCheckBox);
            lteCheckBox.setChecked(BaduVPNService.stateModel.isNetworkEnabled(NetworkType.LTE));

            settingsButton = findViewById(R.id.settingsButton);
            settingsButton.setEnabled(true);

            connectButton = findViewById(R.id.connectButton);
            connectButton.setEnabled(true);

            connectProgressBar = findViewById(R.id.connectProgressBar);
            // Progress and the logout link start hidden; showProgress and showLogoutFromService
            // change them later.
            connectProgressBar.setVisibility(View.GONE);

            logoutFromService = findViewById(R.id.logoutFromService);
            logoutFromService.setVisibility(View.GONE);

            // Runs only after the layout exists, since it needs findViewById to reach the region
            // list.
            populateRegions();
        }


        final WifiStateObserver wifi = new WifiStateObserver(this);
        final LteStateObserver lte = new LteStateObserver(this);

        // connectionStates is indexed by NetworkType ordinal. Each observer is bound to this
        // activity's lifecycle, so LiveData delivers updates only while the activity is started
        // and drops the observer on destroy.
        BaduVPNService.stateModel.connectionStates[NetworkType.WIFI.ordinal()].observe(this, wifi);
        BaduVPNService.stateModel.connectionStates[NetworkType.LTE.ordinal()].observe(this, lte);

        final ConnectButtonObserver connectState = new ConnectButtonObserver(this);
        // The connect button label comes from the shared network stats LiveData, which onResume
        // refreshes.
        VPNApplicationImpl.networkStats.connectButtonLabel.observe(this, connectState);

        // The listeners are attached after the layout block and use the view fields it fills.
        settingsButton.setOnClickListener(new ConnectSettingsListener(this));
        connectButton.setOnClickListener(new ConnectToggleListener(this));
        logoutFromService.setOnClickListener(new LogoutClickListener(this));
        statusImage.setOnClickListener(new ToggleVisibilityClickListener(this));
        wifiCheckBox.setOnClickListener(new WifiConnectClickListener(this));
        lteCheckBox.setOnClickListener(new LteConnectClickListener(this));

        {
            final VPNApplicationImpl.BillingStore billing = VPNApplicationImpl.billing;
            // Product details load only when a billing store exists.
            if (billing != null) billing.loadSkuDetails();
        }

        // consume an expired spot purchase
        {
            final UserModel user = VPNApplicationImpl.vpnState;
            final Entitlement entitlement = user.entitlement;
            // Consumption applies only when the catalog is loaded and the entitlement is valid,
            // expired and not yet consumed.
            if ((entitlement != null) &&
                (user.catalog != null) &&
                entitlement.isValid() &&
                user.entitlement.isExpired() &&
                !user.entitlement.consumed)
            {
                // The catalog is non-null here because of the outer check. A sku missing from the
                // catalog returns from onCreate at once, without marking the entitlement consumed.
                final Product product = user.catalog == null
                                        ? null
                                        : user.catalog.findBySku(entitlement.sku);
                if (product == null)
                    return;

                // Only spot products are consumed through billing; for other products only the
                // refreshConsumed call below runs.
                if (product.spot) {
                    final Entitlement ent = user.entitlement;
                    {
                        final EventBus bus = VPNApplicationImpl.eventBus;
                        // The purchase JSON holds a productIds array with the entitlement's sku
                        // plus its purchase token. A JSONException from put is ignored, so the
                        // purchase is built from whatever fields were set.
                        final JSONObject json = new JSONObject();
                        {
                            final JSONArray ja = new JSONArray();
                            ja.put(ent.sku);
                            try {
                                json.put("productIds", ja);
                                json.put("token", ent.purchaseToken);
                            } catch (JSONException je) {}
                        }

                        try {
                            // If building the VPNPurchase throws a JSONException, the refresh
                            // inside this block is skipped and the JSON is logged; the
                            // refreshConsumed call below still runs.
                            VPNApplicationImpl.billing.consume(new VPNPurchase(json));
                            ent.refreshConsumed();
                        } catch (JSONException e) {
                            VPNApplicationImpl.log.write(Log.ERROR,
                                              VPNApplicationImpl.logTag + "consume() failed, json=%s",
                                              json.toString());
                        }
                    }

                }
                // Runs for spot and non-spot products alike once the product is found. For a spot
                // product that was consumed, it follows the call inside the block, so
                // refreshConsumed runs twice.
                user.entitlement.refreshConsumed();
            }
        }
    }


    @Override public final void onDestroy()
    {
        VPNApplicationImpl.log.write(Log.WARN, logTag, "onDestroy()");

        super.onDestroy();
        // The activity unregisters from the bus only after the super call, so events can still
        // reach this instance until then.
        VPNApplicationImpl.eventBus.unregister(this);
    }


    @Override public final void onPause()
    {
        VPNApplicationImpl.log.write(Log.WARN, logTag, "onPause");
        super.onPause();

        // Pairs with the registration in onResume: each pause removes the receiver that the
        // matching resume added.
        unregisterReceiver(terminateReceiver);
    }


    @Override public final void onRequestPermissionsResult(final int requestCode,
                                                     final String permissions[],
                                                     final int[] grantResults)
    {
        VPNApplicationImpl.log.write(Log.WARN, logTag, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1544, the code checkLocationPermission uses, is handled. The first
        // result decides: granted allows WiFi, resets its monitor and re-enables it in the model;
        // denied either shows a rationale dialog or turns off further requests.
        switch (requestCode)
        {
            case 1544:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    NetworkType.WIFI.allowed = true;
                    VPNApplicationImpl.eventBus.post(new MonitorResetEvent(NetworkType.WIFI));

                    // Setting WiFi off and then on in the model makes it go through an enable even
                    // when it already recorded WiFi as allowed.
                    BaduVPNService.stateModel.setNetworkAllowed(false, NetworkType.WIFI);
                    BaduVPNService.stateModel.setNetworkAllowed(true, NetworkType.WIFI);
                }
                else
                {
                    // An interrupted request gives empty arrays and counts as fine location denied.
                    final String permission = permissions.length > 0 ? permissions[0] : Manifest.permission.ACCESS_FINE_LOCATION;
                    // When the system advises no rationale after this denial, the else branch sets
                    // the flag, and checkLocationPermission stops requesting from then on.
                    if (shouldShowRequestPermissionRationale(permission))
                    {
                        // explain why the permission is needed and offer to ask again
                        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setTitle("Permission Required")
                                .setCancelable(false)
                                .setMessage("Android requires apps to have location permissions to show the WiFi network name.")
                                .setPositiveButton("Approve", new DialogInterface.OnClickListener()
                                {
                                    @Override public final void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Approve repeats the permission request, and the answer
                                        // comes back to this method under code 1544.
                                        checkLocationPermission();
                                    }
                                })
                                .setNegativeButton("Deny", new DenyClickListener())
                                .create();
                        dialog.show();
                        // Deny does nothing and leaves the flag false, so the next onResume asks
                        // again.
                        locationPermissionGranted = false;
                    }
                    else
                        locationPermissionGranted = true;
                }
                break;
        }
    }


    @Override public final void onResume()
    {
        VPNApplicationImpl.log.write(Log.WARN, logTag, "onResume()");

        super.onResume();
        ContextCompat.registerReceiver(this, terminateReceiver, terminateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Binding and auto-connect happen only when checkLocationPermission returns true, meaning
        // permission is held or further requests are off. While a request is pending, this part is
        // skipped until a later resume.
        if (checkLocationPermission())
        {
            VPNApplicationImpl.log.write(Log.WARN, logTag, "doBind");
            final VPNStateModel model = BaduVPNService.stateModel;
            final boolean bound;
            // Checking and creating the connection under the model's monitor keeps them one step
            // for any other code that locks the model. It rebinds when there is no connection or
            // the BOUND pref is false, and bound is then read back from the pref.
            synchronized (model)
            {
                VPNApplicationImpl.log.write(Log.WARN, "--- VPNStateModel: %s", "vpnBind()");
                VPNApplicationImpl.log.write(Log.WARN,
                           "--- VPNStateModel: %s, prepared: %s, bound: %s, running (act,svc): (%s,%s)",
                           "vpnBind",
                           VpnPref.PREPARED.getBoolean(),
                           VpnPref.BOUND.getBoolean(),
                           VpnPref.RUNNING.getBoolean(),
                           VpnSetting.RUNNING.getBoolean());
                if (model.serviceConnection == null || !VpnPref.BOUND.getBoolean())
                    model.serviceConnection = (VpnServiceConnection) BootReceiver.bindVpnService(model.getContext(), EventBus.defaultInstance);
                bound = VpnPref.BOUND.getBoolean();
            }
            if (bound) {
                // Auto-start needs all of the following: entitled, not expired, the RUNNING pref
                // false while the service's RUNNING setting is true, and autoconnect on. For
                // example, pref RUNNING false, setting RUNNING true and AUTOCONNECT true starts
                // the connect sequence.
                if (VPNApplicationImpl.vpnState.isEntitled() &&
                    !VPNApplicationImpl.vpnState.isEntitlementExpired() &&
                    !VpnPref.RUNNING.getBoolean() &&
                    VpnSetting.RUNNING.getBoolean() &&
                    VpnSetting.AUTOCONNECT.getBoolean()) {
                    startConnectDanceUI();
                }
            } else {
                // Without a bound service, only the promotion dialog may be shown here, for an
                // entitled user on a promo product.
                if (VPNApplicationImpl.vpnState.isEntitled() &&
                    VPNApplicationImpl.vpnState.currentProduct().promo)
                    promotionNagDialog();
            }
        }

        // Checked whether or not permission is settled. An expired entitlement stops the tunnel
        // and clears the RUNNING pref, so updateConnectionUi below draws the disconnected state.
        if (VPNApplicationImpl.vpnState.isEntitlementExpired())
        {
            stopConnect();
            VpnPref.RUNNING.setBoolean(false);
        }

        showLogoutFromService();

        VPNApplicationImpl.networkStats.refreshConnectButtonLabel();
        VPNApplicationImpl.networkStats.setActive(true);
        updateConnectionUi(VpnPref.RUNNING.getBoolean());
    }


    @Override public final void onStart()
    {
        super.onStart();

        VPNApplicationImpl.log.write(
                           Log.WARN,
                           logTag + ", prepared: %s, bound: %s, running (act,svc): (%s,%s)",
                           "onStart",
                           VpnPref.PREPARED.getBoolean(),
                           VpnPref.BOUND.getBoolean(),
                           VpnPref.RUNNING.getBoolean(),
                           VpnSetting.RUNNING.getBoolean());

        // Passes the model's current enabled-network value back to its own setter unchanged, so
        // the setter's effects run again at each start.
        int networkState = BaduVPNService.stateModel.getEnabledNetworks();
        BaduVPNService.stateModel.setEnabledNetworks(networkState);
    }


    @Override public final void onStop()
    {
        VPNApplicationImpl.log.write(Log.WARN, logTag, "onStop()");
        super.onStop();
    }


    /**
     * Tells the user when the free promotional period expires and offers to pick a paid plan.
     */
    public final void promotionNagDialog() {
        final String title = "Service Notice";
        final String label = "Free Promotion";
        final String okLabel = "PICK PLAN";
        final String nokLabel = "CONTINUE";
        final UserModel model = VPNApplicationImpl.vpnState;
        final Credentials credentials = model.credentials;
        final Context context = getApplicationContext();

        // Remaining seconds, floored at zero; an expiry in the past gives 0 and the expired
        // wording.
        final long seconds = Math.max(0L, model.getEntitlement().expiry - LoginSession.nowEpochSeconds());
        final String message;

        if (seconds <= 0L) {
            message = "Your free promotional period has expired.\n\nClick PICK PLAN to switch to a paid option now.\n\nClick CONTINUE to chose later.";
        } else {
            LoginSession.nowEpochSeconds();
            final String remaining;
            // Each unit rounds up by adding one to the truncated quotient. 90 s gives 90/60+1 = 2
            // minutes, and 5400 s gives 5400/3600+1 = 2 hours. 200000 s gives 200000/3600 = 55,
            // then 55/24 = 2, plus 1 = 3 days. Exactly 3600 s falls into hours and shows 2.
            if (seconds < 3600L) {
                remaining = new StringBuilder("in approximately ").append(seconds / 60L + 1L).append(" minutes.").toString();
            } else if (seconds < 86400L) {
                remaining = new StringBuilder("in approximately ").append(seconds / 3600L + 1L).append(" hours.").toString();
            } else {
                remaining = new StringBuilder("in approximately ").append(seconds / 3600L / 24L + 1L).append(" days.").toString();
            }
            message = "Your free promotional period will expire " + remaining +
                    "\n\nClick PICK PLAN to switch to a paid option now.\n\nClick CONTINUE to stay with the free promotion.";
        }

        // DialogActivity receives one event per button. This activity handles
        // PromoNagOkDialogEvent by opening plan selection and only logs PromoNagNokDialogEvent.
        DialogActivity.show(title,
                            label,
                            message,
                            okLabel,
                            nokLabel,
                            context,
                            new PromoNagOkDialogEvent(),
                            new PromoNagNokDialogEvent());
    }


    /**
     * Returns true when permission is held (WiFi allowed) or further requests are off. Otherwise
     * it requests location permission and returns false, with WiFi not allowed. Fine location
     * comes first, so the first result is the one the check reads; from Android 11 it is asked
     * alone, since a request that adds background location is refused there.
     */
    public final boolean checkLocationPermission()
    {
        VPNApplicationImpl.log.write(Log.WARN, logTag, "checkLocationPermission");

        final String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        };
        // PermissionUtil.check decides whether permission is held; when it is, WiFi is allowed and
        // no request is made.
        final boolean allowed = PermissionUtil.check(this) == PackageManager.PERMISSION_GRANTED;

        if (allowed)
        {
            NetworkType.WIFI.allowed = true;
            return true;
        }

        NetworkType.WIFI.allowed = false;
        // After a denial with no rationale, this returns true without requesting, but WiFi stays
        // not allowed.
        if (locationPermissionGranted)
            return true;

        // Both permission names are validated even when only the first one is requested.
        for (int i = 0; i < 2; i++)
        {
            if (TextUtils.isEmpty(permissions[i]))
                throw new IllegalArgumentException("Permission request for permissions "
                        + Arrays.toString(permissions)
                        + " must not contain null or empty values");
        }
        // Code 1544 routes the answer to onRequestPermissionsResult. The false return tells the
        // caller that permission is still pending.
        requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new String[]{permissions[0]} : permissions, 1544);
        return false;
    }


    public final void updateConnectionUi(boolean conn)
    {
        // When connected, it shows the exit region's flag and name. Any RuntimeException there,
        // such as having no exit region yet, is swallowed, so the heading still reads Connected.
        // When disconnected, it shows the idle image, clears the exit name and disables both
        // network checkboxes until hideProgress enables them again.
        if (conn)
        {
            statusHeading.setText("Connected...");
            try {
                final RegionStatus center = (RegionStatus) BaduVPNService.stateModel.graphState.order;
                statusImage.setImageResource(center.flag.resId);
                updateExitNode();
            } catch (RuntimeException re) {}
        }
        else
        {
            statusHeading.setText("Disconnected...");
            statusImage.setImageResource(R.drawable.snoozing_falcon);

            lteCheckBox.setEnabled(false);
            wifiCheckBox.setEnabled(false);
            networkExitNode.setText("");
        }
    }


    public final void hideProgress()
    {
        VPNApplicationImpl.log.write(Log.VERBOSE, logTag, "hideProgress()");

        // Ends the busy state: hides the bar and enables connect. The network checkboxes are
        // enabled only for an entitled user on a non-promo product; anyone else gets them
        // disabled.
        connectProgressBar.setVisibility(View.GONE);
        connectButton.setEnabled(true);

        final boolean isEnabled = VPNApplicationImpl.vpnState.isEntitled()
                ? !VPNApplicationImpl.vpnState.currentProduct().promo
                : false;
        lteCheckBox.setEnabled(isEnabled);
        wifiCheckBox.setEnabled(isEnabled);
    }


    public final void updateNetworkStatus(TextView display, TextView ssidView, ConnectionStatus status)
    {
        // Shows the SSID, or Unknown when the SSID is null, and colours the status text. A network
        // that is not both connected and active gets colorNotAvailable; one that is starts at
        // colorNotConnected. When it is online, a weak signal wins; otherwise reachable with
        // service gives colorConnected, reachable without service gives colorUnreachable, and not
        // reachable keeps colorNotConnected. A false RUNNING setting forces colorNotAvailable in
        // every case.
        String ssid = status.networkType.ssid;
        if (ssid == null)
            ssid = "Unknown";

        int color = status.networkType.connected && status.networkType.isActive()
                    ? R.color.colorNotConnected
                    : R.color.colorNotAvailable;

        if (status.networkType.connected && status.networkType.isActive())
        {
            if (status.online)
            {
                color = status.weakSignal
                        ? R.color.colorWeakSignal
                        : status.reachable
                          ? status.serviceAvailable ? R.color.colorConnected : R.color.colorUnreachable
                          : color;
            }
        }

        color = VpnSetting.RUNNING.getBoolean()
                ? color
                : R.color.colorNotAvailable;

        display.setTextColor(getResources().getColor(color));
        display.invalidate();

        ssidView.setText(ssid);
        ssidView.invalidate();
    }


    public final void openLogin()
    {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // Opens login in a new task, reusing an instance already on top, with the progress extra
        // set to false.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        loginIntent.putExtra("progress", false);
        startActivity(loginIntent);
    }


    public final void showLogoutFromService()
    {
        VPNApplicationImpl.log.write(Log.VERBOSE, logTag, "showLogoutFromService()");
        // The logout link shows only for an entitled user whose session is logged in and not
        // expired.
        if (VPNApplicationImpl.vpnState.isEntitled())
        {
            final LoginSession session = VPNApplicationImpl.vpnState.login;
            if (session.loggedIn && !session.isExpired())
            {
                logoutFromService.setVisibility(View.VISIBLE);
                return;
            }
        }
        logoutFromService.setVisibility(View.GONE);
    }


    public final synchronized void startConnectDanceUI()
    {
        // Synchronized on the activity, like stopConnect, so the two never interleave. After an
        // optional blocking log upload, it checks entitlement, expiry, promotion and session in
        // that order, and starts the tunnel only when all of them pass.
        VPNApplicationImpl.log.write(Log.VERBOSE, logTag, "start()");

        final Credentials credentials = VPNApplicationImpl.vpnState.credentials;
        showLogoutFromService();

        // A log upload runs only with complete credentials, a positive host id and a non-empty
        // stored log.
        final boolean uploadLog = (credentials != null) &&
                                  (credentials.isComplete() && credentials.hostId > 0L) &&
                                  (VPNApplicationImpl.vpnState.log.length() > 0);
        if (uploadLog)
        {
            // wait for the log upload to finish before connecting
            final Thread uploadThread = new LogUploadThread(credentials);
            uploadThread.start();
            synchronized (uploadThread) {
                try {
                    // Blocks the caller until the upload thread ends, whether the upload
                    // succeeded or not. An interrupt simply proceeds to connect.
                    uploadThread.join();
                } catch (InterruptedException e) {}
            }
        }

        // Progress is cleared before the checks, so each early return leaves the UI idle.
        hideProgress();

        // Unentitled users go to login and expired ones get the expired-plan dialog. A promo
        // product shows the nag dialog but still continues toward connecting.
        if (!VPNApplicationImpl.vpnState.isEntitled()) {
            openLogin();
            return;
        }
        if (VPNApplicationImpl.vpnState.isEntitlementExpired()) {
            showServiceUnreachable();
            return;
        }
        if (VPNApplicationImpl.vpnState.currentProduct().promo) {
            promotionNagDialog();
        }

        if (BaduVPNService.stateModel.graphState.pending == null)
            VPNApplicationImpl.vpnState.resetLogin();

        final UserModel model = VPNApplicationImpl.vpnState;
        final LoginSession session = model.login;
        // A session that is missing or expired posts a login request under autoconnect and opens
        // the login screen otherwise. The LoginResultEvent handler calls this method again on
        // success.
        if (!session.loggedIn || session.isExpired()) {
            if (VpnSetting.AUTOCONNECT.getBoolean()) {
                VPNApplicationImpl.eventBus.post(new LoginRequestEvent());
                return;
            }
            openLogin();
            return;
        }

        // A session that is logged in but not valid also posts a login request instead of
        // connecting.
        if (!model.getLogin().isValid()) {
            VPNApplicationImpl.eventBus.post(new LoginRequestEvent());
            return;
        }

        showProgress();
        // The tunnel target is a fixed prefix, then "::", then the decimal host id; host 42 ends
        // in ::42. Progress stays on until the StartedEvent or StoppedEvent handler calls
        // hideProgress.
        BaduVPNService.stateModel.startTunnel("orbitline.example::" + Long.toString(credentials.hostId));
    }


    public final void showServiceUnreachable()
    {
        VPNApplicationImpl.vpnState.getEntitlement();
        // The expired-plan dialog is shown from the application context.
        DialogActivity.showExpiredPlanDialog(getApplicationContext());
    }


    public final void showProgress()
    {
        VPNApplicationImpl.log.write(Log.VERBOSE, logTag, "showProgress()");

        // Busy state: the bar shows and connect stays disabled until hideProgress runs.
        connectProgressBar.setVisibility(View.VISIBLE);
        connectButton.setEnabled(false);
    }


    public final synchronized void stopConnect()
    {
        VPNApplicationImpl.log.write(Log.VERBOSE, logTag, "stop()");

        // Shows progress and resets the login before stopping. When stopTunnel returns true,
        // progress is hidden at once; otherwise it stays until the StoppedEvent handler hides it.
        showLogoutFromService();
        showProgress();
        VPNApplicationImpl.vpnState.resetLogin();

        if (BaduVPNService.stateModel.stopTunnel(true))
            hideProgress();
    }



  /* ########## EVENTBUS ########## */


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(BillingDialogEvent dialogEvent)
    {
        // Every handler below uses MAIN_ORDERED, so events are queued for the main thread in post
        // order and the poster never waits for them. Each handler logs its event first. This
        // handler and the two nag handlers below do nothing else.
        VPNApplicationImpl.eventBus.logEvent(dialogEvent);
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PromoNagDialogEvent dialogEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(dialogEvent);
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PromoNagNokDialogEvent dialogEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(dialogEvent);
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(ExpiryDialogEvent dialogEvent)
    {
        // Test products lose their credentials first, so the completeness check then reads the
        // cleared credentials. Complete credentials open plan selection under progress; anything
        // else opens login.
        VPNApplicationImpl.eventBus.logEvent(dialogEvent);

        if (VPNApplicationImpl.vpnState.isEntitled())
            if (VPNApplicationImpl.vpnState.currentProduct().test)
                VPNApplicationImpl.vpnState.clearCredentials();

        if (VPNApplicationImpl.vpnState.credentials.isComplete())
        {
            ConnectActivity.this.showProgress();
            Intent selectIntent = new Intent(this, SelectPlanActivity.class);
            selectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(selectIntent);
        }
        else openLogin();
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(LogoutPromptDialogEvent dialogEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(dialogEvent);

        // Posts a logout request with the account, password, entitlement tier text and host id. It
        // then opens login without waiting for LogoutResultEvent, whose handler stops the
        // connection.
        final Credentials creds = VPNApplicationImpl.vpnState.credentials;
        VPNApplicationImpl.eventBus.post(new LogoutRequestEvent(creds.getAccount(), creds.password,
                VPNApplicationImpl.vpnState.getEntitlement().tier.toString(), creds.hostId));

        openLogin();
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PurchaseFailedEvent failedEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(failedEvent);

        // A failure with code 3 is only logged. Any other code ends the busy state, stops the
        // connection and shows the failure message in an OK dialog that is given
        // BillingDialogEvent.
        if (failedEvent.code != 3)
        {
            hideProgress();
            stopConnect();
            DialogActivity.showWithOk(
                        "Service Notice",
                        "Billing Unavailable",
                        failedEvent.message,
                        this,
                        new BillingDialogEvent());
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PurchaseDeferEvent deferEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(deferEvent);
        // A deferred purchase only ends the busy state; nothing is retried here.
        hideProgress();
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(ViewResetEvent resetEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(resetEvent);
        // Reactivates network stats after a view reset, as onResume does.
        VPNApplicationImpl.networkStats.setActive(true);
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PlainPurchaseEvent plainEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(null);
        // Warns that purchases cannot be made in this build; the dialog gets no event for its OK
        // button.
        DialogActivity.showWithOk("Alert ...",
                                  "Sideload Detected",
                                  "This build was sideloaded and uses the live Google Play Store.\n\nPurchases will not work and cannot be made or validated.",
                                  this,
                                  null);
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PurchaseCompletedEvent purchaseEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(purchaseEvent);

        // A completed purchase starts a fresh login under progress, and the LoginResultEvent
        // handler carries on from there.
        VPNApplicationImpl.eventBus.post(new LoginRequestEvent());
        ConnectActivity.this.showProgress();
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(LoginResultEvent loginEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(loginEvent);

        // Regions are refreshed on every login result, success or not; only success restarts the
        // connect sequence.
        populateRegions();

        if (loginEvent.success)
            ConnectActivity.this.startConnectDanceUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(DeviceRemovedEvent deviceEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(deviceEvent);
        // Device removal ends the connection through stopConnect, which also resets the login.
        ConnectActivity.this.stopConnect();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(SubscriptionExpiredEvent subexpirationEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(subexpirationEvent);
        // An expired subscription or entitlement only shows the expired-plan dialog. A required
        // subscription also stops the connection first.
        showServiceUnreachable();
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(SubscriptionRequiredEvent subrequiredEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(subrequiredEvent);
        stopConnect();
        showServiceUnreachable();
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(ExpiredEntitlementEvent entitlementEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(entitlementEvent);
        showServiceUnreachable();
    }



    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(LogoutResultEvent logoutEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(logoutEvent);
        // Logout completion stops the connection, which also resets the login.
        stopConnect();
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(ApiUnreachableEvent apiEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(apiEvent);

        DialogActivity.showSimple("Network Alert ...",
                                 "Service is Unreachable",
                                 "Orbitline is having trouble contacting the back-end. Check that you have a network connection.\n\nIf you do, then please try again a little later. I am sure someone is looking into it.",
                                 this);
        // Shows the unreachable back-end alert and ends the busy state.
        hideProgress();
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PrepareRequiredEvent prepareEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(prepareEvent);

        // Marks the VPN as not prepared in prefs before opening LastThingActivity in a new task.
        VpnPref.PREPARED.setBoolean(false);

        Intent prepareIntent = new Intent(this, LastThingActivity.class);
        prepareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(prepareIntent);
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(StoppedEvent stopEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(stopEvent);
        // Both start and stop results just end the busy state begun by startConnectDanceUI or
        // stopConnect.
        hideProgress();
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(StartedEvent startEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(startEvent);
        hideProgress();
    }


    /**
     * Posted at the end of bind; reconnects when the VPN was running or autoconnect is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(BoundEvent bindEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(bindEvent);
        hideProgress();

        // This reconnect needs only an unexpired entitlement plus either the RUNNING pref or
        // autoconnect. Entitlement itself is checked inside startConnectDanceUI.
        if (!VPNApplicationImpl.vpnState.isEntitlementExpired() &&
            (VpnPref.RUNNING.getBoolean() || VpnSetting.AUTOCONNECT.getBoolean()))
            startConnectDanceUI();
    }


    /**
     * Warns when no network reports the service as available.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(AvailableEvent availableEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(availableEvent);

        boolean available = false;
        // Stops at the first network whose current status reports the service available. If none
        // does, for example when WiFi and LTE are both unavailable, the alert shows. Every
        // LiveData is read as holding a value.
        for (final androidx.lifecycle.LiveData<ConnectionStatus> state : BaduVPNService.stateModel.connectionStates)
            if (state.getValue().serviceAvailable)
            {
                available = true;
                break;
            }

        if (!available)
            DialogActivity.showSimple("Network Alert ...",
                                     "Service is Unreachable",
                                     "Orbitline cannot connect to the VPN service.\n\nPlease check that you have either an LTE or WiFi connection, and try again.",
                                     this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PromoNagOkDialogEvent okDialogEvent)
    {
        VPNApplicationImpl.eventBus.logEvent(okDialogEvent);

        // PICK PLAN in the promotion dialog shows progress and opens plan selection in a new task,
        // reusing an instance already on top.
        ConnectActivity.this.showProgress();
        Intent selectIntent = new Intent(this, SelectPlanActivity.class);
        selectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(selectIntent);
    }

  /* ########## ########## */
}
