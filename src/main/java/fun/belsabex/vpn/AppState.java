package fun.belsabex.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.service.quicksettings.TileService;

import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.core.DiagnosticHistory;
import fun.belsabex.vpn.core.RouteHealth;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * Process-wide state that the service publishes and the screens poll, plus the diagnostic journal.
 * Fields are volatile because they are written off the main thread and read on it.
 */
final class AppState {
    static final ConnectionLifecycle connection = new ConnectionLifecycle();
    /** An error code, "" for none; never null. */
    static volatile String error = "";
    static volatile boolean bypassMaintenance;
    static volatile RouteHealth.State routeHealth = RouteHealth.State.CHECKING;
    /** elapsedRealtime in ms, 0 while unset. */
    static volatile long connectedAt;
    static volatile long connectingAt;
    static volatile String location = "";
    static volatile boolean mobileLocation;
    static volatile String locationCountry;
    static volatile boolean nativeBypass;
    static volatile boolean restoring;
    static volatile boolean postUpdateNetworkHint;
    static volatile Set<String> appliedExclusions = Collections.emptySet();
    static volatile String appliedApplicationMode = "";
    /** The app's own probes in flight, so a traffic check can tell them from the user's. */
    static final AtomicInteger ownRequests = new AtomicInteger();

    /**
     * Codes the app raises itself; any other message may carry addresses or server text and is
     * never shown or logged.
     */
    private static final Pattern CODE = Pattern.compile(
            "(?:vpn|native|subscription|configuration|storage|site|update)\\.[a-z0-9.-]{1,64}");
    private static final String UNKNOWN = "error.unknown";

    private static final ScheduledExecutorService flusher =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "BelsaBex-journal");
                thread.setDaemon(true);
                return thread;
            });
    /** Events logged before startHistory, replayed into the journal once it exists. */
    private static final List<DiagnosticHistory.Event> early = new ArrayList<>();
    private static volatile DiagnosticHistory history;
    private static volatile Context application;

    private AppState() {
    }

    static void log(String text) {
        // Stamped like the journal header, the form DiagnosticContext parses.
        DiagnosticHistory.Event event = DiagnosticHistory.event("["
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date())
                + "] ", text);
        DiagnosticHistory journal;
        synchronized (early) {
            journal = history;
            if (journal == null) {
                if (early.size() < 256) early.add(event);
                return;
            }
        }
        journal.append(event);
    }

    /**
     * Opens this run's journal; constructing it rotates the earlier runs into previousLogs().
     * Appends are flushed at most FLUSH_DELAY_MS later, or sooner through flushJournal().
     */
    static void startHistory(Context context) {
        application = context.getApplicationContext();
        DiagnosticHistory previous = history;
        if (previous != null) previous.flush();
        DiagnosticHistory journal = new DiagnosticHistory(
                new File(context.getNoBackupFilesDir(), "diagnostics"),
                "BelsaBex Android 1.0.43 (93); Android " + Build.VERSION.RELEASE
                        + "; sdk=" + Build.VERSION.SDK_INT,
                (delayMs, task) -> flusher.schedule(task, delayMs, TimeUnit.MILLISECONDS));
        synchronized (early) {
            for (DiagnosticHistory.Event event : early) journal.append(event);
            early.clear();
            history = journal;
        }
    }

    static void flushJournal() {
        DiagnosticHistory journal = history;
        if (journal != null) journal.flush();
    }

    /** Earlier runs, newest first; line 1 of each is its header. */
    static List<String> previousLogs() {
        DiagnosticHistory journal = history;
        return journal == null ? Collections.emptyList() : journal.previous;
    }

    static String diagnostics() {
        DiagnosticHistory journal = history;
        return journal == null ? "" : journal.snapshot();
    }

    static String safeError(Exception exception) {
        String message = exception == null ? null : exception.getMessage();
        return message != null && CODE.matcher(message).matches() ? message : UNKNOWN;
    }

    /** As safeError, with network failures named by kind for the subscription screens. */
    static String subscriptionError(Exception exception) {
        String code = safeError(exception);
        if (!UNKNOWN.equals(code)) return code;
        if (exception instanceof UnknownHostException) return "subscription.dns";
        if (exception instanceof SSLException) return "subscription.tls";
        if (exception instanceof SocketTimeoutException) return "subscription.timeout";
        if (exception instanceof IOException) return "subscription.network";
        return code;
    }

    /** Asks the system to refresh the quick-settings tile, which then reads the phase again. */
    static void publish() {
        Context context = application;
        if (context != null) {
            TileService.requestListeningState(context, new ComponentName(context, VpnTileService.class));
        }
    }

    static void ownRequestStarted() {
        ownRequests.incrementAndGet();
    }

    static void ownRequestEnded() {
        ownRequests.decrementAndGet();
    }
}
