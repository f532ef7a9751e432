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
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import fun.belsabex.vpn.core.ApplicationRouting;
import fun.belsabex.vpn.core.ConnectionDeadline;
import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.core.RouteHealth;
import fun.belsabex.vpn.core.SiteRule;
import fun.belsabex.vpn.platform.AndroidSocketProtector;
import fun.belsabex.vpn.platform.LocationCatalog;
import fun.belsabex.vpn.platform.NativePolicy;
import fun.belsabex.vpn.platform.PhysicalNetworkSelection;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.RuntimeConfig;
import fun.belsabex.vpn.platform.RustCoreConfig;
import fun.belsabex.vpn.platform.RustFallback;
import fun.belsabex.vpn.platform.SecureStore;
import fun.belsabex.vpn.platform.SiteRouting;
import fun.belsabex.vpn.platform.SubscriptionNetworks;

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
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import renreNo.RenreNo;

/**
 * The app's VPN service. START connects the profile it names, STOP, a revoke or the service's end
 * disconnects. Only this class moves AppState.connection; one worker thread runs each attempt and
 * its cleanup in turn, so a cleanup always follows the attempt it ends.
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

    private static volatile TunnelService instance;
    /**
     * The last physical network chosen. PhysicalNetworkSelection keeps it while it stays
     * eligible, so callers that compare two answers with equals see the same network.
     */
    private static volatile Network physical;
    /**
     * Counts the physical networks a connection started on.
     */
    private static volatile long networkRevision;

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

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        protector = new AndroidSocketProtector(this);
        fallback = new RustFallback(new RustFallbackPreferences(
                getSharedPreferences(RustFallbackPreferences.FILE, MODE_PRIVATE)),
                System::currentTimeMillis, AppState::log);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (STOP.equals(action)) {
            if (running()) disconnect("user", false);
            else if (idle()) stopSelf();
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
        String profileId = intent.getStringExtra("profile");
        long token;
        try {
            token = AppState.connection.begin(profileId);
        } catch (RuntimeException busy) {
            AppState.log("connection.start-refused; phase=" + phase(AppState.connection.phase()));
            finish();
            return START_NOT_STICKY;
        }
        request = token;
        AppState.error = "";
        AppState.connectingAt = SystemClock.elapsedRealtime();
        AppState.connectedAt = 0;
        AppState.routeHealth = RouteHealth.State.CHECKING;
        AppState.log("connection.start; request=" + token);
        AppState.publish();
        boolean granted = VpnService.prepare(this) == null;
        AppState.connection.permissionResult(token, granted);
        if (!granted) {
            AppState.error = "vpn.permission";
            AppState.log("connection.stop-failure; request=" + token + "; code=vpn.permission");
            AppState.publish();
            finish();
            return START_NOT_STICKY;
        }
        worker.execute(() -> connect(token, profileId));
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        if (running()) disconnect("revoke", false);
    }

    @Override
    public void onDestroy() {
        if (running()) disconnect("destroy", false);
        if (instance == this) instance = null;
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
            AppState.connectedAt = SystemClock.elapsedRealtime();
            AppState.routeHealth = RouteHealth.State.HEALTHY;
            AppState.log(ConnectionEvidence.route(token, AppState.locationCountry, false));
            notifyState();
            AppState.publish();
        } catch (Exception error) {
            // A stop that overtook this attempt has its own cleanup queued behind it.
            if (!AppState.connection.isCurrent(token)) return;
            String code = AppState.safeError(error);
            AppState.error = code;
            disconnect("failure", true);
            AppState.log("connection.stop-failure; request=" + token + "; code=" + code);
        }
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
                HttpURLConnection probe = (HttpURLConnection)
                        new URL("https://" + host + "/generate_204").openConnection();
                if (!AppState.connection.isCurrent(token) || !cancellation.attach(probe)) {
                    return false;
                }
                try {
                    probe.setConnectTimeout(ConnectionDeadline.socketTimeout(remaining));
                    probe.setReadTimeout(ConnectionDeadline.socketTimeout(remaining));
                    probe.setInstanceFollowRedirects(false);
                    probe.setUseCaches(false);
                    routing = probe.getResponseCode() == 204;
                    dns = true;
                } catch (UnknownHostException unresolved) {
                    AppState.log("connection.probe; result=dns");
                } catch (IOException failed) {
                    // The name resolved, or no connection would have been tried.
                    dns = true;
                    AppState.log("connection.probe; result="
                            + ConnectionEvidence.reason(failed));
                } finally {
                    cancellation.finish(probe);
                }
                if (routing) break;
            }
            if (!routing) Thread.sleep(500L);
        }
        return AppState.connection.verified(token, routing, dns);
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
        worker.execute(() -> cleanup(token, failed));
    }

    private void cleanup(long token, boolean failed) {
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
            AppState.error = "vpn.cleanup-failed";
            AppState.log("connection.stop-failure; request=" + request
                    + "; code=vpn.cleanup-failed");
        }
        AppState.connection.cleanupFinished(token, closed, true, failed || !stopped || !closed);
        AppState.connectedAt = 0;
        AppState.location = "";
        AppState.publish();
        main.post(this::finish);
    }

    /** Ends the service unless a new attempt began meanwhile; runs on the main thread. */
    private void finish() {
        if (!idle()) return;
        stopForeground(true);
        stopSelf();
    }

    private void foreground() {
        Notification notification = notification();
        if (Build.VERSION.SDK_INT >= 29) {
            ApiModelHelpers.startForeground(this, NOTIFICATION, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(NOTIFICATION, notification);
        }
    }

    private void notifyState() {
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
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
        if (service != null && running()) service.notifyState();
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
