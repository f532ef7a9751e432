/*
 * Picks a usable non-VPN network: keep the current one if it is still eligible, otherwise take the
 * highest-priority eligible candidate, starting from the replacement.
 */
package fun.belsabex.vpn.platform;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/** Picks the physical (non-VPN) network to use. */
public final class PhysicalNetworkSelection {
    private PhysicalNetworkSelection() {}

    public static <T> T choose(
            T current,
            T replacement,
            Collection<T> candidates,
            Predicate<T> compatible,
            Predicate<T> vpn,
            ToIntFunction<T> priority) {
        Predicate<T> eligible = network -> network != null
                && !vpn.test(network)
                && compatible.test(network);
        // The current network wins even over higher-priority candidates, so a network that still
        // works is never swapped out.
        if (eligible.test(current)) return current;

        T selected = eligible.test(replacement) ? replacement : null;
        int selectedPriority = selected == null ? -1 : priority.applyAsInt(selected);
        for (T candidate : candidates) {
            if (!eligible.test(candidate)) continue;
            int candidatePriority = priority.applyAsInt(candidate);
            // Strict greater-than keeps the earlier pick on ties, so a replacement at priority 5
            // beats a candidate at 5; if nothing is eligible, null is returned.
            if (selected == null || candidatePriority > selectedPriority) {
                selected = candidate;
                selectedPriority = candidatePriority;
            }
        }
        return selected;
    }
}
