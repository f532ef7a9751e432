package fun.belsabex.vpn.core;

/** Pure validation for server-provided update orders. */
public final class UpdateOrder {
    private UpdateOrder() {}

    /** Returns whether the remote order is allowed for this build and channel. */
    public static boolean newer(long current,
                                long remote,
                                String platform,
                                String remoteChannel,
                                String installedChannel) {
        // Orders are rejected if the current build is not positive, the remote is not strictly
        // newer, or the remote exceeds 2,100,000,000.
        if (current <= 0 || remote <= current || remote > 2_100_000_000) {
            return false;
        }
        // A stable remote channel is accepted regardless of installedChannel, while testing
        // requires both channels to be "testing".
        return "android".equals(platform)
                && ("stable".equals(remoteChannel)
                || "testing".equals(installedChannel) && "testing".equals(remoteChannel));
    }
}
