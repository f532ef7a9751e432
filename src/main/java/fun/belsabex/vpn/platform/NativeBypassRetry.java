/*
 * Runs a connection start and retries it after a Failure that permits allows, up to three attempts
 * in total. Before each retry the host must not be cancelled, must agree to retire the failed
 * attempt and must pass check; any exception other than Failure propagates at once. directCooling
 * tells the next start whether to skip direct bootstrap, and each retry is reported as a
 * diagnostic line.
 */
package fun.belsabex.vpn.platform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Retry accounting for bypass connection attempts. */
public final class NativeBypassRetry {
    public static final int MAX_ATTEMPTS = 3;
    public static final long MIN_REMAINING_MS = 20_000;

    private static final Set<String> TRANSPORT_STAGES = new HashSet<>(Arrays.asList(
            "provider-auth", "provider-preview", "provider-token", "provider-login",
            "provider-join", "relay-allocation", "dtls", "control-reply", "admission",
            "config-reply", "keepalive"));
    private static final Set<String> GENERIC_STAGES = new HashSet<>(Arrays.asList(
            "control", "paid-start"));

    private NativeBypassRetry() {}

    public interface Host {
        boolean cancelled();
        long remainingMs();
        void check() throws Exception;
        boolean directUnavailable();
        boolean retire();
        void report(String diagnostic);
    }

    public interface Start {
        void run(boolean directCooling) throws Exception;
    }

    public static class Failure extends Exception {
        public final String stage, reason;

        public Failure(String stage, String reason) {
            super("vpn.private-unavailable");
            this.stage = stage;
            this.reason = reason;
        }
    }

    /**
     * Retries are only granted on attempts 1 and 2 with at least 20 seconds left. Example: stage
     * dtls, reason timeout, attempt 2 and 25_000 ms remaining give true; 19_999 ms give false.
     * relay-allocation with reason unknown is retried after the first attempt only.
     */
    public static boolean permits(String stage, String reason, int attempt,
                                  long remainingMs) {
        if (stage == null || reason == null || attempt < 1 || attempt >= MAX_ATTEMPTS
                || remainingMs < MIN_REMAINING_MS) return false;
        if (stage.equals("relay-allocation") && reason.equals("unknown")) return attempt == 1;
        if (TRANSPORT_STAGES.contains(stage)) {
            return reason.equals("timeout") || reason.equals("transport");
        }
        return GENERIC_STAGES.contains(stage) && reason.equals("timeout");
    }

    public static void run(Start start, Host host) throws Exception {
        boolean directCooling = false;
        int attempt = 1;
        while (true) {
            try {
                start.run(directCooling);
                return;
            } catch (Failure failure) {
                if (host.cancelled()
                        || !permits(failure.stage, failure.reason, attempt,
                                host.remainingMs()) || !host.retire()) {
                    throw failure;
                }
                // May throw to abort before the next attempt starts.
                host.check();
                // Skipping alternates while direct stays unavailable: attempt 2 skips direct
                // bootstrap and attempt 3 tries it first again.
                directCooling = host.directUnavailable() && !directCooling;
                attempt++;
                host.report("connection.bypass-retry; attempt=" + attempt
                        + "; stage=" + failure.stage + "; reason=" + failure.reason
                        + "; direct-bootstrap=" + (directCooling ? "skipped" : "first"));
            }
        }
    }
}
