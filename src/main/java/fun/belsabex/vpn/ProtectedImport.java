/*
 * Runs one subscription import over the physical network while no tunnel is up, using a series of
 * ProtectedBridge instances on the same captured network. fetch lets only one attempt in at a time
 * through LOCK, occupied and quarantine. A watchdog on the retirement thread runs check every 100
 * ms and cancels the Attempt when the caller, the 90 s deadline, the connection phase or the
 * physical network lapses. The steps bootstrap, importChallenge and importCommit each run on a
 * short-lived bridge. A final bridge, started with the bootstrap reply, then serves a local
 * endpoint that NativeApi uses to open the session NativeImportCache turns into the result. A
 * bridge whose stop fails is quarantined and retried every 2 s, blocking imports until it stops.
 */
package fun.belsabex.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.SystemClock;

import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.platform.LegacyTls;
import fun.belsabex.vpn.platform.NativeApi;
import fun.belsabex.vpn.platform.NativeHttp;
import fun.belsabex.vpn.platform.NativeImportCache;
import fun.belsabex.vpn.platform.NativePolicy;
import fun.belsabex.vpn.platform.NativeRuntime;
import fun.belsabex.vpn.platform.SubscriptionClient;

import java.util.Collections;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ProtectedImport {
    private static final Object LOCK = new Object();
    /**
     * One daemon thread runs both the watchdog and retire, so those tasks never overlap and never
     * keep the process alive.
     */
    private static final ScheduledExecutorService RETIREMENT =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "belsabex-import-retirement");
                thread.setDaemon(true);
                return thread;
            });
    /** The device's clocks in seconds, as NativeApi reads them; TunnelService's native mode too. */
    static final NativeApi.Clock CLOCK = new NativeApi.Clock() {
        @Override
        public double monotonic() {
            return SystemClock.elapsedRealtime() / 1000.0;
        }

        @Override
        public double wall() {
            return System.currentTimeMillis() / 1000.0;
        }
    };
    /**
     * Both fields are read and written only under LOCK: occupied while a fetch runs, quarantine
     * while a bridge that failed to stop is still being retired.
     */
    private static boolean occupied;
    private static ProtectedBridge quarantine;

    private ProtectedImport() {
    }

    /**
     * LinkedHashMap keeps the keys in insertion order; deviceModel is the constant "Android", not
     * the hardware model.
     */
    static Map<String, String> deviceInfo(String systemVersion, String appVersion) {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("platform", "Android");
        info.put("osVersion", systemVersion);
        info.put("deviceModel", "Android");
        info.put("appVersion", appVersion);
        return Collections.unmodifiableMap(info);
    }

    private static boolean disconnected() {
        ConnectionLifecycle.Phase phase = AppState.connection.phase();
        // Only IDLE and FAILED count as disconnected, so an import is refused or cancelled while
        // any other connection phase is active.
        return phase == ConnectionLifecycle.Phase.IDLE ||
                phase == ConnectionLifecycle.Phase.FAILED;
    }

    private static void check(
            Attempt attempt,
            SubscriptionClient.Request caller,
            ConnectivityManager manager,
            Network physical,
            long deadline
    ) throws Exception {
        // The caller's own check runs first so its exception wins; every other lapse, including a
        // changed or missing physical network, becomes "cancelled".
        caller.check();
        if (attempt.cancelled || SystemClock.elapsedRealtime() >= deadline ||
                !disconnected() || !physical.equals(TunnelService.findPhysical(manager))) {
            throw NativePolicy.error("cancelled");
        }
    }

    private static CapturedPhysicalHost host(
            Context context,
            Attempt attempt,
            SubscriptionClient.Request caller,
            ConnectivityManager manager,
            Network physical,
            long deadline
    ) {
        // The host gets check as a yes/no callback, so a lapse reports false instead of throwing
        // inside the host.
        return new CapturedPhysicalHost(context, null, physical, () -> {
            try {
                check(attempt, caller, manager, physical, deadline);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        });
    }

    private static String control(
            Context context,
            Attempt attempt,
            SubscriptionClient.Request caller,
            ConnectivityManager manager,
            Network physical,
            long deadline,
            JSONObject command
    ) throws Exception {
        // Each command uses a new bridge, checked before and after the call. If control throws,
        // the bridge stays in attempt.bridge and fetch's finally stops it.
        check(attempt, caller, manager, physical, deadline);
        ProtectedBridge bridge = new ProtectedBridge(
                host(context, attempt, caller, manager, physical, deadline));
        attempt.bridge = bridge;
        String reply = bridge.control(command);
        check(attempt, caller, manager, physical, deadline);
        bridge.stop();
        // Cleared only if no other bridge has been stored since, so a newer bridge is never lost.
        if (attempt.bridge == bridge) attempt.bridge = null;
        return reply;
    }

    static SubscriptionClient.Result fetch(
            Context context,
            String value,
            String installationIdentity,
            SubscriptionClient.Request caller
    ) throws Exception {
        // Rejected before taking the lock, so unsupported input never marks the import as
        // occupied.
        if (!NativePolicy.supportedURL(value) || !disconnected()) {
            throw NativePolicy.error("unavailable");
        }
        synchronized (LOCK) {
            // A second concurrent fetch, or one made while a failed bridge is still being retired,
            // is refused rather than queued.
            if (occupied || quarantine != null) throw NativePolicy.error("unavailable");
            occupied = true;
        }
        // The application context is used for every system service and bridge so nothing holds the
        // caller's context.
        Context applicationContext = context.getApplicationContext();
        Attempt attempt = new Attempt();
        ScheduledFuture<?> watchdog = null;
        SubscriptionClient.Result result = null;
        Exception failure = null;
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network physical = TunnelService.findPhysical(manager);
            if (physical == null) throw NativePolicy.error("unavailable");
            long deadline = SystemClock.elapsedRealtime() + 90_000L;
            // Cancels the attempt as soon as the caller, deadline or physical network lapses.
            watchdog = RETIREMENT.scheduleWithFixedDelay(() -> {
                try {
                    check(attempt, caller, manager, physical, deadline);
                } catch (Exception ignored) {
                    attempt.cancel();
                }
            }, 0L, 100L, TimeUnit.MILLISECONDS);
            String canonical = NativePolicy.subscriptionToken(value);
            // The bootstrap reply is kept and later passed to bridge.start as its configuration.
            String clockResponse = control(applicationContext, attempt, caller, manager,
                    physical, deadline, new JSONObject().put("op", "bootstrap"));
            JSONObject identity = new JSONObject()
                    .put("subscriptionToken", canonical)
                    .put("installationID", installationIdentity);
            // Each command is built from a copy of identity, so adding op and other keys never
            // changes the shared identity object.
            String instant = control(applicationContext, attempt, caller, manager,
                    physical, deadline,
                    new JSONObject(identity.toString()).put("op", "importChallenge"));
            // The challenge derived from the importChallenge reply bytes becomes the commit's
            // actionNonce.
            String challenge = NativeImportCache.challenge(
                    instant.getBytes(StandardCharsets.UTF_8));
            long commitDeadline = SystemClock.elapsedRealtime() + 60_000L;
            Map<String, String> device = deviceInfo(Build.VERSION.RELEASE, "1.0.43");
            JSONObject deviceInfo = new JSONObject(device);
            if (SystemClock.elapsedRealtime() >= commitDeadline) throw NativePolicy.error("cancelled");
            // The commit has its own 60 s window and uses the earlier of the two deadlines: if 50
            // s of the 90 s are gone, min leaves 40 s rather than 60.
            String committed = control(applicationContext, attempt, caller, manager, physical,
                    Math.min(deadline, commitDeadline),
                    new JSONObject(identity.toString()).put("op", "importCommit")
                            .put("actionNonce", challenge).put("deviceInfo", deviceInfo));
            NativeImportCache.committed(committed.getBytes(StandardCharsets.UTF_8));
            check(attempt, caller, manager, physical, deadline);
            // This bridge outlives the steps below; it is stopped only in the finally block.
            ProtectedBridge bridge = new ProtectedBridge(
                    host(applicationContext, attempt, caller, manager, physical, deadline));
            attempt.bridge = bridge;
            bridge.start(clockResponse, canonical, installationIdentity);
            check(attempt, caller, manager, physical, deadline);
            NativeRuntime.Endpoint endpoint = bridge.openBootstrap();
            NativeApi.Clock clock = CLOCK;
            // Each request gets a new NativeHttp stored in attempt.http so Attempt.cancel can
            // abort it. It is cancelled afterwards and cleared only if still current, and the
            // error callback turns every reported failure into "unavailable".
            NativeApi.Transport transport = (command, body, headers, limit, target) -> {
                check(attempt, caller, manager, physical, deadline);
                NativeHttp requests = new NativeHttp(LegacyTls::prepareNativeSocket,
                        event -> {
                        }, "1.0.43", 93, true, true);
                attempt.http = requests;
                try {
                    return requests.runReply(command, body, headers, limit,
                            endpoint, (message, status) -> {
                                throw NativePolicy.error("unavailable");
                            }, LegacyTls.socketFactory());
                } finally {
                    requests.cancel();
                    if (attempt.http == requests) attempt.http = null;
                }
            };
            NativeApi api = new NativeApi(transport, clock);
            api.bypassIntent(true, ignored -> {
            });
            NativeApi.Session session = api.open(value, installationIdentity, endpoint);
            // Accepted only if the caller and the physical network are still live.
            check(attempt, caller, manager, physical, deadline);
            result = NativeImportCache.fromSession(value, installationIdentity, session, clock);
        } catch (Exception error) {
            failure = error;
        } finally {
            // cancel(false) lets a check already running finish instead of interrupting it.
            if (watchdog != null) watchdog.cancel(false);
            // Whatever bridge is still registered gets stopped: either the long-lived one or a
            // step bridge whose control call threw.
            ProtectedBridge bridge = attempt.bridge;
            if (bridge != null) {
                try {
                    bridge.stop();
                    attempt.bridge = null;
                } catch (Exception stopError) {
                    // A stop error replaces any earlier failure and discards a result that was
                    // already built.
                    failure = stopError;
                    result = null;
                    // New imports stay blocked until the background retry has stopped the bridge.
                    synchronized (LOCK) {
                        quarantine = bridge;
                    }
                    RETIREMENT.execute(() -> retire(bridge));
                }
            }
            // occupied is cleared on every path; a quarantined bridge still blocks new imports
            // after this.
            synchronized (LOCK) {
                occupied = false;
            }
        }
        // Runs after cleanup so a cancelled caller sees its own exception ahead of the import's
        // result or failure.
        caller.check();
        if (failure != null) throw failure;
        if (result == null) throw NativePolicy.error("unavailable");
        return result;
    }

    /**
     * Retries every 2 s until stop succeeds, and clears quarantine only if it still points at this
     * bridge.
     */
    private static void retire(ProtectedBridge bridge) {
        try {
            bridge.stop();
            synchronized (LOCK) {
                if (quarantine == bridge) quarantine = null;
            }
        } catch (Exception ignored) {
            RETIREMENT.schedule(() -> retire(bridge), 2L, TimeUnit.SECONDS);
        }
    }

    /**
     * Shared by the fetch thread, the watchdog and the transport lambda, so every field is
     * volatile.
     */
    private static final class Attempt {
        volatile ProtectedBridge bridge;
        volatile NativeHttp http;
        volatile boolean cancelled;

        /**
         * The flag is set first so later check calls fail; each field is read once into a local so
         * a concurrent clear cannot turn it null between the test and the call.
         */
        void cancel() {
            cancelled = true;
            NativeHttp requests = http;
            if (requests != null) requests.cancel();
            ProtectedBridge active = bridge;
            if (active != null) active.cancel();
        }
    }
}
