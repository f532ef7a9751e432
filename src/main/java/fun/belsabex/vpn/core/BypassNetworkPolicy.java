/*
 * Makes pure boolean decisions about the bypass; disable takes network-change inputs but does not
 * read them.
 */
package fun.belsabex.vpn.core;

public final class BypassNetworkPolicy {
    public enum Uplink { UNKNOWN, CELLULAR, WIFI, OTHER }

    private BypassNetworkPolicy() {}

    public static boolean advise(
            boolean requested, boolean defaultUsesWifi, boolean cellularFeature,
            boolean nativeAvailable) {
        // True only when bypass is requested, the device has the cellular feature, native support
        // is available and the default network is not Wi-Fi.
        return requested && !defaultUsesWifi && cellularFeature && nativeAvailable;
    }

    /** Never advises disabling the bypass. */
    public static boolean disable(
            boolean previouslyAdvised, Uplink previous, Uplink current, boolean activating) {
        return false;
    }
}
