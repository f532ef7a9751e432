/*
 * Limits renewal to two attempts per hour-long window and holds at most one pending attempt. begin
 * opens an attempt only when every flag is true and nothing is pending. take consumes it and
 * accepts it only for the same session revision within 30,000 ms.
 */
package fun.belsabex.vpn.platform;

public final class NativeRenewal {
    private static final long HOUR = 3_600_000L;
    private static final long MAX_PENDING = 30_000L;

    private long window = -1, pendingAt, pendingRevision;
    private int attempts;
    private boolean pending;

    public synchronized boolean begin(long atMillis, long sessionRevision,
            boolean running, boolean paired, boolean foreground, boolean healthy) {
        if (atMillis < 0 || sessionRevision < 0 || !running || !paired || !foreground
                || !healthy || pending) {
            return false;
        }
        // A window opens at the first begin that passes the flag checks. With begins at 0, 600,000
        // and 1,200,000, the third fails, and one at 3,600,000 starts a new window. A time before
        // the window start is refused.
        if (window < 0 || atMillis - window >= HOUR) {
            window = atMillis;
            attempts = 0;
        }
        if (atMillis < window || attempts >= 2) return false;
        attempts++;
        pending = true;
        pendingAt = atMillis;
        pendingRevision = sessionRevision;
        return true;
    }

    public synchronized boolean take(long atMillis, long sessionRevision,
            boolean running, boolean paired, boolean foreground) {
        boolean accepted = pending && running && paired && foreground
                && sessionRevision == pendingRevision
                && atMillis >= pendingAt && atMillis - pendingAt < MAX_PENDING;
        // pending is cleared even on rejection, and the used attempt is not refunded.
        pending = false;
        return accepted;
    }

    public synchronized boolean pending() { return pending; }

    public synchronized void cancel() { pending = false; }
}
