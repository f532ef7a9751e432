/*
 * Tracks route health from probe results. State starts at CHECKING, turns HEALTHY on success, and
 * turns DEGRADED at the third failure; the failure count is capped at 3. reset and any network
 * change bump revision, clear failures and set a new state, so accepts rejects results that carry
 * an older revision. Probes are allowed only while the network is available and not blocked.
 */
package fun.belsabex.vpn.core;

public final class RouteHealth {
    public enum State { CHECKING, HEALTHY, DEGRADED, OFFLINE, BLOCKED }

    private State state = State.CHECKING;
    private int failures;
    private boolean available = true;
    private boolean blocked;
    private long revision;

    public synchronized State state() { return state; }
    public synchronized int failures() { return failures; }
    public synchronized long revision() { return revision; }
    public synchronized boolean probesAllowed() { return available && !blocked; }
    public synchronized boolean accepts(long revision) {
        return revision == this.revision && probesAllowed();
    }

    public synchronized void reset() {
        state = State.CHECKING;
        failures = 0;
        available = true;
        blocked = false;
        revision++;
    }

    public synchronized void network(boolean value) {
        network(value, false);
    }

    /**
     * A browser block counts only while the network is available: network(false, true) gives
     * OFFLINE, not BLOCKED. Unchanged inputs return early and keep the revision.
     */
    public synchronized void network(boolean value, boolean browserBlocked) {
        boolean combined = value && browserBlocked;
        if (available == value && blocked == combined) return;
        available = value;
        blocked = combined;
        revision++;
        failures = 0;
        state = !value ? State.OFFLINE
            : combined ? State.BLOCKED : State.CHECKING;
    }

    /**
     * Uses the current revision, so it is dropped only when probes are not allowed.
     */
    public synchronized void result(boolean healthy) {
        result(healthy, revision);
    }

    public synchronized boolean result(boolean healthy, long revision) {
        if (!accepts(revision)) return false;
        if (healthy) {
            state = State.HEALTHY;
            failures = 0;
        } else {
            failures = Math.min(3, failures + 1);
            if (failures == 3) state = State.DEGRADED;
        }
        return true;
    }
}
