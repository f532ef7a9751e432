/*
 * Turns device-wide and app-owned TCP byte counters into a liveness verdict, keeping the previous
 * readings as a baseline between calls. Each decide compares against that baseline and replaces
 * it. checked marks a completed probe and restarts both the idle and the ceiling clock, and next
 * tells the caller how long to wait before deciding again. Negative counters yield LEGACY, and the
 * first reading after that or after reset only sets the baseline.
 */
package fun.belsabex.vpn.platform;

/** Pure, allocation-free interpretation of OS counters for packet liveness. */
public final class TrafficHealth {
    public enum Verdict {
        LEGACY, PASSIVE, STALLED, IDLE, WAIT, CHECK, CEILING;
        /**
         * Only PASSIVE and WAIT count as inactive; every other verdict returns true.
         */
        public boolean active() { return this != PASSIVE && this != WAIT; }
    }

    public static final long RX_EVIDENCE_BYTES = 4 * 1024L;
    public static final long TX_STALL_BYTES = 4 * 1024L;
    public static final long IDLE_SCREEN_ON_MS = 60_000L;
    public static final long IDLE_SCREEN_OFF_MS = 5 * 60_000L;
    public static final long EVALUATION_MS = 30_000L;
    public static final long ACTIVE_CEILING_MS = 5 * 60_000L;

    private boolean based;
    private long rx;
    private long tx;
    private long own;
    private long checkedAt;
    private long activeAt;

    public synchronized Verdict decide(
            long allTcpRx, long allTcpTx, long ownTcpTx,
            boolean screenOn, boolean armed, long nowElapsed) {
        return decide(allTcpRx, allTcpTx, ownTcpTx, 0, screenOn, armed, nowElapsed);
    }

    /** Compares the counters with the previous baseline and classifies the traffic since then. */
    public synchronized Verdict decide(
            long allTcpRx, long allTcpTx, long ownTcpTx, long otherTcpTx,
            boolean screenOn, boolean armed, long nowElapsed) {
        if (allTcpRx < 0 || allTcpTx < 0) {
            based = false;
            return Verdict.LEGACY;
        }
        if (!based) {
            base(allTcpRx, allTcpTx, ownTcpTx);
            return Verdict.CHECK;
        }

        long rxDelta = allTcpRx - rx;
        long txDelta = allTcpTx - tx;
        // Any change in this app's own counter, or any nonzero otherTcpTx, means traffic since the
        // baseline may be the app's own and cannot serve as evidence.
        boolean ownTransmitted = ownTcpTx != own || otherTcpTx != 0;
        // The baseline moves before any early return, so the next call measures from this reading;
        // a counter that went backwards yields CHECK only once.
        base(allTcpRx, allTcpTx, ownTcpTx);
        if (rxDelta < 0 || txDelta < 0) return Verdict.CHECK;
        if (!armed) return Verdict.CHECK;
        // activeAt is set only by checked, so the ceiling is five minutes after the last completed
        // check.
        boolean ceiling = nowElapsed - activeAt >= ACTIVE_CEILING_MS;

        // Enough received bytes without our own transmission counts as passive evidence.
        if (!ownTransmitted && rxDelta >= RX_EVIDENCE_BYTES) {
            if (ceiling) return Verdict.CEILING;
            checkedAt = nowElapsed;
            return Verdict.PASSIVE;
        }
        // Transmission by others without matching receipt points to a stalled path.
        if (!ownTransmitted && txDelta > 0 && (rxDelta == 0 || txDelta >= TX_STALL_BYTES)) {
            return Verdict.STALLED;
        }
        // The idle test comes before the ceiling, so an overdue idle check wins over CEILING.
        if (nowElapsed - checkedAt >= idle(screenOn)) return Verdict.IDLE;
        return ceiling ? Verdict.CEILING : Verdict.WAIT;
    }

    /** Records a fresh check and resets the baseline regardless of the time since the last one. */
    public synchronized void checked(long allTcpRx, long allTcpTx, long ownTcpTx,
                                     long nowElapsed) {
        checkedAt = nowElapsed;
        activeAt = nowElapsed;
        if (allTcpRx < 0 || allTcpTx < 0) {
            based = false;
            return;
        }
        base(allTcpRx, allTcpTx, ownTcpTx);
    }

    public synchronized long next(boolean screenOn, long nowElapsed) {
        // Waits until the nearer of the idle and ceiling deadlines, capped at 30 s and floored at
        // 0: with the screen on, both clocks at 0 and now at 50,000, min(60,000, 300,000) − 50,000
        // gives 10,000 ms.
        return Math.max(0, Math.min(EVALUATION_MS,
                Math.min(checkedAt + idle(screenOn), activeAt + ACTIVE_CEILING_MS) - nowElapsed));
    }

    public synchronized void reset() {
        based = false;
    }

    private void base(long allTcpRx, long allTcpTx, long ownTcpTx) {
        based = true;
        rx = allTcpRx;
        tx = allTcpTx;
        own = ownTcpTx;
    }

    private static long idle(boolean screenOn) {
        return screenOn ? IDLE_SCREEN_ON_MS : IDLE_SCREEN_OFF_MS;
    }
}
