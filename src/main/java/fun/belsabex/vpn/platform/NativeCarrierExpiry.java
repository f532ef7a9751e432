/*
 * Paces reads of the carrier identity's lifetime and reports when it falls within the warning
 * threshold. beginRead allows at most one read per pacing window, observe records the lifetime
 * parsed by NativePathSnapshot.lifetime and schedules the next read, and due reports the remaining
 * seconds unless a request has already been made or was declined recently. Times are in
 * milliseconds, lifetimes in seconds.
 */
package fun.belsabex.vpn.platform;

/**
 * Tracks the remaining lifetime of the carrier identity, paces reads of it,
 * and reports when it falls within the warning threshold.
 */
public final class NativeCarrierExpiry {
    public static final long THRESHOLD_SEC = 120;
    public static final long TEST_THRESHOLD_SEC = 3_300;

    static final long MIN_READ_MS = 10_000;
    static final long MAX_READ_MS = 5 * 60_000L;
    static final long INVALID_READ_MS = 60_000;
    static final long DECLINED_MS = 30_000;
    private final long thresholdSec;

    private long remainingSec = -1, observedAt;
    private long nextRead;
    private long declinedUntil;
    private boolean declinedBefore, requested;

    public NativeCarrierExpiry(long thresholdSec) {
        // Clamps the threshold to between 1 and 86_400 seconds.
        this.thresholdSec = Math.max(1, Math.min(86_400, thresholdSec));
    }

    public NativeCarrierExpiry() { this(THRESHOLD_SEC); }

    /**
     * If now is earlier than the last observation, the stored lifetime is dropped and a read is
     * allowed at once.
     */
    private void rewound(long now) {
        if (remainingSec >= 0 && now < observedAt) {
            remainingSec = -1;
            nextRead = now;
        }
    }

    public synchronized boolean beginRead(long now) {
        rewound(now);
        // A nextRead more than MAX_READ_MS ahead is treated as stale and does not block a read.
        if (requested || (now < nextRead && nextRead - now <= MAX_READ_MS)) return false;
        nextRead = now + MIN_READ_MS;
        return true;
    }

    public synchronized void observe(String tunnelReply, long now) {
        long observed = NativePathSnapshot.lifetime(tunnelReply);
        if (observed < 0) {
            remainingSec = -1;
            nextRead = now + INVALID_READ_MS;
            return;
        }
        remainingSec = observed;
        observedAt = now;
        // Waits half the seconds left beyond the threshold, in milliseconds: 600 s observed with
        // threshold 120 gives 240_000 ms, while 130 s gives 5_000, raised to 10_000.
        nextRead = now + Math.max(MIN_READ_MS,
                Math.min(MAX_READ_MS, (observed - thresholdSec) * 500));
    }

    /** Remaining seconds once within the warning threshold, otherwise -1. */
    public synchronized long due(long now) {
        rewound(now);
        if (requested || remainingSec < 0 || (now < declinedUntil
                && declinedUntil - now <= DECLINED_MS)) return -1;
        // Example: 150 s observed at 0 and now 40_000 gives 110, which is within a threshold of
        // 120.
        long actual = Math.max(0, remainingSec - (now - observedAt) / 1_000);
        return actual <= thresholdSec ? actual : -1;
    }

    public synchronized void requested() { requested = true; }
    /**
     * Mutes due for 30 seconds and returns true only on the first decline.
     */
    public synchronized boolean declined(long now) {
        declinedUntil = now + DECLINED_MS;
        boolean first = !declinedBefore;
        declinedBefore = true;
        return first;
    }
}
