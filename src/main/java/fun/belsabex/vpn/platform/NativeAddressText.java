/*
 * Formats an address as numeric text, writing unscoped IPv6 addresses in compressed lowercase
 * form.
 */
package fun.belsabex.vpn.platform;

import java.net.Inet6Address;
import java.net.InetAddress;

public final class NativeAddressText {
    /** Compact IPv6 text with the longest zero run collapsed; scoped and other addresses as-is. */
    public static String numeric(InetAddress address) {
        // IPv4 and other address types use the platform text unchanged.
        if (!(address instanceof Inet6Address)) return address.getHostAddress();
        Inet6Address v6 = (Inet6Address) address;
        String raw = v6.getHostAddress();
        // Scoped addresses keep the platform form so the zone suffix survives.
        if (raw.indexOf('%') >= 0 || v6.getScopeId() != 0 || v6.getScopedInterface() != null) {
            return raw;
        }
        byte[] bytes = v6.getAddress();
        int[] hextets = new int[8];
        for (int i = 0; i < 8; i++) {
            // Big-endian byte pairs form the eight 16-bit groups.
            hextets[i] = ((bytes[i * 2] & 0xff) << 8) | (bytes[i * 2 + 1] & 0xff);
        }
        // bestLength starts at 1 and only a longer run replaces the best, so a single zero group
        // is never collapsed and the first of equal runs wins: 2001:db8:0:0:1:0:0:1 becomes
        // 2001:db8::1:0:0:1.
        int bestStart = -1, bestLength = 1, index = 0;
        while (index < 8) {
            if (hextets[index] != 0) { index++; continue; }
            int start = index;
            while (index < 8 && hextets[index] == 0) index++;
            if (index - start > bestLength) {
                bestStart = start;
                bestLength = index - start;
            }
        }
        StringBuilder canonical = new StringBuilder();
        for (int i = 0; i < 8;) {
            if (i == bestStart) {
                canonical.append("::");
                i += bestLength;
                continue;
            }
            // No separator is added after "::" or at the start; all-zero input gives just "::".
            if (canonical.length() > 0 && canonical.charAt(canonical.length() - 1) != ':') {
                canonical.append(':');
            }
            // Groups are written in lowercase hex without leading zeros.
            canonical.append(Integer.toHexString(hextets[i]));
            i++;
        }
        return canonical.toString();
    }

    private NativeAddressText() { }
}
