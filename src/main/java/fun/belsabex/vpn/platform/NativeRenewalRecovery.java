package fun.belsabex.vpn.platform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands the armed profile back for at most {@link #MAX_RESTARTS} restarts after transient
 * failures on the current ticket; any other outcome disarms it.
 */
public final class NativeRenewalRecovery {
    public static final int MAX_RESTARTS = 2;
    private static final Set<String> TRANSIENT = new HashSet<>(Arrays.asList(
            "vpn.private-unavailable",
            "vpn.https-timeout",
            "vpn.core-stopped"));

    private long ticket = -1;
    private String profile = "";
    private int used;

    public synchronized void arm(long revision, String preparedProfile) {
        if (revision < 0 || preparedProfile == null || preparedProfile.isEmpty()) {
            clear();
            return;
        }
        ticket = revision;
        profile = preparedProfile;
        used = 0;
    }

    /**
     * Moves the ticket to the new revision while armed. The restart count is kept.
     */
    public synchronized void follow(long newRevision) {
        if (profile.isEmpty() || newRevision < 0) clear();
        else ticket = newRevision;
    }

    public synchronized void clear() {
        ticket = -1;
        profile = "";
        used = 0;
    }

    public synchronized boolean armed() { return !profile.isEmpty(); }

    /** Returns the profile for a transient failure on the current ticket; otherwise disarms. */
    public synchronized String next(long revision, String cause,
            boolean serviceRunning, boolean paired, boolean foregroundParent) {
        if (profile.isEmpty()) return "";
        // Any mismatch disarms entirely: a different ticket, a lost precondition, an unknown
        // cause, or two restarts already used.
        if (revision != ticket || !serviceRunning || !paired || !foregroundParent
                || cause == null || !TRANSIENT.contains(cause) || used >= MAX_RESTARTS) {
            clear();
            return "";
        }
        used++;
        // Cleared after handing out, so a repeat call with the same revision disarms until follow
        // sets the new one.
        ticket = -1;
        return profile;
    }

    public synchronized int used() { return used; }
}
