/*
 * Starts TunnelService in the native mode for a NativePolicy link and follows the attempt to its
 * failure in three cases: with a Wi-Fi uplink, with the bypass on over cellular, and from home's
 * connect button through to the diagnostics page. Each test relies on the setup to save the link,
 * grant VPN consent and start a fresh journal. The shared start helper then drives the service
 * until the lifecycle phase reaches FAILED and returns the journal for checks.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.platform.NativePolicy;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The native mode for a link NativePolicy accepts, stored as an import through the bypass would
 * have stored it. It runs until NativeHttp's constructor refuses the app version the transport
 * gives (its emptied pattern, NativeHttp.java:75), which ends the attempt as error.unknown.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeModeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The service built by start, kept so it can be destroyed after each test.
     */
    private ServiceController<TunnelService> service;

    @Before
    public void saveNativeLink() throws Exception {
        // Null means VPN consent is already held; the journal then starts anew and the error is
        // cleared so each test sees only its own attempt.
        ShadowVpnService.setPrepareResult(null);
        AppState.error = "";
        AppState.startHistory(app);
        Screen.saveDemo("https://" + NativePolicy.HOST + "/native-demo-01");
        uplink(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Sets the active network to one with the given transport and the internet capability, so the
     * service sees a usable uplink of that kind.
     */
    private void uplink(int transport) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @After
    public void destroy() throws Exception {
        if (service != null) Screen.destroy(service);
        Screen.stopService();
    }

    private String start() throws Exception {
        service = Robolectric.buildService(TunnelService.class).create();
        // Starts the service with its START action for the automatic native profile.
        service.withIntent(new Intent(app, TunnelService.class).setAction(TunnelService.START)
                .putExtra("profile", NativePolicy.AUTO_ID)).startCommand(0, 1);
        // The attempt ends on another thread, so the phase is polled every 50 ms for up to 200
        // rounds (10 seconds) before the main looper is idled to deliver what was posted to it.
        for (int i = 0; i < 200 && AppState.connection.phase()
                != ConnectionLifecycle.Phase.FAILED; i++) {
            Thread.sleep(50L);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionLifecycle.Phase.FAILED, AppState.connection.phase());
        return AppState.diagnostics();
    }

    @Test
    public void theNativeModeStopsWhereItsTransportIsRefused() throws Exception {
        String journal = start();
        assertEquals("error.unknown", AppState.error);
        assertTrue(journal, journal.contains("backend=native"));
        assertTrue(journal, journal.contains("bypass-effective=false"));
        assertTrue(journal, journal.contains("code=error.unknown"));
        // No configuration reached the Go core shadow, so the native path never handed over to the
        // core.
        assertEquals(null, GoCoreShadow.configuration);
    }

    @Test
    public void theBypassStartsItsProtectedRuntimeBeforeTheSameStop() throws Exception {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("bypassEnabled", true).commit();
        // Telephony and a cellular uplink are the conditions under which the bypass becomes
        // effective in this run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        uplink(NetworkCapabilities.TRANSPORT_CELLULAR);
        String journal = start();
        assertTrue(AppState.nativeBypass);
        assertTrue(journal, journal.contains("bypass-effective=true"));
        assertTrue(journal, journal.contains("policy=tcp-first; outcome=configured"));
        assertEquals("error.unknown", AppState.error);
    }

    @Test
    public void thePersonSeesTheFailureTheNativeModeEndsWith() throws Exception {
        // The list was refreshed just now, so opening home starts no refresh of the native link
        // (one core.SubscriptionAddress refuses) whose own error would outrank this one.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("subscriptionRefreshAt", System.currentTimeMillis())
                .putLong("subscriptionRefreshDelay", SubscriptionRefreshSchedule.FRESH_MS).commit();
        View screen = Screen.launch().get().getWindow().getDecorView();
        Screen.tap(screen, "Подключиться");
        Screen.serve();
        Screen.await(ConnectionLifecycle.Phase.FAILED);
        assertEquals("error.unknown", AppState.error);
        // Home reads the attempt's end on its next 600 ms tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Tapping the failure summary opens the diagnostics page for this attempt.
        Screen.tap(screen, "Не удалось подключиться · Подробнее");
        // The details page names the failure, and errorText's fallback explains it.
        Screen.await(() -> Screen.find(screen, "Не удалось загрузить подписку. ") != null);
        assertEquals("Не удалось подключиться", ((TextView)
                screen.findViewWithTag("diagnostics.failure")).getText().toString());
        assertNotNull(Screen.find(screen, "Не удалось загрузить подписку. "));
    }
}
