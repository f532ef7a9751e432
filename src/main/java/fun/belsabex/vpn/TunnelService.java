package fun.belsabex.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import fun.belsabex.vpn.core.ApplicationRouting;
import fun.belsabex.vpn.core.BypassNetworkPolicy;
import fun.belsabex.vpn.core.ConnectionDeadline;
import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.core.RouteHealth;
import fun.belsabex.vpn.core.SiteRule;
import fun.belsabex.vpn.platform.AndroidSocketProtector;
import fun.belsabex.vpn.platform.AutoReconnect;
import fun.belsabex.vpn.platform.BypassAvailabilityReports;
import fun.belsabex.vpn.platform.CsqCarrier;
import fun.belsabex.vpn.platform.CsqFallback;
import fun.belsabex.vpn.platform.CsqProfile;
import fun.belsabex.vpn.platform.EnergyCounters;
import fun.belsabex.vpn.platform.LegacyTls;
import fun.belsabex.vpn.platform.LocationCatalog;
import fun.belsabex.vpn.platform.NativeApi;
import fun.belsabex.vpn.platform.NativeAutoRelocation;
import fun.belsabex.vpn.platform.NativeBypassRetry;
import fun.belsabex.vpn.platform.NativeCarrierExpiry;
import fun.belsabex.vpn.platform.NativeControlPolicy;
import fun.belsabex.vpn.platform.NativeCoordinator;
import fun.belsabex.vpn.platform.NativeDialer;
import fun.belsabex.vpn.platform.NativeHttp;
import fun.belsabex.vpn.platform.NativePolicy;
import fun.belsabex.vpn.platform.NativeRenewal;
import fun.belsabex.vpn.platform.NativeRenewalRecovery;
import fun.belsabex.vpn.platform.NativeRequestBudget;
import fun.belsabex.vpn.platform.NativeRuntime;
import fun.belsabex.vpn.platform.NativeSnapshotSampler;
import fun.belsabex.vpn.platform.NativeTrafficBudget;
import fun.belsabex.vpn.platform.NativeTransportPolicy;
import fun.belsabex.vpn.platform.NetworkHandoff;
import fun.belsabex.vpn.platform.NotificationUpdates;
import fun.belsabex.vpn.platform.PhysicalNetworkSelection;
import fun.belsabex.vpn.platform.PostUpdateVpnRecovery;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.RtcCarrier;
import fun.belsabex.vpn.platform.RtcStartup;
import fun.belsabex.vpn.platform.RuntimeConfig;
import fun.belsabex.vpn.platform.RustCoreConfig;
import fun.belsabex.vpn.platform.RustFallback;
import fun.belsabex.vpn.platform.SecureStore;
import fun.belsabex.vpn.platform.SiteRouting;
import fun.belsabex.vpn.platform.SleepWatch;
import fun.belsabex.vpn.platform.SubscriptionNetworks;
import fun.belsabex.vpn.platform.TrafficHealth;
import fun.belsabex.vpn.platform.WdttCarrier;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

import renreNo.RenreNo;

/**
 * The app's VPN service. START connects the profile it names, STOP, a revoke or the service's end
 * disconnects. Only this class moves AppState.connection; one worker thread runs each attempt, its
 * health checks and its cleanup in turn, so a cleanup always follows the attempt it ends.
 */
public class TunnelService extends VpnService {
    static final String START = "fun.belsabex.vpn.START";
    static final String STOP = "fun.belsabex.vpn.STOP";
    /**
     * Neither the "updates" channel nor the update notices' ids 2401 and 2402.
     */
    private static final String CHANNEL = "tunnel";
    private static final int NOTIFICATION = 2400;
    private static final long CORE_STOP_MS = 5000L;
    /**
     * The service's clock, as the native coordinator's; below SleepWatch's threshold, so only a
     * sleep leaves a longer gap.
     */
    private static final long TICK_MS = 15_000L;

    private static volatile TunnelService instance;
    /**
     * The last physical network chosen. PhysicalNetworkSelection keeps it while it stays
     * eligible, so callers that compare two answers with equals see the same network.
     */
    private static volatile Network physical;
    /**
     * Counts the physical networks connections started on and changed to.
     */
    private static volatile long networkRevision;
    /** See confirmBypassWiFi. */
    private static volatile Network bypassWiFi;
    /** NativeSnapshotSampler's timeouts. */
    private static final ScheduledExecutorService SNAPSHOTS =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "belsabex-snapshot-timer");
                thread.setDaemon(true);
                return thread;
            });

    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "belsabex-tunnel"));
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NativeController controller = new NativeController();
    private AndroidSocketProtector protector;
    private RustFallback fallback;
    /**
     * The current attempt's token, the request number of its journal lines.
     */
    private volatile long request;
    private volatile HttpsProbeCancellation probes;
    /**
     * This service's VPN network once Android shows it.
     */
    private volatile Network tunnel;
    private ParcelFileDescriptor tun;
    /** The profile of the last start, which a restore connects again. */
    private String profileId;
    /** The physical network the tunnel started on, and the one last seen under it. */
    private volatile Network joined;
    private volatile Network seen;
    private boolean blocked;
    private volatile boolean checking;
    /** When TrafficHealth next decides; main thread only, as the other health state's ticks. */
    private long healthAt;
    private long slept;
    private final RouteHealth health = new RouteHealth();
    private final TrafficHealth traffic = new TrafficHealth();
    private final SleepWatch sleep = new SleepWatch();
    private final EnergyCounters energy = new EnergyCounters();
    private final NotificationUpdates notices = new NotificationUpdates();
    private final NetworkHandoff handoff = new NetworkHandoff();
    private final AutoReconnect reconnect = new AutoReconnect(Math::random);
    private final Runnable tick = this::tick;
    /** Physical networks only: a request leaves VPNs out unless it asks for them. */
    private final ConnectivityManager.NetworkCallback networks =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    networkChanged();
                }

                @Override
                public void onLost(Network network) {
                    networkChanged();
                }

                @Override
                public void onBlockedStatusChanged(Network network, boolean value) {
                    blocked = value;
                    networkChanged();
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        protector = new AndroidSocketProtector(this);
        fallback = new RustFallback(new RustFallbackPreferences(
                getSharedPreferences(RustFallbackPreferences.FILE, MODE_PRIVATE)),
                System::currentTimeMillis, AppState::log);
        getSystemService(ConnectivityManager.class).registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                networks, main);
        main.post(tick);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (STOP.equals(action)) {
            controller.renewals.clear();
            if (running()) {
                disconnect("user", false);
            } else {
                // A restore waiting for its turn ends too.
                reconnect.end();
                finish();
            }
            return START_NOT_STICKY;
        }
        try {
            foreground();
        } catch (RuntimeException error) {
            AppState.error = "vpn.foreground";
            AppState.log("vpn.foreground; " + error.getClass().getSimpleName());
            AppState.publish();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A start by the system (always-on) connects the stored selection the way the tile does.
        if (!START.equals(action)) {
            if (!idle() || QuickTileActions.toggle(this) != QuickTileActions.Result.STARTED) {
                finish();
            }
            return START_NOT_STICKY;
        }
        // A component that failed to stop may still hold the old tunnel; no second one starts.
        if ("vpn.cleanup-failed".equals(AppState.error)) {
            finish();
            return START_NOT_STICKY;
        }
        reconnect.userStart();
        AppState.restoring = false;
        start(intent.getStringExtra("profile"));
        return START_NOT_STICKY;
    }

    /** Begins an attempt, the user's or a restore; on the main thread. */
    private void start(String id) {
        long token;
        try {
            token = AppState.connection.begin(id);
        } catch (RuntimeException busy) {
            AppState.log("connection.start-refused; phase=" + phase(AppState.connection.phase()));
            finish();
            return;
        }
        profileId = id;
        request = token;
        AppState.error = "";
        AppState.postUpdateNetworkHint = false;
        AppState.connectingAt = SystemClock.elapsedRealtime();
        AppState.connectedAt = 0;
        health.reset();
        handoff.cancel();
        healthAt = 0;
        AppState.routeHealth = health.state();
        AppState.log("connection.start; request=" + token);
        AppState.publish();
        boolean granted = VpnService.prepare(this) == null;
        AppState.connection.permissionResult(token, granted);
        if (!granted) {
            AppState.error = "vpn.permission";
            AppState.log("connection.stop-failure; request=" + token + "; code=vpn.permission");
            AppState.publish();
            finish();
            return;
        }
        worker.execute(() -> connect(token, id));
    }

    @Override
    public void onRevoke() {
        if (running()) disconnect("revoke", false);
    }

    @Override
    public void onDestroy() {
        if (running()) disconnect("destroy", false);
        if (instance == this) instance = null;
        main.removeCallbacks(tick);
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networks);
        AppState.restoring = false;
        // Work already queued, such as the cleanup just requested, still runs.
        worker.shutdown();
        super.onDestroy();
    }

    /** Phases in which a connection exists that a stop has not yet taken over. */
    private static boolean running() {
        ConnectionLifecycle.Phase phase = AppState.connection.phase();
        return phase != ConnectionLifecycle.Phase.IDLE && phase != ConnectionLifecycle.Phase.FAILED
                && phase != ConnectionLifecycle.Phase.STOPPING;
    }

    private static boolean idle() {
        ConnectionLifecycle.Phase phase = AppState.connection.phase();
        return phase == ConnectionLifecycle.Phase.IDLE || phase == ConnectionLifecycle.Phase.FAILED;
    }

    /** The phase as the journal's stop lines name it. */
    private static String phase(ConnectionLifecycle.Phase phase) {
        switch (phase) {
            case IDLE: return "idle";
            case CONNECTED: return "connected";
            case STOPPING: return "stopping";
            case FAILED: return "failed";
            default: return "connecting";
        }
    }

    private void connect(long token, String profileId) {
        try {
            SecureStore store = new SecureStore(this);
            JSONObject saved = store.read();
            Profiles.Profile profile = null;
            List<Profiles.Profile> profiles = null;
            if (saved.has("body")) {
                profiles = Profiles.parse(saved.getString("body"));
                for (Profiles.Profile item : Profiles.display(profiles, saved.optString("url"))) {
                    if (item.id.equals(profileId)) profile = item;
                }
            }
            if (profile == null) throw new Exception("vpn.profile");
            List<SiteRule> rules = store.siteRules();
            ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
            Network network = findPhysical(connectivity);
            if (network == null) throw new Exception("vpn.offline");
            long revision = ++networkRevision;
            controller.renewals.follow(revision);
            joined = seen = network;
            AppState.log(NetworkEvidence.snapshot(this, connectivity, network, null)
                    + "; request=" + token + "; reason=connect-start");
            SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
            String mode = settings.getString("appRoutingMode", ApplicationRouting.BYPASS);
            Set<String> selected = new HashSet<>(
                    settings.getStringSet("excludedApps", Collections.emptySet()));
            boolean rust = controller.rust();
            // A link NativePolicy accepts runs the native mode, and only it the private bypass:
            // BypassNetworkPolicy advises it off Wi-Fi, or on the Wi-Fi the user kept it on.
            String url = saved.optString("url");
            boolean nativeMode = NativePolicy.supportedURL(url);
            boolean requested = settings.getBoolean("bypassEnabled", false) && nativeMode;
            NetworkCapabilities uplink = connectivity.getNetworkCapabilities(network);
            boolean wifi = uplink != null && uplink.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            AppState.nativeBypass = BypassNetworkPolicy.advise(requested,
                    wifi && !network.equals(bypassWiFi),
                    getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY),
                    nativeMode);
            AppState.log(ConnectionEvidence.context(token, profile.nativeAutomatic, profile.emoji,
                    requested, AppState.nativeBypass, nativeMode, wifi ? "WIFI" : "CELLULAR",
                    revision, rules.size(), mode, selected.size(), rust));
            AppState.location = profile.name;
            AppState.mobileLocation = profile.mobile;
            AppState.locationCountry = LocationCatalog.countryCode(profile.emoji);
            tun = builder(mode, selected).establish();
            if (tun == null) throw new Exception("vpn.permission");
            AppState.appliedExclusions = selected;
            AppState.appliedApplicationMode = mode;
            // The site rules go right after the three rules RuntimeConfig puts first: the DNS
            // hijack, the backup DNS and the health probes.
            if (nativeMode) {
                controller.prepare(url, store.deviceId(), profile, profiles, rules, network, rust);
            } else {
                controller.start(SiteRouting.apply(RuntimeConfig.build(profile.config, tun.getFd(),
                        getFilesDir().getPath()), rules, 3), rust);
            }
            if (!ready(token, connectivity, profile.mobile) || !verify(token, profile.mobile)) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            AppState.connectedAt = now;
            // The verification was the first health check and sets the traffic baseline.
            health.result(true);
            traffic.checked(TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(),
                    AppState.ownRequests.get(), now);
            AppState.routeHealth = health.state();
            if (reconnect.connected(now)) energy.recovery();
            energy.session();
            AppState.restoring = false;
            AppState.log(ConnectionEvidence.route(token, AppState.locationCountry,
                    AppState.nativeBypass));
            NetworkPathDiagnostics.refreshAutomatically("connected");
            sampleNative("ready");
            notifyState();
            AppState.publish();
        } catch (Exception error) {
            // A stop that overtook this attempt has its own cleanup queued behind it.
            if (!AppState.connection.isCurrent(token)) return;
            String code = AppState.safeError(error);
            AppState.postUpdateNetworkHint = controller.postUpdateHint(error, code);
            fail(code);
        }
    }

    /** Ends the attempt or the connection with the code the screens show. */
    private void fail(String code) {
        AppState.error = code;
        disconnect("failure", true);
        AppState.log("connection.stop-failure; request=" + request + "; code=" + code);
    }

    private Builder builder(String mode, Set<String> selected) {
        Builder builder = new Builder()
                .setSession("BelsaBexVPN")
                .setMtu(RustCore.MTU)
                .addAddress(RuntimeConfig.ADDRESS, 30)
                .addAddress(RuntimeConfig.IPV6, 126)
                .addDnsServer(RuntimeConfig.DNS)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .setConfigureIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // The app itself always stays inside the tunnel: bypass never lists it, and
        // only_selected always does.
        for (String name : ApplicationRouting.packages(mode, selected, getPackageName())) {
            try {
                if (ApplicationRouting.ONLY.equals(mode)) builder.addAllowedApplication(name);
                else builder.addDisallowedApplication(name);
            } catch (PackageManager.NameNotFoundException removed) {
                // An app uninstalled since it was chosen is skipped.
            }
        }
        return builder;
    }

    /**
     * Waits until the core runs and Android shows the VPN network. False when a stop overtook the
     * attempt.
     */
    private boolean ready(long token, ConnectivityManager connectivity, boolean mobile)
            throws Exception {
        while (!AppState.connection.tunnelReady(token, controller.running(),
                (tunnel = ownVpn(connectivity)) != null)) {
            if (!AppState.connection.isCurrent(token)) return false;
            if (ConnectionDeadline.remaining(AppState.connectingAt, SystemClock.elapsedRealtime(),
                    mobile) == 0) {
                throw new Exception("vpn.timeout");
            }
            Thread.sleep(100L);
        }
        return true;
    }

    /**
     * HTTPS checks through the tunnel, the app's own route, until a health host answers 204 or
     * the connection budget runs out. A stop cancels the check in flight.
     */
    private boolean verify(long token, boolean mobile) throws Exception {
        HttpsProbeCancellation cancellation = new HttpsProbeCancellation(
                () -> AppState.log("connection.probe; result=close-failed"));
        probes = cancellation;
        boolean routing = false;
        boolean dns = false;
        while (!routing) {
            for (String host : RuntimeConfig.HEALTH_HOSTS) {
                long remaining = ConnectionDeadline.remaining(AppState.connectingAt,
                        SystemClock.elapsedRealtime(), mobile);
                if (remaining == 0) throw new Exception("vpn.https-timeout");
                // A stop cancels the probes, so a refused probe ends the attempt here.
                if (!AppState.connection.isCurrent(token)) return false;
                try {
                    energy.proof();
                    routing = answers(host, ConnectionDeadline.socketTimeout(remaining),
                            cancellation);
                    dns = true;
                } catch (UnknownHostException unresolved) {
                    AppState.log("connection.probe; result=dns");
                } catch (IOException failed) {
                    // The name resolved, or no connection would have been tried.
                    dns = true;
                    AppState.log("connection.probe; result="
                            + ConnectionEvidence.reason(failed));
                }
                if (routing) break;
            }
            if (!routing) Thread.sleep(500L);
        }
        return AppState.connection.verified(token, routing, dns);
    }

    /**
     * One HTTPS check over the app's own route, the tunnel while one runs: true when the health
     * host answers 204. False without a try once the cancellation has come.
     */
    private static boolean answers(String host, int timeout, HttpsProbeCancellation cancellation)
            throws IOException {
        HttpURLConnection probe = (HttpURLConnection)
                new URL("https://" + host + "/generate_204").openConnection();
        if (!cancellation.attach(probe)) return false;
        AppState.ownRequestStarted();
        try {
            probe.setConnectTimeout(timeout);
            probe.setReadTimeout(timeout);
            probe.setInstanceFollowRedirects(false);
            probe.setUseCaches(false);
            return probe.getResponseCode() == 204;
        } finally {
            AppState.ownRequestEnded();
            cancellation.finish(probe);
        }
    }

    /** One pass of the health check: true once a health host answers. */
    private static boolean routeWorks(HttpsProbeCancellation cancellation) {
        for (String host : RuntimeConfig.HEALTH_HOSTS) {
            try {
                if (answers(host, ConnectionDeadline.socketTimeout(ConnectionDeadline.STANDARD_MS),
                        cancellation)) {
                    return true;
                }
            } catch (IOException failed) {
                AppState.log("connection.health; result=" + ConnectionEvidence.reason(failed));
            }
        }
        return false;
    }

    /**
     * Tests the ordinary route, the tunnel without the bypass, with one pass of the health check,
     * off the main thread; answers once, on the main thread. False when it fails or no tunnel is
     * connected.
     */
    static void checkOrdinaryRoute(Consumer<Boolean> done) {
        Handler main = new Handler(Looper.getMainLooper());
        if (instance == null || AppState.connection.phase() != ConnectionLifecycle.Phase.CONNECTED) {
            main.post(() -> done.accept(false));
            return;
        }
        new Thread(() -> {
            boolean works = routeWorks(new HttpsProbeCancellation(
                    () -> AppState.log("connection.probe; result=close-failed")));
            main.post(() -> done.accept(works));
        }, "belsabex-route-check").start();
    }

    /**
     * The Wi-Fi network on which the user keeps the bypass, which BypassNetworkPolicy otherwise
     * advises only off Wi-Fi; null, as when the bypass is turned off, withdraws it.
     */
    static void confirmBypassWiFi(Network network) {
        bypassWiFi = network;
    }

    /**
     * Takes the connection to STOPPING at once and queues the cleanup behind the attempt, whose
     * probe in flight is cancelled.
     */
    private void disconnect(String reason, boolean failed) {
        ConnectionLifecycle.Phase before = AppState.connection.phase();
        long token = AppState.connection.requestStop();
        AppState.log("connection.stop-requested; request=" + request + "; reason=" + reason
                + "; phase=" + phase(before));
        AppState.publish();
        HttpsProbeCancellation current = probes;
        if (current != null) current.cancel();
        controller.cancel();
        // AutoReconnect's code for the stop: the error of a failure, else the reason.
        String code = failed ? AppState.error : "revoke".equals(reason) ? "permission-revoked"
                : "destroy".equals(reason) ? "service-destroyed" : reason;
        worker.execute(() -> cleanup(token, failed, code));
    }

    private void cleanup(long token, boolean failed, String code) {
        sampleNative("stop");
        CoreSockets.Sweep sweep = CoreSockets.sweep();
        boolean stopped = controller.stop() & controller.closeNative();
        sweep.finish();
        boolean closed = true;
        if (tun != null) {
            try {
                tun.close();
                tun = null;
            } catch (IOException error) {
                closed = false;
            }
        }
        tunnel = null;
        if (!stopped || !closed) {
            code = AppState.error = "vpn.cleanup-failed";
            AppState.log("connection.stop-failure; request=" + request
                    + "; code=vpn.cleanup-failed");
        }
        AppState.connection.cleanupFinished(token, closed, true, failed || !stopped || !closed);
        AppState.connectedAt = 0;
        AppState.location = "";
        // A connection that was up is restored after a failure or a handoff, in AutoReconnect's
        // time; a final code ends that. A renewal that failed on its way starts again at once.
        String renewed = failed ? controller.renewals.next(networkRevision, code, true, true,
                interactive()) : "";
        AppState.restoring = !renewed.isEmpty() || reconnect.schedule(code,
                findPhysical(getSystemService(ConnectivityManager.class)) != null,
                SystemClock.elapsedRealtime()) >= 0;
        AppState.publish();
        main.post(renewed.isEmpty() ? this::finish : () -> start(renewed));
    }

    /**
     * Ends the service unless a new attempt began meanwhile; a restore keeps it, and its
     * notification, until its turn. Runs on the main thread.
     */
    private void finish() {
        if (!idle()) return;
        if (reconnect.waiting()) {
            notifyState();
            main.removeCallbacks(tick);
            main.post(tick);
            return;
        }
        AppState.restoring = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * The service's clock on the main thread: sleep, the hourly energy line, held notification
     * updates, restores, and while connected handoffs and route health.
     */
    private void tick() {
        long now = SystemClock.elapsedRealtime();
        boolean screen = interactive();
        long gap = sleep.pass(now);
        if (gap > 0) {
            // Counters that ran on through a sleep tell nothing of the route.
            slept += gap;
            traffic.reset();
        }
        String summary = energy.summary(now, slept);
        if (summary != null) AppState.log(summary);
        if (notices.due(screen, now)) notifyState();
        if (reconnect.step(now) == AutoReconnect.Step.START) start(profileId);
        long next = reconnect.waiting() ? reconnect.remaining(now) : TICK_MS;
        if (AppState.connection.phase() == ConnectionLifecycle.Phase.CONNECTED) {
            reconnect.stable(now);
            handoffStep(now, screen);
            if (handoff.pending() && seen != null) {
                // A replacement network settles.
                next = 1000L;
            } else if (health.probesAllowed()) {
                if (now >= healthAt) checkHealth(now, screen);
                next = Math.min(next, healthAt - now);
            }
            if (controller.coordinator != null && !controller.ticking) {
                controller.ticking = true;
                worker.execute(controller::tick);
            }
        }
        main.postDelayed(tick, Math.max(1000L, Math.min(TICK_MS, next)));
    }

    /** TrafficHealth decides from the traffic counters whether the route needs a check. */
    private void checkHealth(long now, boolean screen) {
        TrafficHealth.Verdict verdict = traffic.decide(TrafficStats.getTotalRxBytes(),
                TrafficStats.getTotalTxBytes(), AppState.ownRequests.get(), screen,
                health.state() == RouteHealth.State.HEALTHY, now);
        if (verdict == TrafficHealth.Verdict.PASSIVE) energy.healthPassive();
        if (verdict.active() && health.probesAllowed() && !checking) {
            checking = true;
            long revision = health.revision();
            worker.execute(() -> {
                // A check queued behind a stop has nothing to check.
                if (AppState.connection.phase() == ConnectionLifecycle.Phase.CONNECTED) {
                    HttpsProbeCancellation cancellation = new HttpsProbeCancellation(
                            () -> AppState.log("connection.probe; result=close-failed"));
                    probes = cancellation;
                    boolean healthy = routeWorks(cancellation);
                    energy.healthActive();
                    traffic.checked(TrafficStats.getTotalRxBytes(),
                            TrafficStats.getTotalTxBytes(), AppState.ownRequests.get(),
                            SystemClock.elapsedRealtime());
                    if (health.result(healthy, revision)) {
                        AppState.routeHealth = health.state();
                        AppState.publish();
                    }
                    if (!healthy) sampleNative("health-failed");
                }
                checking = false;
            });
        }
        healthAt = now + traffic.next(screen, now);
    }

    /** Under a connected tunnel, each change of the physical networks; on the main thread. */
    private void networkChanged() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        Network current = findPhysical(connectivity);
        long now = SystemClock.elapsedRealtime();
        reconnect.network(current != null, now);
        if (AppState.connection.phase() != ConnectionLifecycle.Phase.CONNECTED) return;
        health.network(current != null, blocked);
        AppState.routeHealth = health.state();
        if (!Objects.equals(current, seen)) {
            seen = current;
            networkRevision++;
            AppState.log(NetworkEvidence.snapshot(this, connectivity, current, blocked)
                    + "; request=" + request + "; reason=handoff");
            NetworkPathDiagnostics.networkChanged();
            if (current == null) reconnect.lost(now);
            // Back on the network it started on, the tunnel needs no handoff.
            if (Objects.equals(current, joined)) {
                handoff.cancel();
            } else {
                handoff.request(now);
                handoff.observe(now, current);
            }
        }
        AppState.publish();
        main.removeCallbacks(tick);
        main.post(tick);
    }

    /**
     * After a change, the tunnel restarts on the network that replaced its own once that has
     * settled, or fails as offline when none came in time.
     */
    private void handoffStep(long now, boolean screen) {
        Network current = seen;
        if (current == null) return;
        // Only a connected tunnel, a committed one, gets here.
        switch (handoff.afterJoin(now, tunnel != null, screen, true, reconnect.eligible())) {
            case FINISH:
                handoff.cancel();
                break;
            case RESTART:
                handoff.cancel();
                energy.coreRestart();
                // BypassNetworkPolicy advises the bypass only off Wi-Fi, unless the user kept
                // it on this network.
                NetworkCapabilities capabilities = getSystemService(ConnectivityManager.class)
                        .getNetworkCapabilities(current);
                disconnect(AppState.nativeBypass && !current.equals(bypassWiFi)
                        && capabilities != null
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        ? "wifi-handoff" : "physical-handoff", false);
                break;
            case OFFLINE:
                handoff.cancel();
                fail("vpn.offline");
                break;
            default:
                break;
        }
    }

    private boolean interactive() {
        return getSystemService(PowerManager.class).isInteractive();
    }

    private void foreground() {
        Notification notification = notification();
        // NotificationUpdates starts over from the notification shown here.
        notices.reset();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiModelHelpers.startForeground(this, NOTIFICATION, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(NOTIFICATION, notification);
        }
    }

    /** Through NotificationUpdates: a new phase shows at once, other changes coalesce. */
    private void notifyState() {
        Notification notification = notification();
        if (notices.post(AppState.connection.phase().name(),
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)),
                interactive(), SystemClock.elapsedRealtime())) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification);
        }
    }

    /**
     * Shows the phase in the language the settings name: "en" is English, anything else Russian.
     */
    private Notification notification() {
        boolean connected = AppState.connection.phase() == ConnectionLifecycle.Phase.CONNECTED;
        boolean english = "en".equals(getSharedPreferences("settings", MODE_PRIVATE)
                .getString("language", "ru"));
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(new Locale(english ? "en" : "ru"));
        Context localized = createConfigurationContext(configuration);
        getSystemService(NotificationManager.class).createNotificationChannel(
                ApiModelHelpers.createChannel(CHANNEL, english ? "VPN connection"
                        : "VPN-подключение", NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle(localized.getString(connected ? R.string.connected : R.string.connecting))
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, localized.getString(R.string.disconnect), PendingIntent.getService(this, 1,
                        new Intent(this, TunnelService.class).setAction(STOP),
                        PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    static void refreshNotification() {
        TunnelService service = instance;
        if (service != null && running()) {
            // A new language shows at once.
            service.notices.reset();
            service.notifyState();
        }
    }

    static void stop(Context context) {
        context.startService(new Intent(context, TunnelService.class).setAction(STOP));
    }

    static Network findPhysical(ConnectivityManager connectivity) {
        TunnelService service = instance;
        // Equal priorities keep the system's default network first, then its order.
        Network chosen = PhysicalNetworkSelection.choose(physical, connectivity.getActiveNetwork(),
                Arrays.asList(connectivity.getAllNetworks()),
                network -> {
                    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                    return capabilities != null
                            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                },
                network -> service != null && network.equals(service.tunnel),
                network -> 0);
        physical = chosen;
        return chosen;
    }

    /**
     * Only one VPN runs at a time, so while this service exists the VPN network is its own.
     */
    static Network ownVpn(ConnectivityManager connectivity) {
        if (instance == null) return null;
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return network;
            }
        }
        return null;
    }

    /**
     * An unconnected socket on the network. The app's own traffic is tunnelled, so while the
     * service runs the socket is protected from the VPN.
     */
    static Socket directSocket(Network network) throws IOException {
        TunnelService service = instance;
        if (service != null) return service.protector.newProbeSocket(network);
        return network.getSocketFactory().createSocket();
    }

    /**
     * Through the tunnel while it is connected, else over the physical network.
     */
    static SubscriptionNetworks<Network> subscriptionNetworks(ConnectivityManager connectivity) {
        return SubscriptionNetworks.choose(false, null, connectivity.getActiveNetwork(),
                AppState.connection.phase() == ConnectionLifecycle.Phase.CONNECTED,
                findPhysical(connectivity));
    }

    static long diagnosticNetworkRevision() {
        return networkRevision;
    }

    /**
     * CSQTT for the private bypass where the Go core offers a carrier profile: the carrier
     * forwards the profile's servers and the control hosts, and CsqCarrier.chain routes through
     * it. False when none is offered or this key is cooling down.
     */
    private boolean startCsq(String url, String token, JSONObject config) throws Exception {
        long now = System.currentTimeMillis();
        String key = CsqProfile.key(url, controller.device);
        Set<String> targets = CsqCarrier.targets(config);
        Map<String, String> control = new HashMap<>();
        for (String host : new String[] {NativeControlPolicy.DOMESTIC, "control.vpn.example"}) {
            for (InetAddress address : NetworkDns.resolve(controller.network, host)) {
                if (address instanceof Inet4Address && targets.size() < 8) {
                    control.put(host, address.getHostAddress() + ":443");
                    targets.add(address.getHostAddress() + ":443");
                    break;
                }
            }
        }
        if (targets.isEmpty() || !CsqProfile.shouldAsk(key, now) || !CsqFallback.shouldTry(key, now)) {
            return false;
        }
        CsqCarrier carrier;
        try {
            carrier = CsqProfile.carrier(controller.bridge.csqttProfile(
                    CsqProfile.request(token, controller.device)), now / 1000L);
        } catch (Exception refused) {
            String code = refused instanceof NativePolicy.Failure
                    ? ((NativePolicy.Failure) refused).code : CsqProfile.code(refused);
            if (CsqProfile.outcome(code, key, key, now) == CsqProfile.Decision.END) {
                throw NativePolicy.error("cancelled");
            }
            return false;
        }
        CsqProfile.outcome(CsqProfile.OK, key, key, now);
        CsqBridge bridge = CsqBridge.create(this, carrier, controller.network);
        controller.csq = bridge;
        long started = request;
        AtomicBoolean failed = new AtomicBoolean();
        // The carrier's failure, once, on its reader thread: the key cools down, and a running
        // connection ends.
        bridge.onFailure(code -> {
            CsqFallback.failed(key, System.currentTimeMillis(), bridge.captcha());
            if (AppState.connection.isCurrent(started) && failed.compareAndSet(false, true)) {
                fail(code);
            }
        });
        bridge.start(new ArrayList<>(targets));
        while (!bridge.ready(targets)) {
            bridge.check();
            controller.check();
            if (controller.remainingMs() <= 0) throw NativePolicy.error("unavailable");
            Thread.sleep(25L);
        }
        controller.csqControl = new HashMap<>();
        for (Map.Entry<String, String> entry : control.entrySet()) {
            controller.csqControl.put(entry.getKey(), bridge.ports().get(entry.getValue()));
        }
        CsqFallback.succeeded(key);
        return true;
    }

    /** WDTT for the private bypass: the carrier runs until its WireGuard configuration is in. */
    private void startWdtt(WdttCarrier carrier, String url) throws Exception {
        WdttBridge bridge = WdttBridge.create(this, carrier, controller.network);
        controller.wdtt = bridge;
        controller.wdttCarrier = carrier;
        long started = request;
        bridge.onFailure(code -> {
            if (AppState.connection.isCurrent(started) && controller.wdtt == bridge) fail(code);
        });
        bridge.start(carrier.startup(url, controller.device));
        while (bridge.wireguard() == null) {
            bridge.check();
            controller.check();
            if (controller.remainingMs() <= 0) throw new Exception("vpn.private-unavailable");
            Thread.sleep(25L);
        }
    }

    /**
     * NativeApi's transport: one NativeHttp a request, cancelled with the connection. Direct
     * requests go to the control hosts over the physical network the attempt runs on, protected
     * from the tunnel, until that network changes or the request's budget ends; the others
     * through the given endpoint, or the private bypass's local channel.
     */
    private NativeApi.Reply nativeRequestNow(String operation, byte[] body,
            Map<String, String> headers, int maxBytes, NativeRuntime.Endpoint target)
            throws Exception {
        controller.check();
        Network network = controller.network;
        long revision = networkRevision;
        long deadline = SystemClock.elapsedRealtime()
                + NativeRequestBudget.millis(operation, false, false, false);
        ProtectedBridge bridge = controller.bridge;
        NativeControlPolicy.Diagnostic diagnostic = event -> AppState.log("native.http; operation="
                + operation + "; " + event);
        NativeHttp requests = new NativeHttp(LegacyTls::prepareNativeSocket, diagnostic, "1.0.43",
                93, NativeTrafficBudget.pacedCarrier(controller.privateCarrier(), false),
                AppState.nativeBypass);
        controller.http = requests;
        try {
            NativeHttp.Direct direct = (host, port) -> {
                NativeDialer.Check check = () -> {
                    controller.check();
                    if (revision != networkRevision || SystemClock.elapsedRealtime() >= deadline) {
                        throw NativePolicy.error("cancelled");
                    }
                };
                return NativeDialer.connectOperator(host, NativeDialer.resolveOperator(host,
                        name -> NetworkDns.resolve(network, name), check, AppState::log), port,
                        () -> protector.newProbeSocket(network), check, AppState::log);
            };
            if ("bootstrap".equals(operation)) {
                return new NativeApi.Reply(requests.runBootstrap(direct, LegacyTls.socketFactory()),
                        0);
            }
            return requests.runReply(operation, body, headers, maxBytes, target != null ? target
                    : bridge == null ? null : bridge.endpoint(), direct, LegacyTls.socketFactory());
        } catch (Exception failed) {
            controller.stage = requests.diagnosticStage();
            throw failed;
        } finally {
            requests.cancel();
            if (controller.http == requests) controller.http = null;
        }
    }

    /** The bypass paths' state in the journal: when ready, at the stop, after a failed check. */
    private void sampleNative(String event) {
        ProtectedBridge bridge = controller.bridge;
        NativeSnapshotSampler sampler = controller.sampler;
        if (bridge == null || sampler == null) return;
        long started = request;
        sampler.request(event, SystemClock.elapsedRealtime(),
                command -> new Thread(command, "belsabex-snapshot").start(), SNAPSHOTS,
                () -> controller.bridge == bridge, bridge::localDiagnostics,
                bridge::localCoreRunning, status -> AppState.log("native.snapshot; request="
                        + started + "; event=" + event + "; " + status));
    }

    /**
     * Runs the engine: the Go core through CoreBridge, or the Rust core while RustFallback has
     * not downgraded the device and the library loads. In the native mode it is the host that
     * NativeCoordinator, the private bypass and its carriers call back: each plan is built with
     * the site rules, chained through the carrier, and run by the engine, or under the bypass by
     * the protected runtime. Used on the worker thread only, but for cancel.
     */
    private final class NativeController implements NativeCoordinator.Host,
            NativeBypassRetry.Host, RtcStartup.Host {
        private boolean go;
        private boolean rust;
        private boolean useRust;
        private boolean mobile;
        private List<SiteRule> rules;
        private Network network;
        private String device;
        private String stage = "";
        private boolean directUnavailable;
        volatile boolean ticking;
        volatile NativeCoordinator coordinator;
        volatile NativeHttp http;
        volatile ProtectedBridge bridge;
        volatile NativeSnapshotSampler sampler;
        volatile CsqBridge csq;
        Map<String, Integer> csqControl;
        volatile WdttBridge wdtt;
        WdttCarrier wdttCarrier;
        volatile OlcrtcBridge rtc;
        private RtcCarrier rtcCarrier;
        private final BypassAvailabilityReports availability = new BypassAvailabilityReports();
        private final NativeAutoRelocation relocation = new NativeAutoRelocation();
        private final NativeCarrierExpiry expiry = new NativeCarrierExpiry();
        private final NativeRenewal renewal = new NativeRenewal();
        final NativeRenewalRecovery renewals = new NativeRenewalRecovery();

        boolean rust() {
            return !fallback.active() && RustCoreConfig.supported(Build.VERSION.SDK_INT)
                    && RustCore.available(fallback);
        }

        void start(JSONObject config, boolean useRust) throws Exception {
            if (useRust) {
                RustCoreConfig.Adapted adapted = RustCoreConfig.adapt(config);
                if (!adapted.consistent()) throw new Exception("vpn.core-runxray");
                long attempt = fallback.starting();
                try {
                    RustCore.start(adapted.json, adapted.tunFd, "BelsaBexVPN",
                            RuntimeConfig.ADDRESS, protector::protect);
                } catch (Exception error) {
                    fallback.startFailed(attempt);
                    throw error;
                }
                rust = true;
                // A run that lasts a minute is no death of the core.
                main.postDelayed(() -> fallback.ran(attempt), RustFallback.RUN_CLEARS_MS);
                return;
            }
            // Every socket the core dials is protected and registered, so a stop can shut it.
            RenreNo.setDialerController(CoreSockets.dialer(protector::protect,
                    CoreSockets::dialed));
            RenreNo.setListenerController(CoreSockets.listener(protector::protect));
            CoreBridge.start(config);
            go = true;
        }

        boolean running() throws Exception {
            if (bridge != null) return bridge.running();
            return rust ? RustCore.running() : go && CoreBridge.running();
        }

        /** False when the engine did not stop. */
        boolean stop() {
            try {
                if (rust) {
                    fallback.stopping();
                    RustCore.stop(CORE_STOP_MS);
                    fallback.stopReturned();
                    fallback.stopped();
                    rust = false;
                }
                if (go) {
                    CoreBridge.stop();
                    go = false;
                }
                return true;
            } catch (Exception error) {
                AppState.log("core.stop; result=" + AppState.safeError(error));
                return false;
            }
        }

        /**
         * The native mode: the private bypass first where advised, then the coordinator selects
         * and proves a route.
         */
        void prepare(String url, String device, Profiles.Profile profile,
                List<Profiles.Profile> profiles, List<SiteRule> rules, Network network,
                boolean useRust) throws Exception {
            this.device = device;
            this.rules = rules;
            this.network = network;
            this.useRust = useRust;
            mobile = profile.mobile;
            directUnavailable = false;
            stage = "";
            if (AppState.nativeBypass) {
                String token = NativePolicy.subscriptionToken(url);
                NativeBypassRetry.run(cooling -> startPrivate(url, token, profile.config, cooling),
                        this);
                sampler = new NativeSnapshotSampler();
                if (renewal.take(SystemClock.elapsedRealtime(), networkRevision, bridge.running(),
                        true, interactive())) {
                    AppState.log("native.renewal; result=taken; request=" + request);
                }
            }
            coordinator = new NativeCoordinator(this, new NativeApi(
                    TunnelService.this::nativeRequestNow, ProtectedImport.CLOCK),
                    ProtectedImport.CLOCK, url, device,
                    profile.nativeAutomatic, profile.config.toString(), Profiles.bootstrap(profiles),
                    AppState.nativeBypass);
            coordinator.prepare();
        }

        /**
         * One start of the private bypass: the protected runtime on the physical network, its
         * bootstrap fetched directly unless that is cooling down, its local channel, a carrier.
         */
        private void startPrivate(String url, String token, JSONObject config, boolean cooling)
                throws Exception {
            ProtectedBridge started = new ProtectedBridge(new CapturedPhysicalHost(
                    TunnelService.this, TunnelService.this, network,
                    () -> current(request) && network.equals(seen)));
            bridge = started;
            NetworkCapabilities capabilities = getSystemService(ConnectivityManager.class)
                    .getNetworkCapabilities(network);
            started.configureTransport(NativeTransportPolicy.tcpFirst(true, capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    ? "CELLULAR" : "WIFI"));
            String bootstrap = null;
            if (!cooling) {
                try {
                    bootstrap = new String(nativeRequestNow("bootstrap", null,
                            Collections.emptyMap(), 4096, null).body, StandardCharsets.UTF_8);
                } catch (NativePolicy.Failure unavailable) {
                    directUnavailable = true;
                }
            }
            if (bootstrap == null) bootstrap = started.control(new JSONObject().put("op", "bootstrap"));
            started.start(bootstrap, token, device);
            started.openBootstrap();
            if (startCsq(url, token, config)) return;
            // Else the carrier the bootstrap names, if any; the runtime alone carries the rest.
            JSONObject reply = new JSONObject(bootstrap);
            long now = System.currentTimeMillis() / 1000L;
            try {
                switch (reply.optString("format")) {
                    case "belsabex-bypass-bootstrap":
                        startWdtt(WdttCarrier.subscription(reply), url);
                        break;
                    case "belsabex-wdtt-carrier":
                        startWdtt(WdttCarrier.parse(reply, now), url);
                        break;
                    case "belsabex-rtc-carrier":
                        rtcCarrier = RtcCarrier.parse(reply, now);
                        RtcStartup.run(this);
                        break;
                    default:
                        break;
                }
            } catch (NativePolicy.Failure carrier) {
                throw new Exception((rtcCarrier == null ? "vpn.wdtt-" : "vpn.rtc-") + carrier.code);
            }
        }

        private boolean current(long attempt) {
            return AppState.connection.isCurrent(attempt);
        }

        @Override
        public void check() throws Exception {
            if (!current(request)) throw NativePolicy.error("cancelled");
        }

        @Override
        public boolean online() {
            return findPhysical(getSystemService(ConnectivityManager.class)) != null;
        }

        @Override
        public long networkRevision() {
            return networkRevision;
        }

        @Override
        public void apply(NativeRuntime.Plan plan, long generation) throws Exception {
            check();
            if (generation != networkRevision) throw NativePolicy.error("cancelled");
            JSONObject config = plan.build(tun.getFd(), getFilesDir().getPath(), rules);
            if (plan.active != null && csq != null) {
                config = CsqCarrier.chain(config, csq.ports(), csq.endpoint, csqControl);
            } else if (plan.active != null && wdtt != null) {
                config = WdttCarrier.chain(config, wdttCarrier.wireguard(wdtt.wireguard(),
                        wdtt.serverPort), wdtt.endpoint);
            } else if (plan.active != null && rtc != null) {
                config = RtcCarrier.chain(config, rtc.endpoint);
            }
            ProtectedBridge current = bridge;
            if (current == null) {
                if (!stop()) throw new Exception("vpn.cleanup-failed");
                start(config, useRust);
                return;
            }
            if (current.localCoreRunning() && !current.closeCoreFirst(CORE_STOP_MS)) {
                throw new Exception("vpn.cleanup-failed");
            }
            current.runCore(config);
        }

        @Override
        public void report(NativePolicy.Place place, NativePolicy.Route route, String event) {
            if (event.startsWith("native.bypass-")) {
                boolean available = event.equals("native.bypass-available");
                boolean persisted = !AppState.bypassMaintenance;
                AppState.bypassMaintenance = !available;
                // A new connection or a change from the persisted availability is journaled.
                if (!availability.report(request, available, persisted)) return;
            }
            AppState.log(event + "; request=" + request);
            if (place != null) {
                AppState.location = place.name;
                AppState.locationCountry = place.country;
                AppState.log(ConnectionEvidence.route(request, place.country, !route.ordinary()));
                AppState.publish();
            }
        }

        /** HTTPS checks through the tunnel until a health host answers or the time is up. */
        @Override
        public boolean verifyTraffic(long generation, long timeout) throws Exception {
            check();
            long end = SystemClock.elapsedRealtime() + timeout;
            HttpsProbeCancellation cancellation = new HttpsProbeCancellation(
                    () -> AppState.log("connection.probe; result=close-failed"));
            probes = cancellation;
            for (String host : RuntimeConfig.HEALTH_HOSTS) {
                long left = end - SystemClock.elapsedRealtime();
                if (left <= 0) break;
                try {
                    if (answers(host, (int) left, cancellation)) return true;
                } catch (IOException failed) {
                    AppState.log("native.traffic; result=" + ConnectionEvidence.reason(failed));
                }
            }
            return false;
        }

        @Override
        public boolean healthy() {
            return health.state() == RouteHealth.State.HEALTHY;
        }

        @Override
        public boolean privateCarrier() {
            return csq != null || wdtt != null || rtc != null;
        }

        @Override
        public boolean cancelled() {
            return !current(request);
        }

        @Override
        public long remainingMs() {
            return ConnectionDeadline.remaining(AppState.connectingAt,
                    SystemClock.elapsedRealtime(), mobile);
        }

        @Override
        public long remaining() {
            return remainingMs();
        }

        @Override
        public boolean directUnavailable() {
            return directUnavailable;
        }

        /** A failed start's runtime stops before the next. */
        @Override
        public boolean retire() {
            return closeNative();
        }

        @Override
        public void report(String diagnostic) {
            AppState.log(diagnostic + "; request=" + request);
        }

        @Override
        public RtcStartup.Attempt create() throws Exception {
            rtcCarrier.fresh(System.currentTimeMillis() / 1000L);
            rtc = OlcrtcBridge.create(rtcCarrier, device, protector::protect);
            return rtc;
        }

        @Override
        public void retry(int attempt, String message) {
            rtc = null;
            AppState.log("native.rtc-retry; attempt=" + attempt + "; code=" + message);
        }

        /**
         * The connected native mode's clock, on the worker: the coordinator's checks, traffic
         * recovery and relocation, and the bypass carrier's renewal before it expires.
         */
        void tick() {
            NativeCoordinator current = coordinator;
            try {
                if (current == null
                        || AppState.connection.phase() != ConnectionLifecycle.Phase.CONNECTED) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                boolean healthy = healthy();
                current.tick();
                relocation.sample(healthy, networkRevision);
                if (!healthy && current.recoverTraffic()) relocation.replaced();
                if (relocation.due(now, current.automatic(), current.quiet(), interactive())) {
                    relocation.searched(now);
                    String from = current.location();
                    NativeCoordinator.Relocation moved = current.relocate(relocation.excluded(now));
                    if (moved == NativeCoordinator.Relocation.MOVED) relocation.moved(from, now);
                    else if (moved == NativeCoordinator.Relocation.ROLLED_BACK) relocation.rolledBack();
                }
                ProtectedBridge carrier = bridge;
                if (carrier == null) return;
                if (expiry.beginRead(now)) expiry.observe(carrier.localDiagnostics(), now);
                long left = expiry.due(now);
                if (left < 0) return;
                if (!renewal.begin(now, networkRevision, carrier.running(), true, interactive(),
                        healthy)) {
                    if (expiry.declined(now)) AppState.log("native.renewal; result=declined");
                    return;
                }
                // The restore that follows starts the carrier anew; NativeRenewalRecovery keeps
                // the profile for it.
                expiry.requested();
                renewals.arm(networkRevision, profileId);
                AppState.log("native.renewal; result=begun; remaining-s=" + left);
                disconnect("private-renewal", false);
            } catch (Exception error) {
                if (current(request)) fail(AppState.safeError(error));
            } finally {
                ticking = false;
            }
        }

        /** A stop's cancellation: the request in flight and the bypass's runtime. */
        void cancel() {
            NativeHttp requests = http;
            if (requests != null) requests.cancel();
            ProtectedBridge current = bridge;
            if (current != null) current.cancel();
        }

        /** Ends the native mode, carriers first. False when the bypass's runtime did not stop. */
        boolean closeNative() {
            coordinator = null;
            if (csq != null) csq.stop();
            if (wdtt != null) wdtt.stop();
            csq = null;
            wdtt = null;
            boolean stopped = true;
            try {
                if (rtc != null) rtc.stop();
            } catch (Exception error) {
                stopped = false;
            }
            rtc = null;
            rtcCarrier = null;
            ProtectedBridge current = bridge;
            if (current == null) return stopped;
            current.closeCoreFirst(CORE_STOP_MS);
            try {
                current.stop();
                bridge = null;
            } catch (Exception error) {
                AppState.log("connection.bypass-stop; result=failed; stage="
                        + ConnectionEvidence.stopStage(error.getCause()));
                return false;
            }
            return stopped;
        }

        /** PostUpdateVpnRecovery's advice after a failed attempt, which the screen offers. */
        boolean postUpdateHint(Exception error, String code) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                return PostUpdateVpnRecovery.suggest(PostUpdateVpnRecovery.updatedSinceBoot(
                        Build.VERSION.SDK_INT, info.firstInstallTime, info.lastUpdateTime,
                        System.currentTimeMillis(), SystemClock.elapsedRealtime()),
                        AppState.connectedAt == 0, coordinator != null,
                        PostUpdateVpnRecovery.tcpTimeout(stage, error),
                        coordinator != null && coordinator.trafficVerified(), code);
            } catch (PackageManager.NameNotFoundException missing) {
                return false;
            }
        }
    }
}
