package fun.belsabex.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import fun.belsabex.vpn.core.ConnectionDeadline;
import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.core.RouteHealth;
import fun.belsabex.vpn.core.SiteRule;
import fun.belsabex.vpn.platform.AndroidSocketProtector;
import fun.belsabex.vpn.platform.AutoReconnect;
import fun.belsabex.vpn.platform.EnergyCounters;
import fun.belsabex.vpn.platform.LocationCatalog;
import fun.belsabex.vpn.platform.NativePolicy;
import fun.belsabex.vpn.platform.NetworkHandoff;
import fun.belsabex.vpn.platform.NotificationUpdates;
import fun.belsabex.vpn.platform.PhysicalNetworkSelection;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.RuntimeConfig;
import fun.belsabex.vpn.platform.RustCoreConfig;
import fun.belsabex.vpn.platform.RustFallback;
import fun.belsabex.vpn.platform.SecureStore;
import fun.belsabex.vpn.platform.SiteRouting;
import fun.belsabex.vpn.platform.SleepWatch;
import fun.belsabex.vpn.platform.SubscriptionNetworks;
import fun.belsabex.vpn.platform.TrafficHealth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
            if (saved.has("body")) {
                for (Profiles.Profile item : Profiles.display(
                        Profiles.parse(saved.getString("body")), saved.optString("url"))) {
                    if (item.id.equals(profileId)) profile = item;
                }
            }
            if (profile == null) throw new Exception("vpn.profile");
            List<SiteRule> rules = store.siteRules();
            ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
            Network network = findPhysical(connectivity);
            if (network == null) throw new Exception("vpn.offline");
            long revision = ++networkRevision;
            joined = seen = network;
            AppState.log(NetworkEvidence.snapshot(this, connectivity, network, null)
                    + "; request=" + token + "; reason=connect-start");
            SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
            String mode = settings.getString("appRoutingMode", ApplicationRouting.BYPASS);
            Set<String> selected = new HashSet<>(
                    settings.getStringSet("excludedApps", Collections.emptySet()));
            boolean rust = controller.rust();
            // The private bypass and the native backend come with the native mode, so both are
            // reported off here.
            AppState.log(ConnectionEvidence.context(token, profile.nativeAutomatic, profile.emoji,
                    settings.getBoolean("bypassEnabled", false)
                            && NativePolicy.supportedURL(saved.optString("url")),
                    false, false, null, revision, rules.size(), mode, selected.size(), rust));
            AppState.location = profile.name;
            AppState.mobileLocation = profile.mobile;
            AppState.locationCountry = LocationCatalog.countryCode(profile.emoji);
            tun = builder(mode, selected).establish();
            if (tun == null) throw new Exception("vpn.permission");
            AppState.appliedExclusions = selected;
            AppState.appliedApplicationMode = mode;
            // The site rules go right after the three rules RuntimeConfig puts first: the DNS
            // hijack, the backup DNS and the health probes.
            controller.start(SiteRouting.apply(RuntimeConfig.build(profile.config, tun.getFd(),
                    getFilesDir().getPath()), rules, 3), rust);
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
            AppState.log(ConnectionEvidence.route(token, AppState.locationCountry, false));
            NetworkPathDiagnostics.refreshAutomatically("connected");
            notifyState();
            AppState.publish();
        } catch (Exception error) {
            // A stop that overtook this attempt has its own cleanup queued behind it.
            if (!AppState.connection.isCurrent(token)) return;
            fail(AppState.safeError(error));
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
        // AutoReconnect's code for the stop: the error of a failure, else the reason.
        String code = failed ? AppState.error : "revoke".equals(reason) ? "permission-revoked"
                : "destroy".equals(reason) ? "service-destroyed" : reason;
        worker.execute(() -> cleanup(token, failed, code));
    }

    private void cleanup(long token, boolean failed, String code) {
        CoreSockets.Sweep sweep = CoreSockets.sweep();
        boolean stopped = controller.stop();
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
        // time; a final code ends that.
        AppState.restoring = reconnect.schedule(code,
                findPhysical(getSystemService(ConnectivityManager.class)) != null,
                SystemClock.elapsedRealtime()) >= 0;
        AppState.publish();
        main.post(this::finish);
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
        if (Build.VERSION.SDK_INT >= 29) {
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
        Context text = createConfigurationContext(configuration);
        getSystemService(NotificationManager.class).createNotificationChannel(
                ApiModelHelpers.createChannel(CHANNEL, english ? "VPN connection"
                        : "VPN-подключение", NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle(text.getString(connected ? R.string.connected : R.string.connecting))
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, text.getString(R.string.disconnect), PendingIntent.getService(this, 1,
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
     * Runs the engine: the Go core through CoreBridge, or the Rust core while RustFallback has
     * not downgraded the device and the library loads. Used on the worker thread only.
     */
    private final class NativeController {
        private boolean go;
        private boolean rust;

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
    }
}
