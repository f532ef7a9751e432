package fun.belsabex.vpn.core;

/** Pure validation for server-provided update orders. */
public final class UpdateOrder {
    private UpdateOrder() {}

    /** Returns whether the remote order is allowed for this build and channel. */
    public static boolean newer(long current,
                                long remote,
                                String platform,
                                String mainChannel,
                                String testChannel) {
        // Orders are rejected if the current build is not positive, the remote is not strictly
        // newer, or the remote exceeds 2,100,000,000.
        if (current <= 0 || remote <= current || remote > 2_100_000_000) {
            return false;
        }
        // The stable main channel accepts updates regardless of testChannel, while testing
        // requires both channels to be "testing".
        return "android".equals(platform)
                && ("stable".equals(mainChannel)
                || "testing".equals(testChannel) && "testing".equals(mainChannel));
    }
}
