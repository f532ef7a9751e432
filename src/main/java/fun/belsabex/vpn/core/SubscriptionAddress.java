/*
 * Accepts a subscription address only as an https URI whose host is the fixed provider domain or
 * one of its subdomains, with no user info or fragment and a port that is absent or 443. It
 * returns the parsed URI; every rejection throws IllegalArgumentException "subscription.url".
 */
package fun.belsabex.vpn.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Validates subscription addresses. */
public final class SubscriptionAddress {
    private SubscriptionAddress() {
    }

    public static URI parse(String value) {
        // The length is checked before trimming.
        if (value == null || value.length() > 8192) {
            throw new IllegalArgumentException("subscription.url");
        }
        try {
            URI uri = new URI(value.trim());
            String host = uri.getHost();
            // getHost is null for URIs without a parseable server authority, for example
            // "https:foo".
            if (host == null) {
                throw new IllegalArgumentException("subscription.url");
            }
            // Lowercased only for comparison; the returned URI keeps its original case.
            host = host.toLowerCase(Locale.ROOT);
            // The leading dot in the suffix stops names that merely end with the same text, such
            // as "xvpn-provider.example", from matching.
            if ((!host.equals("vpn-provider.example") && !host.endsWith(".vpn-provider.example"))
                    || !"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                throw new IllegalArgumentException("subscription.url");
            }
            return uri;
        } catch (URISyntaxException malformed) {
            throw new IllegalArgumentException("subscription.url");
        }
    }
}
