package fun.belsabex.vpn.platform;

import java.net.SocketTimeoutException;

/** Small policy helper that keeps post-update VPN recovery isolated from OS plumbing. */
public final class PostUpdateVpnRecovery {
    private PostUpdateVpnRecovery() {}

    /**
     * True when a direct-connect transport failed with a socket timeout somewhere
     * in the first eight levels of the cause chain.
     */
    public static boolean tcpTimeout(String transport, Throwable error) {
        // Other transports return false even when the chain holds a timeout.
        if (!"direct-connect".equals(transport)) return false;
        Throwable current = error;
        // The eight-level cap also ends cause cycles; a timeout as the ninth cause is not found.
        for (int depth = 0; depth < 8 && current != null; depth++, current = current.getCause()) {
            if (current instanceof SocketTimeoutException) return true;
        }
        return false;
    }

    /** Whether the failure outcome warrants suggesting the post-update recovery. */
    public static boolean suggest(
            boolean firstBundleAfterSuccessfulUpdate,
            boolean connectionFailedBeforeRoute,
            boolean nativeLaunched,
            boolean foundationRequired,
            boolean nativePathReady,
            String nativeError) {
        // Every condition must hold, and only these two error codes qualify.
        return firstBundleAfterSuccessfulUpdate
                && connectionFailedBeforeRoute
                && nativeLaunched
                && foundationRequired
                && !nativePathReady
                && ("native.unavailable".equals(nativeError)
                        || "vpn.private-unavailable".equals(nativeError));
    }

    /**
     * True on SDK 36 when the package was updated after its first install and
     * the update happened since the last boot.
     */
    public static boolean updatedSinceBoot(
            int sdkInt,
            long firstInstallMillis,
            long updatedAtMillis,
            long nowMillis,
            long bootUptimeMillis) {
        // nowMillis - bootUptimeMillis is the boot time. Example: now 100,000 and uptime 40,000
        // give boot at 60,000; an update at 70,000 counts, one at 50,000 does not.
        return sdkInt == 36
                && firstInstallMillis > 0
                && updatedAtMillis > firstInstallMillis
                && bootUptimeMillis >= 0
                && nowMillis >= bootUptimeMillis
                && updatedAtMillis <= nowMillis
                && updatedAtMillis > nowMillis - bootUptimeMillis;
    }
}
