/*
 * Picks a request budget in milliseconds, and the first matching rule wins: 90,000 or 25,000 for a
 * visible paid app, 1,750 for an unpaid foreground session, 10,000 otherwise. The four-argument
 * form treats the app as not visible.
 */
package fun.belsabex.vpn.platform;

public final class NativeRequestBudget {
    private NativeRequestBudget() { }

    public static long millis(String operation, boolean paid, boolean relaysMayRequireTake,
            boolean foregroundForTake) {
        return millis(operation, paid, relaysMayRequireTake, foregroundForTake, false);
    }

    public static long millis(String operation, boolean paid, boolean relaysMayRequireTake,
            boolean foregroundForTake, boolean appVisible) {
        if (appVisible && paid) return relaysMayRequireTake ? 90_000 : 25_000;
        if ("session".equals(operation) && !paid
                && relaysMayRequireTake && foregroundForTake) {
            return 1_750;
        }
        return 10_000;
    }
}
