package com.obdator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.evvinia.vpn.service.BaduVPNService;
import com.evvinia.vpn.service.o.BaduVPNServiceO;
import com.obdator.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import app.events.PrepareRequiredEvent;
import app.events.StartedEvent;
import app.vpn2.NetworkType;
import backend.BackendStandIn;
import region.RegionStatus;
import shadows.ShadowBaduSDWanVPNImpl;
import testing.AppTestRunner;
import testing.Host;

@RunWith(AppTestRunner.class)
public class ConnectActivityTest {
    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    BackendStandIn backend;
    BaduVPNServiceO service;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
        service = Host.bindableService();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NetworkType.WIFI.connected = true;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    ConnectActivity open() {
        final ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        Host.idle();
        return a;
    }

    @Test
    public void connectAsksForConsentThenStartsTheTunnel() throws Exception {
        host.paidLogin(backend);
        final ConnectActivity a = open();

        a.connectButton.performClick();
        host.await(PrepareRequiredEvent.class);
        assertEquals(LastThingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ShadowVpnService.setPrepareResult(null);
        a.connectButton.performClick();
        assertTrue(host.await(StartedEvent.class).started);
        final ShadowBaduSDWanVPNImpl engine = ShadowBaduSDWanVPNImpl.last;
        assertTrue(engine.started);
        assertEquals(service.tunnelFd.getFd(), engine.tunnelFd);
        assertEquals(service.sdwanListener, engine.listener);
        assertEquals("DISCONNECT", a.connectButton.getText().toString());
        assertEquals("Connected...", a.statusHeading.getText().toString());
        final RegionStatus exit = (RegionStatus) BaduVPNService.stopCallback.graphState.order;
        assertEquals(exit.name, a.networkExitNode.getText().toString());
        assertEquals(exit.flag.resId, shadowOf(a.statusImage.getDrawable()).getCreatedFromResId());
    }
}
