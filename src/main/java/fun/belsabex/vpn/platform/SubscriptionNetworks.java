/*
 * Chooses which network a subscription fetch tries first and which it keeps as a backup. A custom
 * address uses the protected network. Otherwise the active network is used when the tunnel is up
 * and it is non-null, and the external network in every other case. A backup, always the external
 * network, exists only for protected requests whose primary differs from it. Example: tunnel up,
 * active network A, external network E gives primary A, backup E, throughVpn true.
 */
package fun.belsabex.vpn.platform;

import java.util.Objects;

public final class SubscriptionNetworks<T> {
    public final T primary;
    public final T backup;
    public final boolean throughVpn;

    private SubscriptionNetworks(T primary, T backup, boolean throughVpn) {
        this.primary = primary;
        this.backup = backup;
        this.throughVpn = throughVpn;
    }

    public static <T> SubscriptionNetworks<T> choose(boolean customURL,
            T protectedNetwork, T activeNetwork,
            boolean tunnelActive, T externalNetwork) {
        T primary = customURL ? protectedNetwork
                : tunnelActive && activeNetwork != null
                        ? activeNetwork : externalNetwork;
        boolean protectedRequest = customURL
                || tunnelActive && activeNetwork != null;
        T backup = protectedRequest && !Objects.equals(primary, externalNetwork)
                ? externalNetwork : null;
        return new SubscriptionNetworks<>(primary, backup, protectedRequest);
    }
}
