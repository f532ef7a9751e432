/*
 * Turns a network's DNS server addresses into numeric resolver strings for bootstrap lookups.
 * usable rejects null, loopback, wildcard, the GOOGLE set and scoped IPv6 addresses. servers keeps
 * the rest in provider order without duplicates and falls back to FALLBACK when none remain.
 * endpoint and ipv4Endpoint format a single choice as host and port 53.
 */
package fun.belsabex.vpn.platform;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Picks bootstrap DNS resolvers from a network's DNS servers. */
public final class BootstrapDns {
    public static final int PORT = 53;
    public static final String FALLBACK = "77.88.8.8";
    /**
     * Matching is by string, so an address matches only when NativeAddressText.numeric yields
     * exactly one of these spellings.
     */
    private static final Set<String> GOOGLE = new HashSet<>(Arrays.asList(
            "8.8.8.8", "8.8.4.4",
            "2001:4860:4860::8888", "2001:4860:4860::8844",
            "2001:4860:4860::6464", "2001:4860:4860::64"
    ));

    private BootstrapDns() {
    }

    public static boolean google(InetAddress address) {
        return address != null
                && GOOGLE.contains(NativeAddressText.numeric(address));
    }

    public static boolean usable(InetAddress address) {
        if (address == null || address.isLoopbackAddress()
                || address.isAnyLocalAddress() || google(address)) {
            return false;
        }
        if (address instanceof Inet6Address) {
            Inet6Address ipv6 = (Inet6Address) address;
            // Any of three scope markers rules an IPv6 address out: a scope id, a scoped interface
            // or a '%' zone in its text.
            return ipv6.getScopeId() == 0
                    && ipv6.getScopedInterface() == null
                    && ipv6.getHostAddress().indexOf('%') < 0;
        }
        return true;
    }

    public static List<String> servers(List<InetAddress> providerDns) {
        // LinkedHashSet keeps the first-seen order and drops repeated addresses.
        LinkedHashSet<String> usable = new LinkedHashSet<>();
        if (providerDns != null) {
            for (InetAddress address : providerDns) {
                if (usable(address)) {
                    usable.add(NativeAddressText.numeric(address));
                }
            }
        }
        // The list always holds at least one entry, which endpoint relies on when it calls get(0).
        if (usable.isEmpty()) {
            usable.add(FALLBACK);
        }
        return new ArrayList<>(usable);
    }

    /** Uses the first usable resolver in provider order, skipping Google DNS. */
    public static String endpoint(List<InetAddress> providerDns) {
        String host = servers(providerDns).get(0);
        // A colon marks an IPv6 literal, so "fd00::1" becomes "[fd00::1]:53".
        if (host.indexOf(':') >= 0) {
            return "[" + host + "]:" + PORT;
        }
        return host + ":" + PORT;
    }

    /**
     * Considers only IPv4 addresses in provider order, and falls back to FALLBACK when none is
     * usable.
     */
    public static String ipv4Endpoint(List<InetAddress> providerDns) {
        if (providerDns != null) {
            for (InetAddress address : providerDns) {
                if (address instanceof Inet4Address && usable(address)) {
                    return NativeAddressText.numeric(address)
                            + ":" + PORT;
                }
            }
        }
        return FALLBACK + ":" + PORT;
    }
}
