package fun.belsabex.vpn.platform;

/** Decides whether a Bypass availability change needs to be reported. */
public final class BypassAvailabilityReports {
    /**
     * Long.MIN_VALUE makes the first call count as a new connection.
     */
    private long connection = Long.MIN_VALUE;
    private Boolean last;

    /** Reports on a new connection, an unknown previous state or a changed availability. */
    public synchronized boolean report(
            long connection,
            Boolean available,
            boolean persistentAvailability
    ) {
        boolean connectionChanged = connection != this.connection;
        Boolean observation = available;
        // A missing observation reuses the last stored value, but only on the same connection.
        if (observation == null && connection == this.connection) {
            observation = last;
        }
        this.connection = connection;
        // The persistent value is stored, not the observation.
        last = persistentAvailability;
        return connectionChanged || observation == null
                || observation != persistentAvailability;
    }
}
