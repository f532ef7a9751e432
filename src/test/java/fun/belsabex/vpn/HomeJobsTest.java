/*
 * Drives the home screen of MainActivity under Robolectric through a person's steps: choosing a
 * location and measuring latency, asking VPN consent, connecting, switching location while
 * connected and disconnecting, connecting on launch into a failure, and using the bypass toggle
 * under maintenance. Each test seeds state through the Screen helpers or SharedPreferences and
 * launches the activity. It then taps views by their text and waits for a lifecycle phase or a
 * label to appear. Static state in AppState and the service is reset after each test so none of it
 * leaks into the next.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.CompoundButton;

import fun.belsabex.vpn.core.ConnectionLifecycle.Phase;
import fun.belsabex.vpn.platform.NativePolicy;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SecureStore;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

/** Home: locations, latency, connecting and disconnecting. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Runs after each test: stopping the service and clearing the static maintenance flag keeps a
     * connection or a maintenance state from carrying into the next test in the same process.
     */
    @After
    public void stop() throws Exception {
        Screen.stopService();
        AppState.bypassMaintenance = false;
    }

    @Test
    public void aChosenLocationIsSavedAndLatencyIsMeasured() throws Exception {
        // The demo profiles are saved first so home lists locations; the second profile is the
        // Netherlands one that the tap below selects.
        List<Profiles.Profile> profiles = Screen.saveDemo();
        View screen = Screen.launch().get().getWindow().getDecorView();
        Screen.tap(screen, "Нидерланды");
        // The choice is persisted: the selected id in the secure store equals that profile's id.
        assertEquals(profiles.get(1).id, new SecureStore(RuntimeEnvironment.getApplication())
                .read().getString("selected"));
        assertNotNull(Screen.find(screen, "Нидерланды, Амстердам, выбрано"));

        Screen.tap(screen, "Измерить задержку");
        // The measurement finishes later, so the summary reporting both profiles measured is
        // awaited rather than asserted at once.
        Screen.await(() -> Screen.find(screen, "Пинг измерен: 2 / 2") != null);
        assertNotNull(Screen.find(screen, "Пинг измерен: 2 / 2"));
        assertTrue(Screen.find(screen, "Германия, Франкфурт, ") != null);

        // Without a network that reaches the internet nothing can be measured.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        // Empty capabilities on the active network drop its internet capability, so the next
        // latency request finds no usable network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                ShadowNetworkCapabilities.newInstance());
        Screen.tap(screen, "Пинг, осталось");
        Screen.await(() -> Screen.find(screen, "Сеть недоступна или изменилась") != null);
    }

    @Test
    public void connectAsksConsentConnectsSwitchesAndDisconnects() throws Exception {
        List<Profiles.Profile> profiles = Screen.saveDemo();
        MainActivity activity = Screen.launch().get();
        View screen = activity.getWindow().getDecorView();
        // No consent yet: Android's dialog is refused, the recovery offers a retry.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Screen.tap(screen, "Подключиться");
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("consent", consent.getAction());
        // Returning RESULT_CANCELED plays the person refusing Android's dialog.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        Screen.idle();
        assertNotNull(Screen.find(screen, "Android не предоставил разрешение на VPN"));
        // A null prepare result means consent is held, so the retry connects without the dialog.
        ShadowVpnService.setPrepareResult(null);
        Screen.tap(screen, "Повторить запрос");
        Screen.serve();
        Screen.await(Phase.CONNECTED);
        Screen.tap(screen, "Назад");
        Screen.await(() -> Screen.find(screen, "VPN включён · Отключить") != null);
        // The connected destination row holds a Chronometer as its child at index 2.
        ViewGroup destination = (ViewGroup) screen.findViewWithTag("home.connection.destination").getParent();
        assertTrue(destination.getChildAt(2) instanceof Chronometer);

        // Another location while connected: stop, then start with it.
        Screen.tap(screen, "Нидерланды");
        Screen.serve();
        Screen.await(Phase.IDLE);
        Screen.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Screen.serve();
        Screen.await(Phase.CONNECTED);
        assertEquals(profiles.get(1).id, AppState.connection.profileId());

        Screen.await(() -> Screen.find(screen, "VPN включён · Отключить") != null);
        Screen.tap(screen, "VPN включён · Отключить");
        Screen.serve();
        Screen.await(Phase.IDLE);
        Screen.await(() -> Screen.find(screen, "Подключиться") != null);
    }

    @Test
    public void connectOnLaunchShowsTheFailure() throws Exception {
        Screen.saveDemo();
        // With autoConnect saved, home is expected to connect as soon as it launches.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("autoConnect", true).commit();
        // A fresh process: the launch connection is not claimed yet.
        java.lang.reflect.Field claimed = BelsaBexApplication.launchConnection.getClass()
                .getDeclaredField("evaluated");
        claimed.setAccessible(true);
        claimed.set(BelsaBexApplication.launchConnection, false);
        // A core still running from before refuses the configuration.
        GoCoreShadow.running = true;
        ShadowVpnService.setPrepareResult(null);
        View screen = Screen.launch().get().getWindow().getDecorView();
        Screen.idle();
        Screen.serve();
        // The refused configuration ends the attempt in FAILED, and home then offers the failure
        // details.
        Screen.await(Phase.FAILED);
        Screen.await(() -> Screen.find(screen, "Не удалось подключиться · Подробнее") != null);
        assertNotNull(Screen.find(screen, "Не удалось подключиться · Подробнее"));
    }

    @Test
    public void bypassUnderMaintenanceCanOnlyBeTurnedOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Screen.saveDemo("https://" + NativePolicy.HOST + "/native-demo-01");
        // The last status check found maintenance, and offline no new check replaces it.
        settings.edit().putBoolean("privateBypassMaintenanceV2", true).commit();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                ShadowNetworkCapabilities.newInstance());
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getWindow().getDecorView();
        Screen.idle();
        CompoundButton toggle = screen.findViewWithTag("home.bypass");
        // While the bypass is off and under maintenance, the toggle is disabled, and tapping its
        // label saves nothing.
        assertFalse(toggle.isEnabled());
        Screen.tap(screen, "Обход белых списков");
        assertFalse(settings.getBoolean("bypassEnabled", false));

        // Turned on before the maintenance, it can still be turned off.
        settings.edit().putBoolean("bypassEnabled", true).commit();
        // A new activity reads the saved on state; the toggle stays enabled so it can be switched
        // off, and the tap writes false.
        screen = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getWindow().getDecorView();
        Screen.idle();
        assertTrue(screen.findViewWithTag("home.bypass").isEnabled());
        Screen.tap(screen, "Обход белых списков");
        assertFalse(settings.getBoolean("bypassEnabled", true));
    }
}
