package fun.belsabex.vpn.platform;

import java.util.Objects;

/**
 * Tracks a pending network handoff and decides what to do after the tunnel joins a network.
 */
public final class NetworkHandoff {
    /** Longest time to wait after the handoff was requested. */
    public static final long WAIT_MS = 15_000L;

    /** How long a replacement network must stay available before a restart. */
    public static final long SETTLE_MS = 2_000L;

    /** Grace period after the first join before giving up. */
    public static final long LATE_JOIN_MS = 3_000L;

    public enum Action { FINISH, WAIT, RESTART, OFFLINE }

    private long requestedAt = -1;
    private long availableAt = -1;
    private long joinedAt = -1;
    private Object candidate;

    public synchronized void request(long now) {
        // Only the first request sets the start, so repeated requests never push back the WAIT_MS
        // deadline.
        if (requestedAt < 0) requestedAt = now;
    }

    public synchronized void cancel() {
        requestedAt = availableAt = joinedAt = -1;
        candidate = null;
    }

    public synchronized boolean pending() {
        return requestedAt >= 0;
    }

    public synchronized void observe(long now, Object network) {
        // Networks seen while no handoff is pending are ignored.
        if (requestedAt < 0) return;
        if (!Objects.equals(candidate, network)) {
            candidate = network;
            // The time resets only when the network changes, so SETTLE_MS counts from when it was
            // first seen; null clears it.
            availableAt = network == null ? -1 : now;
        }
    }

    public synchronized Action afterJoin(
            long now,
            boolean running,
            boolean interactive,
            boolean committed,
            boolean restartable) {
        if (requestedAt < 0 || !running || !interactive || !committed) return Action.FINISH;
        // A join from before the request cannot reflect the handoff.
        if (now < requestedAt) return Action.OFFLINE;
        // Set on the first join and kept until cancel, so LATE_JOIN_MS runs from that join.
        if (joinedAt < 0) joinedAt = now;
        // Example: requested at 0 and first joined at 14,000, the deadline is max(15,000, 17,000)
        // = 17,000.
        if (now >= Math.max(requestedAt + WAIT_MS, joinedAt + LATE_JOIN_MS)) return Action.OFFLINE;
        // now >= availableAt keeps a clock reading earlier than the observation from counting as
        // settled.
        if (restartable && candidate != null
                && availableAt >= 0 && now >= availableAt && now - availableAt >= SETTLE_MS) {
            return Action.RESTART;
        }
        return Action.WAIT;
    }
}
