/*
 * Decides whether a subscription check is due, given the current time, the last check time and the
 * interval.
 */
package fun.belsabex.vpn;

final class SubscriptionRefreshSchedule {
    static final long FRESH_MS = 15L * 60L * 1000L;
    static final long RETRY_MS = 2L * 60L * 1000L;

    private SubscriptionRefreshSchedule() {}

    static boolean due(long now, long checkedAt, long interval) {
        // Due if never checked, if the clock went backwards, if the interval is neither known
        // value, or once it has elapsed; for example a check at 1000 with FRESH_MS is due from
        // 901000.
        return checkedAt <= 0 || now < checkedAt ||
                interval != FRESH_MS && interval != RETRY_MS || now - checkedAt >= interval;
    }
}
