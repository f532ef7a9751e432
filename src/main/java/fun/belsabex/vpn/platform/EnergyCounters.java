/*
 * Counts energy-relevant events under one lock and turns them into a log line once per period.
 */
package fun.belsabex.vpn.platform;

public final class EnergyCounters {
    public static final long PERIOD_MS = 60L * 60_000L;
    private int proofs;
    private int sessions;
    private int healthActive;
    private int healthPassive;
    private int recoveries;
    private int coreRestarts;
    private long since;
    private long sleptAtStart;
    private boolean started;

    public synchronized void proof() { proofs++; }
    public synchronized void session() { sessions++; }
    public synchronized void healthActive() { healthActive++; }
    public synchronized void healthPassive() { healthPassive++; }
    public synchronized void recovery() { recoveries++; }
    public synchronized void coreRestart() { coreRestarts++; }

    /** Returns a fixed-kind log line once an hour, then resets all counters. */
    public synchronized String summary(long now, long slept) {
        // The first call only opens the period: it records now and the slept total as baselines
        // and returns null.
        if (!started) {
            started = true;
            since = now;
            sleptAtStart = slept;
            return null;
        }
        // For example, with since at 0, now 3,599,999 returns null, while now 3,600,000 emits the
        // line and restarts the period from now.
        if (now - since < PERIOD_MS) return null;
        // slept is a running total; the line reports its growth since the baseline, clamped at 0
        // if the total went down.
        String line = "energy.summary; proofs=" + proofs + "; sessions=" + sessions
                + "; health-active=" + healthActive + "; health-passive=" + healthPassive
                + "; recoveries=" + recoveries + "; core-restarts=" + coreRestarts
                + "; slept-ms=" + Math.max(0, slept - sleptAtStart);
        proofs = sessions = healthActive = healthPassive = recoveries = coreRestarts = 0;
        since = now;
        sleptAtStart = slept;
        return line;
    }
}
