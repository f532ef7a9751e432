/*
 * Decides whether and when to restart a dropped connection. Callers report connection events
 * through connected, lost, end and userStart, failure codes through schedule, and network
 * availability through network, then poll step with the current time. schedule classifies the code
 * as final or transient, counts the attempt and sets a jittered due time from the attempt number
 * and outage length. readyAt can push that time past a recent network change. Every public method
 * is synchronized on the instance, so these calls may come from different threads.
 */
package fun.belsabex.vpn.platform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class AutoReconnect {
    /**
     * Supplies the jitter factor, which is expected in [0, 1]; schedule clamps any other value.
     */
    public interface Random {
        double next();
    }

    /**
     * NONE means no retry is pending, HOLD means one is pending while offline, WAIT means it is
     * not yet ready, and START means reconnect now, which consumes the pending retry.
     */
    public enum Step {NONE, HOLD, WAIT, START}

    public static final long STABLE_MS = 180_000L;
    public static final long SETTLE_MS = 1_000L;
    public static final long RATE_LIMITED_MIN_MS = 60_000L;
    public static final double SPREAD = 0.2d;
    public static final long STEADY_MS = 60_000L;
    public static final long LATE_MS = 300_000L;
    /**
     * Once an outage has lasted 30 minutes, every delay becomes LATE_MS whatever the attempt
     * number.
     */
    public static final long LATE_AFTER_MS = 30 * 60_000L;
    /**
     * Sentinel for changedAt, meaning no network change has been seen since the last schedule.
     */
    private static final long NEVER = Long.MIN_VALUE;
    /**
     * Delays for attempts 1 to 4; later attempts use STEADY_MS.
     */
    private static final long[] FIRST_MS = {
            5_000L,
            10_000L,
            20_000L,
            40_000L
    };
    /**
     * Codes that end reconnection; each is matched both as given and with a leading "native."
     * removed.
     */
    private static final Set<String> FINAL = new HashSet<>(Arrays.asList(
            "revoked",
            "unauthorized",
            "update-required",
            "bypass-maintenance",
            "vpn.profile",
            "vpn.cleanup-failed",
            "vpn.foreground",
            "vpn.rtc-subscription-required",
            "vpn.wdtt-subscription-required",
            "vpn.wdtt-binary",
            "vpn.wdtt-format",
            "user",
            "notification",
            "permission-revoked",
            "service-destroyed"
    ));
    /**
     * Prefixes are matched only against the unstripped code.
     */
    private static final String[] FINAL_PREFIXES = {
            "vpn.permission",
            "subscription.",
            "configuration.",
            "storage.",
            "site."
    };

    private final Random random;
    private boolean connected;
    private boolean pending;
    private boolean online = true;
    private int attempt;
    private long dueAt;
    /**
     * -1 means no outage start is recorded; the outage length is measured from here.
     */
    private long lostAt = -1L;
    private long changedAt = NEVER;
    private long connectedAt = -1L;

    public AutoReconnect(Random random) {
        this.random = random;
    }

    /**
     * Null or empty codes count as transient; for example, "native.revoked" is stripped to
     * "revoked" and is final.
     */
    public static boolean transientFailure(String code) {
        if (code == null || code.isEmpty()) {
            return true;
        }
        // 7 is the length of "native.".
        String shortCode = code.startsWith("native.") ? code.substring(7) : code;
        if (FINAL.contains(code) || FINAL.contains(shortCode)) {
            return false;
        }
        if (SubscriptionClient.restricted(shortCode)) {
            return false;
        }
        for (String prefix : FINAL_PREFIXES) {
            if (code.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    static boolean rateLimited(String code) {
        return "native.rate-limited".equals(code) || "rate-limited".equals(code);
    }

    /**
     * For example, attempt 3 after a two-minute outage gives 20_000, attempt 6 gives 60_000,
     * attempt 0 gives STEADY_MS, and any attempt after 30 minutes gives 300_000.
     */
    public static long baseDelay(int attempt, long outageMs) {
        if (outageMs >= LATE_AFTER_MS) {
            return LATE_MS;
        }
        if (attempt < 1 || attempt > FIRST_MS.length) {
            return STEADY_MS;
        }
        return FIRST_MS[attempt - 1];
    }

    /**
     * Clears the cycle and makes the instance ineligible, so schedule returns -1 until a
     * connection is reported.
     */
    public synchronized void userStart() {
        connected = false;
        clear();
    }

    /**
     * Unlike connected(long), clears the whole retry cycle at once; returns whether one was
     * running.
     */
    public synchronized boolean connected() {
        boolean wasAttempting = attempt > 0;
        connected = true;
        clear();
        return wasAttempting;
    }

    /**
     * Keeps attempt and lostAt, so a quick drop continues the backoff; stable clears them later.
     */
    public synchronized boolean connected(long now) {
        connected = true;
        pending = false;
        online = true;
        changedAt = NEVER;
        connectedAt = now;
        return attempt > 0;
    }

    /**
     * Example: connectedAt 1_000 and now 181_000 gives 180_000 ms, which reaches STABLE_MS, so the
     * cycle is cleared.
     */
    public synchronized boolean stable(long now) {
        if (connected && connectedAt >= 0L
                && now - connectedAt >= STABLE_MS) {
            boolean reset = attempt > 0;
            clear();
            return reset;
        }
        return false;
    }

    public synchronized void lost(long now) {
        if (connected) {
            // Runs first so a connection that held for STABLE_MS resets the cycle and lostAt
            // before the new outage is timed.
            stable(now);
            if (lostAt < 0L) {
                lostAt = now;
            }
        }
        // Stops stable from firing until connected(now) runs again.
        connectedAt = -1L;
    }

    public synchronized boolean end() {
        boolean wasAttempting = attempt > 0;
        connected = false;
        clear();
        return wasAttempting;
    }

    public synchronized long schedule(String code, boolean active, long now) {
        if (!connected) {
            return -1L;
        }
        // A final code ends eligibility, so later schedule calls also return -1.
        if (!transientFailure(code)) {
            connected = false;
            clear();
            return -1L;
        }
        attempt++;
        if (lostAt < 0L) {
            lostAt = now;
        }
        // Clamp to [0, 1]; NaN counts as 0.
        double factor = random.next();
        // The negated comparison catches NaN as well as negative values.
        if (!(factor >= 0d)) {
            factor = 0d;
        }
        factor = Math.min(1d, factor);
        long base = baseDelay(attempt, now - lostAt);
        // The multiplier spans 0.8 to 1.2; base 10_000 gives 8_000 at factor 0, 10_000 at 0.5 and
        // 12_000 at 1.
        long delay = Math.round(base * (1d - SPREAD + 2d * SPREAD * factor));
        if (rateLimited(code)) {
            // For example, a rate-limited first attempt of at most 6_000 ms is raised to 60_000.
            delay = Math.max(delay, RATE_LIMITED_MIN_MS);
        }
        dueAt = now + delay;
        pending = true;
        online = active;
        // Drops older network changes, so the settle delay counts only changes made after this
        // schedule.
        changedAt = NEVER;
        return delay;
    }

    public synchronized void network(boolean active, long now) {
        online = active;
        // Example: with dueAt 5_000 and a change at 4_500, readyAt becomes 5_500.
        changedAt = now;
    }

    public synchronized Step step(long now) {
        if (!pending) {
            return Step.NONE;
        }
        if (!online) {
            return Step.HOLD;
        }
        if (now < readyAt()) {
            return Step.WAIT;
        }
        // START is returned once; later polls return NONE until the next schedule.
        pending = false;
        return Step.START;
    }

    public synchronized long remaining(long now) {
        return pending ? Math.max(0L, readyAt() - now) : 0L;
    }

    public synchronized int attempt() {
        return attempt;
    }

    public synchronized boolean running() {
        return attempt > 0;
    }

    public synchronized boolean waiting() {
        return pending;
    }

    public synchronized boolean eligible() {
        return connected;
    }

    private long readyAt() {
        return changedAt == NEVER ? dueAt : Math.max(dueAt, changedAt + SETTLE_MS);
    }

    /**
     * Leaves connected untouched; each caller sets it itself.
     */
    private void clear() {
        attempt = 0;
        pending = false;
        lostAt = -1L;
        online = true;
        changedAt = NEVER;
        connectedAt = -1L;
    }
}
