package fun.belsabex.vpn.platform;

/**
 * Detects wall-clock gaps between ticks, such as after the device slept.
 */
public final class SleepWatch {
    public static final long WAKE_THRESHOLD_MS = 30_000L;
    private boolean started;
    private long last;

    /** Inspect one tick; returns the elapsed time if above the threshold, or zero. */
    public synchronized long pass(long now) {
        // The first tick only records the time. A backward clock step gives a negative gap and
        // returns zero.
        long gap = started ? now - last : 0L;
        started = true;
        last = now;
        // A gap of exactly 30000 ms returns zero. For example, from 1000 to 40000 returns 39000.
        return gap > WAKE_THRESHOLD_MS ? gap : 0L;
    }

    public synchronized void reset(long now) {
        started = true;
        last = now;
    }
}
