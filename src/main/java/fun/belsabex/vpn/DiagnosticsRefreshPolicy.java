/*
 * Throttles and serialises diagnostic refreshes. begin starts a run at most once per 30 seconds
 * and never while one is running. invalidate bumps a generation counter and clears the throttle.
 * finish reports whether the run saw no invalidation and whether an invalidation during it asks
 * for a rerun. All access is synchronized.
 */
package fun.belsabex.vpn;

final class DiagnosticsRefreshPolicy {
    static final long MIN_INTERVAL_MS = 30_000L;

    private long lastStarted = -1L;
    private boolean running;
    private boolean queued;
    private boolean completed;
    private long generation;
    private long runningGeneration;

    synchronized boolean begin(long now) {
        // A clock that moved backwards (now below lastStarted) is not throttled.
        if (now < 0 || running || (lastStarted >= 0
                && now >= lastStarted && now - lastStarted < MIN_INTERVAL_MS)) {
            return false;
        }
        running = true;
        completed = false;
        runningGeneration = generation;
        lastStarted = now;
        return true;
    }

    synchronized void invalidate() {
        generation++;
        completed = false;
        lastStarted = -1L;
        if (running) queued = true;
    }

    synchronized long generation() { return generation; }
    synchronized boolean current(long token) { return token == generation; }

    synchronized boolean finish() {
        running = false;
        // A run counts as completed only if no invalidate happened while it ran.
        completed = runningGeneration == generation;
        boolean rerun = queued;
        queued = false;
        return rerun;
    }

    synchronized boolean running() { return running; }
    synchronized boolean completed() { return completed; }
}
