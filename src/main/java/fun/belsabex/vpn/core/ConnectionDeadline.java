package fun.belsabex.vpn.core;

/** Connection time budget and the socket timeout derived from what remains of it. */
public final class ConnectionDeadline {
    public static final long STANDARD_MS = 45_000L;
    public static final long MOBILE_MS = 120_000L;

    public static long remaining(long startedAt, long now, boolean mobile) {
        long total = mobile ? MOBILE_MS : STANDARD_MS;
        // If now is before startedAt, elapsed counts as zero, so the result never exceeds the
        // total. For example, mobile with 30 000 ms elapsed leaves 90 000 ms.
        long elapsed = Math.max(0L, now - startedAt);
        return Math.max(0L, total - elapsed);
    }

    /** Half of the remaining budget, capped at 4 seconds and at least 1 ms. */
    public static int socketTimeout(long remainingMs) {
        // For example, 6000 ms remaining gives 3000, 10000 gives 4000, and 1 gives 0, which is
        // raised to 1. A socket timeout of 0 would mean no timeout at all.
        long each = Math.min(4000L, remainingMs / 2L);
        return (int) Math.max(1L, each);
    }

    private ConnectionDeadline() {}
}
