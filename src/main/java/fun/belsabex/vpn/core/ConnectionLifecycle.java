/*
 * Runs a synchronized state machine for one connection attempt. begin and requestStop each
 * increment a generation counter and return it as a token. Every other step needs that token and
 * the expected phase, or it returns false without changing state, so callbacks from a superseded
 * attempt cannot move the phase. Steps run in the order begin, permissionResult, tunnelReady,
 * verified, then requestStop and cleanupFinished.
 */
package fun.belsabex.vpn.core;

/** Connection phase and generation gate; calls with a stale generation token are ignored. */
public final class ConnectionLifecycle {
    public enum Phase {
        IDLE, AWAITING_PERMISSION, STARTING, VERIFYING, CONNECTED, STOPPING, FAILED
    }

    private Phase phase = Phase.IDLE;
    private String profileId;
    private long generation;

    public synchronized Phase phase() {
        return phase;
    }

    public synchronized String profileId() {
        return profileId;
    }

    public synchronized boolean isCurrent(long token) {
        return token == generation;
    }

    public synchronized long begin(String selectedProfileId) {
        // Only IDLE or FAILED allow a new attempt, so a failure does not block a retry.
        if (phase != Phase.IDLE && phase != Phase.FAILED) {
            throw new IllegalStateException("connection.busy");
        }
        if (selectedProfileId == null || selectedProfileId.trim().isEmpty()) {
            throw new IllegalArgumentException("connection.profile");
        }
        profileId = selectedProfileId;
        phase = Phase.AWAITING_PERMISSION;
        return ++generation;
    }

    public synchronized boolean permissionResult(long token, boolean granted) {
        if (token != generation || phase != Phase.AWAITING_PERMISSION) return false;
        phase = granted ? Phase.STARTING : Phase.IDLE;
        if (!granted) profileId = null;
        return true;
    }

    public synchronized boolean tunnelReady(long token, boolean up, boolean routesReady) {
        if (token != generation || phase != Phase.STARTING) return false;
        // A tunnel that is not up or lacks routes stays in STARTING, so the same token can report
        // again.
        if (!up || !routesReady) return false;
        phase = Phase.VERIFYING;
        return true;
    }

    /** Both the routing and the DNS check must pass. */
    public synchronized boolean verified(long token, boolean routingHealthy, boolean dnsHealthy) {
        if (token != generation || phase != Phase.VERIFYING || !routingHealthy || !dnsHealthy) {
            return false;
        }
        phase = Phase.CONNECTED;
        return true;
    }

    /**
     * Accepted from any phase; the new generation makes all pending start and verification
     * callbacks stale.
     */
    public synchronized long requestStop() {
        phase = Phase.STOPPING;
        return ++generation;
    }

    public synchronized boolean cleanupFinished(
            long token, boolean tunAlreadyClosed, boolean routeRemoveSubmittedOrRejected,
            boolean failed) {
        // Leaves STOPPING only once the tunnel is closed and route removal was submitted or
        // rejected.
        if (token != generation || phase != Phase.STOPPING
                || !tunAlreadyClosed || !routeRemoveSubmittedOrRejected) return false;
        phase = failed ? Phase.FAILED : Phase.IDLE;
        profileId = null;
        return true;
    }
}
