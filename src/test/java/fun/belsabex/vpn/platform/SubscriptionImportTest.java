/*
 * Runs subscription imports through SubscriptionClient.fetchWithFallback against a test provider
 * and stores the results with SecureStore under Robolectric. The main path fetches, validates
 * freshness and saves. It then reads back through a new SecureStore to check the trimmed link, the
 * parsed profiles, the usage figures and that the file on disk is encrypted. Other tests check the
 * message each refused account raises, that nothing is saved after a refusal, and that
 * interrupting the calling thread ends the fetch as cancelled.
 */
package fun.belsabex.vpn.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;

import fun.belsabex.vpn.core.SubscriptionMetadata;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Imports from the local stand-in provider (stubs/server), as MainActivity's fetch does. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionImportTest {
    /**
     * The application and its active network come from Robolectric; every fetch goes through this
     * network.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Network network =
            app.getSystemService(ConnectivityManager.class).getActiveNetwork();

    /**
     * Fixes the version string and flag so tests vary only the link and the device id.
     */
    private SubscriptionClient.Result fetch(String link, String deviceId) throws Exception {
        return SubscriptionClient.fetchWithFallback(network, null, link, deviceId, "1.0.43", true,
                new SubscriptionClient.Request());
    }

    @Test
    public void importKeepsTheProvidersProfilesAndUsageEncrypted() throws Exception {
        SecureStore store = new SecureStore(app);
        // The surrounding spaces check that the saved url is the trimmed link.
        String link = " https://vpn-provider.example/sub/demo ";
        SubscriptionClient.Result result = fetch(link, store.deviceId());
        result.validateFresh();
        store.saveSubscription(result.address, result.body, result.usage, result.reset, true);

        // A separate SecureStore instance reads back what the first one saved.
        JSONObject saved = new SecureStore(app).read();
        assertEquals(link.trim(), saved.getString("url"));
        List<Profiles.Profile> profiles = Profiles.parse(saved.getString("body"));
        assertEquals(2, profiles.size());
        assertEquals("Германия", profiles.get(0).name);
        assertEquals("Франкфурт", profiles.get(0).description);
        assertEquals("Нидерланды", profiles.get(1).name);
        SubscriptionMetadata usage = SubscriptionMetadata.parse(saved.getString("usage"),
                saved.getString("reset"));
        // 5 GiB of 100 GiB: 5 × 1024³ = 5368709120 and 100 × 1024³ = 107374182400.
        assertEquals(5368709120L, usage.downloaded);
        assertEquals(107374182400L, usage.total);
        // Usage times are in seconds, so the clock is divided by 1000 before comparing.
        long now = System.currentTimeMillis() / 1000L;
        assertTrue(usage.expiresAt > now && usage.resetsAt > now);

        // The key alias must exist, and the provider host must not appear in the sealed bytes;
        // ISO-8859-1 maps every byte to one char, so no byte is lost in the search.
        assertTrue(keyStore().containsAlias("belsabex.subscription.v1"));
        byte[] sealed = Files.readAllBytes(
                new File(app.getNoBackupFilesDir(), "subscription.enc").toPath());
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("vpn-provider"));
    }

    @Test
    public void refusedAccountsLeaveNothingToSave() throws Exception {
        String device = new SecureStore(app).deviceId();
        expectFailure("https://vpn-provider.example/sub/spent", device, "subscription.limited");
        expectFailure("https://vpn-provider.example/sub/lapsed", device, "subscription.expired");
        expectFailure("https://vpn-provider.example/sub/blocked", device, "subscription.disabled");
        // The account admits one device: the first one seen by the server, which the same
        // fixed id stays on every run.
        fetch("https://vpn-provider.example/sub/single", "0123456789abcdef0123456789abcdef");
        expectFailure("https://vpn-provider.example/sub/single", device,
                "subscription.device-limit");
        expectFailure("https://vpn-provider.example/sub/unknown", device, "subscription.http-404");
        // After every refusal the store holds only the hwid entry, showing nothing was saved.
        assertEquals(new JSONObject().put("hwid", device).toString(),
                new SecureStore(app).read().toString());
    }

    @Test
    public void anInterruptedCallerEndsCancelled() throws Exception {
        // A network whose connection never opens, so the caller is waiting when interrupted.
        CountDownLatch opening = new CountDownLatch(1);
        // openConnection releases the latch and then sleeps so the fetch stays blocked; if the
        // sleep is interrupted it throws IOException.
        Network stalled = new Network(network) {
            @Override
            public URLConnection openConnection(URL url) throws IOException {
                opening.countDown();
                try {
                    Thread.sleep(20_000L);
                } catch (InterruptedException stopped) {
                }
                throw new IOException("stalled");
            }
        };
        Thread caller = Thread.currentThread();
        // A helper thread waits until the connection is opening, then interrupts the test thread,
        // which is the one inside fetchWithFallback.
        new Thread(() -> {
            try {
                opening.await();
            } catch (InterruptedException ignored) {
            }
            caller.interrupt();
        }).start();
        try {
            SubscriptionClient.fetchWithFallback(stalled, null, "https://vpn-provider.example/sub/demo",
                    new SecureStore(app).deviceId(), "1.0.43", true, new SubscriptionClient.Request());
            fail();
        } catch (InterruptedIOException cancelled) {
            // The cancellation arrives as InterruptedIOException carrying subscription.cancelled.
            assertEquals("subscription.cancelled", cancelled.getMessage());
        }
        // Thread.interrupted both checks and clears the flag, so it proves the interrupt stayed
        // set and keeps it from leaking into later tests.
        assertTrue(Thread.interrupted());
    }

    /**
     * Any exception counts; only its message is compared with the expected status.
     */
    private void expectFailure(String link, String device, String status) throws Exception {
        try {
            fetch(link, device);
            fail(link);
        } catch (Exception refused) {
            assertEquals(status, refused.getMessage());
        }
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // load(null) prepares the Android key store for the alias lookup.
        store.load(null);
        return store;
    }
}
