/*
 * Drives TunnelService through Robolectric with start and stop intents, then checks the shared
 * AppState, the posted notification, the per-app exclusions and the configuration handed to the
 * core. Setup saves a demo profile, one site rule, a bypass list naming one installed package, and
 * Wi-Fi capabilities on the active network. Teardown destroys the service and clears the proxy
 * properties. Every command goes through one lazily built ServiceController. The tests then poll
 * the phase with await, because the tunnel's worker thread moves it while the main looper runs
 * only what is posted to it. Network loss and health checks are driven by calling the registered
 * callbacks and moving the main looper's clock forward.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.core.RouteHealth;
import fun.belsabex.vpn.core.SiteRule;
import fun.belsabex.vpn.platform.NetworkHandoff;
import fun.belsabex.vpn.platform.SecureStore;
import fun.belsabex.vpn.platform.TrafficHealth;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import renreNo.RenreNo;

/** The service as the app starts it, over the Go core's stand-in and the local server. */
@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Built by command on first use, so every command in a test reaches the same instance; it
     * stays null when a test sends no command, and destroy checks for that.
     */
    private ServiceController<TunnelService> service;
    /**
     * The saved demo profile's id; a test may overwrite it before its first START to name a
     * profile that was never saved.
     */
    private String profile;

    @Before
    public void saveProfile() throws Exception {
        // A null prepare result means VPN consent already exists, so the start goes ahead without
        // asking.
        ShadowVpnService.setPrepareResult(null);
        // AppState is static and outlives a test, so the error is reset; await uses it as its
        // failure message and the stop test expects it empty.
        AppState.error = "";
        profile = Screen.saveDemo("https://vpn-provider.example/s/demo").get(0).id;
        // With children set, this rule reaches the core as the domain entry that the start test
        // looks for in the configuration.
        new SecureStore(app).saveSiteRules(Collections.singletonList(SiteRule.parse("example.org", true)));
        // commit writes synchronously, so the settings are on disk before any command reads them.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("appRoutingMode", "bypass")
                .putStringSet("excludedApps", Collections.singleton("com.example.browser"))
                .commit();
        // The excluded package is made known to the package manager; the start test expects it in
        // the builder's disallowed list.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        shadowOf(app.getPackageManager()).installPackage(browser);
        // The device's Wi-Fi.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                capabilities(NetworkCapabilities.TRANSPORT_WIFI));
    }

    /**
     * Builds capabilities with one transport plus INTERNET, used both for the starting network and
     * for the replacement in the handoff test.
     */
    private static NetworkCapabilities capabilities(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        return capabilities;
    }

    @After
    public void destroy() throws Exception {
        // Only a test that sent a command has a service to destroy.
        if (service != null) Screen.destroy(service);
        // These are process-wide JVM properties, so clearing them keeps a refused route out of
        // later tests.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** The tunnel's route refuses every connection from now on. */
    private static void refuseRoute() {
        // The standard JVM HTTPS proxy properties, which later HTTPS URL connections in this
        // process pick up.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
    }

    /**
     * Moves the main looper's clock forward and runs what falls due, so delayed posts such as
     * settle and reconnect timers fire without real waiting.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void command(String action) {
        // Only START carries the saved profile id as an extra; other actions put a null extra.
        Intent intent = new Intent(app, TunnelService.class).setAction(action)
                .putExtra("profile", TunnelService.START.equals(action) ? profile : null);
        if (service == null) service = Robolectric.buildService(TunnelService.class).create();
        // Each command is delivered with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    /** The worker thread moves the phase; the main looper runs what it posts. */
    private static void await(ConnectionLifecycle.Phase phase) throws Exception {
        // For CONNECTED the condition also requires Screen.settled(); other phases need only the
        // phase itself.
        BooleanSupplier reached = () -> AppState.connection.phase() == phase
                && (phase != ConnectionLifecycle.Phase.CONNECTED || Screen.settled());
        // Up to 600 polls of 50 ms, about 30 s, then the loop falls through so the assertion below
        // reports the phase instead of hanging.
        for (int i = 0; i < 600 && !reached.getAsBoolean(); i++) Thread.sleep(50L);
        // The extra pause and the idle let main-thread work posted on reaching the phase run
        // before the caller's assertions.
        Thread.sleep(100L);
        shadowOf(Looper.getMainLooper()).idle();
        // The error code serves as the failure message, so a wait that ends in the wrong phase
        // shows why.
        assertEquals(AppState.error, phase, AppState.connection.phase());
    }

    @Test
    public void startConnectsTheSavedProfileAndStopDisconnects() throws Exception {
        command(TunnelService.START);
        await(ConnectionLifecycle.Phase.CONNECTED);
        assertTrue(AppState.connectedAt > 0);
        // The first notification posted by the service must carry the connected title.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("Подключено", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("bypass", AppState.appliedApplicationMode);
        assertEquals(Collections.singleton("com.example.browser"), AppState.appliedExclusions);
        // Bypass mode with one excluded app yields exactly that package in the builder's
        // disallowed list.
        assertEquals(Collections.singletonList("com.example.browser"),
                VpnServiceShadow.Builder.disallowed);
        assertTrue(GoCoreShadow.configuration.contains("\"domain:example.org\""));

        command(TunnelService.STOP);
        await(ConnectionLifecycle.Phase.IDLE);
        // STOP ends with the service stopping itself, and connectedAt drops back to 0.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, AppState.connectedAt);
        assertTrue(!GoCoreShadow.running && AppState.error.isEmpty());
    }

    @Test
    public void anUnknownProfileFailsTheStart() throws Exception {
        // An id that was never saved makes the start fail with vpn.profile.
        profile = "missing";
        command(TunnelService.START);
        await(ConnectionLifecycle.Phase.FAILED);
        assertEquals("vpn.profile", AppState.error);
    }

    @Test
    public void anEngineThatDoesNotStartFailsTheConnection() throws Exception {
        // A core still running from before refuses a second configuration.
        GoCoreShadow.running = true;
        command(TunnelService.START);
        await(ConnectionLifecycle.Phase.FAILED);
        // The error code names the core call that refused.
        assertEquals("vpn.core-runxray", AppState.error);
    }

    /** A core that does not stop. */
    @Implements(value = RenreNo.class, isInAndroidSdk = false)
    public static class StuckCore extends GoCoreShadow {
        @Implementation
        protected static String invoke(String request) {
            return request.contains("\"stopXray\"") ? "{\"success\":false}"
                    : GoCoreShadow.invoke(request);
        }
    }

    @Test
    @Config(shadows = StuckCore.class)
    public void aFailedCleanupBlocksTheNextStart() throws Exception {
        command(TunnelService.START);
        await(ConnectionLifecycle.Phase.CONNECTED);
        command(TunnelService.STOP);
        await(ConnectionLifecycle.Phase.FAILED);
        assertEquals("vpn.cleanup-failed", AppState.error);
        // Checked without await, right after the new START: the phase stays FAILED and does not
        // move on.
        command(TunnelService.START);
        assertEquals(ConnectionLifecycle.Phase.FAILED, AppState.connection.phase());
    }

    @Test
    public void aChangedNetworkRestartsTheTunnelThroughAutoReconnect() throws Exception {
        command(TunnelService.START);
        await(ConnectionLifecycle.Phase.CONNECTED);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network wifi = connectivity.getActiveNetwork();
        // Android forgets a lost network and its capabilities.
        shadowOf(connectivity).removeNetwork(wifi);
        shadowOf(connectivity).setNetworkCapabilities(wifi, null);
        // Each registered callback hears the loss; OFFLINE is asserted with no looper idle in
        // between, so the loss is handled within the callback.
        for (NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(wifi);
        }
        assertEquals(RouteHealth.State.OFFLINE, AppState.routeHealth);

        // A second network, id 7, is added as a connected Wi-Fi network with Wi-Fi and internet
        // capabilities before the callbacks hear of it.
        Network replacement = ShadowNetwork.newInstance(7);
        shadowOf(connectivity).addNetwork(replacement, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(replacement,
                capabilities(NetworkCapabilities.TRANSPORT_WIFI));
        for (NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(replacement);
        }
        // Settled, the replacement takes the tunnel down, and AutoReconnect's first delay (5 s,
        // give or take a fifth) brings it up again.
        advance(NetworkHandoff.SETTLE_MS + 1000L);
        await(ConnectionLifecycle.Phase.IDLE);
        // restoring stays true while the tunnel is down and waiting for its reconnect.
        assertTrue(AppState.restoring);
        // 7 s covers the largest first delay: 5,000 ms plus a fifth is 6,000 ms.
        advance(7000L);
        await(ConnectionLifecycle.Phase.CONNECTED);
        assertFalse(AppState.restoring);
        // Afterwards findPhysical reports the replacement network.
        assertEquals(replacement, TunnelService.findPhysical(connectivity));
    }

    @Test
    public void failedHealthChecksShowTheRouteDegraded() throws Exception {
        command(TunnelService.START);
        await(ConnectionLifecycle.Phase.CONNECTED);
        assertEquals(RouteHealth.State.HEALTHY, AppState.routeHealth);
        refuseRoute();
        // TrafficHealth calls for a check once the idle minute has passed, then every 30 s while
        // the route is unconfirmed; the third failure in a row marks it.
        for (int i = 0; i < 20 && AppState.routeHealth == RouteHealth.State.HEALTHY; i++) {
            advance(TrafficHealth.EVALUATION_MS + 1000L);
            Thread.sleep(200L);
        }
        assertEquals(RouteHealth.State.DEGRADED, AppState.routeHealth);
    }

    @Test
    public void theOrdinaryRouteCheckAnswersOnceOnTheMainThread() throws Exception {
        // Before any start the check answers false, after connecting true, and false again once
        // the proxy refuses.
        assertEquals(false, routeCheck());
        command(TunnelService.START);
        await(ConnectionLifecycle.Phase.CONNECTED);
        assertEquals(true, routeCheck());
        refuseRoute();
        assertEquals(false, routeCheck());
    }

    /**
     * Returns the single answer of checkOrdinaryRoute; the callback asserts that it runs on the
     * main looper and, through getAndSet returning null, that it runs only once.
     */
    private static Boolean routeCheck() throws Exception {
        AtomicReference<Boolean> answer = new AtomicReference<>();
        TunnelService.checkOrdinaryRoute(works -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            assertNull(answer.getAndSet(works));
        });
        // Up to 200 polls of 50 ms, idling the main looper each time so a posted answer gets
        // delivered; null means no answer came.
        for (int i = 0; i < 200 && answer.get() == null; i++) {
            Thread.sleep(50L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.get();
    }
}
