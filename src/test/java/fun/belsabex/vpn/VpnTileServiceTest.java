/*
 * Checks the quick settings tile: its state after onStartListening and what a click starts. A
 * click opens MainActivity when consent is missing and also when no profile is saved. With both a
 * profile and consent it starts TunnelService, which the test then runs to CONNECTED. When the
 * shared lifecycle is already connected, a click sends STOP.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.quicksettings.Tile;

import fun.belsabex.vpn.core.ConnectionLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CollapsingTileServiceShadow.class)
public class VpnTileServiceTest {
    @Test
    public void clickOpensTheAppWithoutConsentOrSubscription() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        VpnTileService tile = Robolectric.buildService(VpnTileService.class).create().get();
        tile.onStartListening();
        // With nothing connected the tile shows as inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // A non-null prepare intent means VPN consent is still missing, so the click opens the
        // app.
        ShadowVpnService.setPrepareResult(new Intent());
        tile.onClick();
        assertEquals(MainActivity.class.getName(),
                application.getNextStartedActivity().getComponent().getClassName());
        // With consent but no saved profile, the click still opens the app and sets no error.
        ShadowVpnService.setPrepareResult(null);
        tile.onClick();
        assertEquals("", AppState.error);
        assertEquals(MainActivity.class.getName(),
                application.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clickWithSubscriptionAndConsentConnects() throws Exception {
        Screen.saveDemo("https://vpn-provider.example/s/demo");
        ShadowVpnService.setPrepareResult(null);
        HostStandIns.wifi();
        VpnTileService tile = Robolectric.buildService(VpnTileService.class).create().get();
        tile.onStartListening();
        tile.onClick();
        // The click starts TunnelService, and the test then runs that service from the very intent
        // the click sent.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TunnelService.class.getName(), start.getComponent().getClassName());
        ServiceController<TunnelService> service =
                Robolectric.buildService(TunnelService.class, start).create().startCommand(0, 1);
        try {
            // Up to 600 polls of 50 ms for the connection.
            for (int i = 0; i < 600 && AppState.connection.phase()
                    != ConnectionLifecycle.Phase.CONNECTED; i++) Thread.sleep(50L);
            // Listening again refreshes the tile from the connected state.
            tile.onStartListening();
            assertEquals(AppState.error, Tile.STATE_ACTIVE, tile.getQsTile().getState());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connected),
                    tile.getQsTile().getSubtitle());
        } finally {
            Screen.destroy(service);
        }
    }

    @Test
    public void clickWhileConnectedStopsTheTunnel() {
        // Drives the shared lifecycle to connected with the same token through each step, without
        // starting a service.
        long token = AppState.connection.begin("profile");
        AppState.connection.permissionResult(token, true);
        AppState.connection.tunnelReady(token, true, true);
        AppState.connection.verified(token, true, true);
        try {
            VpnTileService tile = Robolectric.buildService(VpnTileService.class).create().get();
            tile.onStartListening();
            assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connected),
                    tile.getQsTile().getSubtitle());
            tile.onClick();
            Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(TunnelService.class.getName(), stop.getComponent().getClassName());
            assertEquals("fun.belsabex.vpn.STOP", stop.getAction());
        } finally {
            // Stopping and reporting cleanup done keeps the static connection from carrying into
            // later tests.
            AppState.connection.cleanupFinished(AppState.connection.requestStop(), true, true, false);
        }
    }
}
