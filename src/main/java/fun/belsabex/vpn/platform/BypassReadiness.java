package fun.belsabex.vpn.platform;

/** Joins diagnostic phases with fresh resolver activity. */
public final class BypassReadiness {
    public static final long SAMPLE_MAX_AGE_MS = 10_000L;

    private BypassReadiness() {}

    /** The flow sample must be no older than SAMPLE_MAX_AGE_MS. */
    public static boolean ready(
            boolean hostnameControlConfirmed,
            boolean managementReachable,
            boolean hostnameControlTimedOut,
            int resolvedFlows,
            long checkedAtMillis,
            long nowMillis
    ) {
        // A zero timestamp means no sample, a future one is rejected, and a sample exactly 10 000
        // ms old still counts.
        return hostnameControlConfirmed
                && managementReachable
                && !hostnameControlTimedOut
                && resolvedFlows > 0
                && checkedAtMillis > 0
                && nowMillis >= checkedAtMillis
                && nowMillis - checkedAtMillis <= SAMPLE_MAX_AGE_MS;
    }
}
